/*
 * Runnable that sets the overlay view's opacity from a percentage, but only while the service is
 * in compact mode.
 */
package app.license;

import android.view.View;

import com.vallerio.receiver.ReceiveService;

public final class OverlayAlphaTask implements Runnable {
    public final int alpha;

    public OverlayAlphaTask(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public final void run() {
        if (ReceiveService.instance != null) {
            ReceiveService service = ReceiveService.instance;
            View view = service.overlayView;
            // Held to 20..100 percent, so alpha never drops below 0.2; for example, 5 becomes 0.2.
            if (view != null && service.compact) view.setAlpha(Math.max(20, Math.min(100, alpha)) / 100f);
        }
    }
}
