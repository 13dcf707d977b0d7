/*
 * Runs one of several ReceiveService actions chosen by kind, so the same class can be posted
 * either to the service's handler or to its worker. Some kinds just forward to the handler as kind
 * 5.
 */
package app.license;

import android.content.Context;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.vallerio.receiver.ReceiveService;

public final class ReceiveTask implements Runnable {
    public final int kind;
    public final ReceiveService service;

    public ReceiveTask(ReceiveService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Kinds 0 and 1 both bounce onto the handler as kind 5.
                service.handler.post(new ReceiveTask(service, 5));
                return;
            case 1:
                service.handler.post(new ReceiveTask(service, 5));
                return;
            case 2:
                // Kind 2 and any unlisted kind, such as 6, poll events.
                service.pollEvents();
                return;
            default:
                service.pollEvents();
                return;
            case 5:
                // The refresh function runs only when the page defines it, and only when the
                // overlay is a WebView.
                if (service.overlayView instanceof WebView) {
                    ((WebView) service.overlayView).evaluateJavascript("typeof refresh==='function'&&refresh()", null);
                }
                return;
            case 3:
                // Kind 3 makes the overlay non-focusable.
                service.setFocusable(false);
                return;
            case 4:
                // Show the keyboard only when the expanded overlay can take focus
                if (service.overlayView != null && !service.compact && (((WindowManager.LayoutParams) service.overlayView.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                    ((InputMethodManager) service.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(service.overlayView, InputMethodManager.SHOW_IMPLICIT);
                }
                return;
        }
    }
}
