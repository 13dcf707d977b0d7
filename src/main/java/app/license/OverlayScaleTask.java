/*
 * Runnable that resizes the overlay of the running ReceiveService, sizes it by screen percentage,
 * or moves it. Each branch reads the current layout params, clamps them through the service,
 * pushes them to the window manager and then saves them; saving last means the stored position is
 * the one actually applied. When there is no service instance or no overlay, nothing happens.
 */
package app.license;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.vallerio.receiver.ReceiveService;

public final class OverlayScaleTask implements Runnable {
    public final int action;
    public final int w;
    public final int h;

    // action 0: resize by delta, 1: set size as percent of screen, otherwise: move by delta
    public OverlayScaleTask(int w, int h, int action) {
        this.action = action;
        this.w = w;
        this.h = h;
    }

    @Override
    public final void run() {
        int x = w, y = h;
        // Both resize branches act only in loot view mode, while moving works in any mode.
        switch (action) {
            case 0: {
                if (ReceiveService.instance != null) {
                    ReceiveService service = ReceiveService.instance;
                    if (service.overlayView != null && "loot".equals(service.viewMode)) {
                        WindowManager.LayoutParams p = (WindowManager.LayoutParams) service.overlayView.getLayoutParams();
                        // The deltas are added to the current size; for example, width 400 with w
                        // = -50 gives 350 before clamping.
                        p.width += x;
                        p.height += y;
                        service.clampLayout(p);
                        service.windowManager.updateViewLayout(service.overlayView, p);
                        service.savePosition(p);
                    }
                }
                return;
            }
            case 1: {
                if (ReceiveService.instance != null) {
                    ReceiveService service = ReceiveService.instance;
                    DisplayMetrics metrics = service.getScreenMetrics();
                    // Width is held to 10..96 percent and height to 5..90 percent; for example, w
                    // = 120 gives 0.96 and h = 2 gives 0.05.
                    float widthRatio = Math.max(10, Math.min(96, x)) / 100f;
                    float heightRatio = Math.max(5, Math.min(90, y)) / 100f;
                    // The ratios are saved even when no loot overlay is showing, keyed by the loot
                    // position key plus w or h.
                    service.getSharedPreferences("overlay-position", Context.MODE_PRIVATE).edit().putFloat(service.positionKey("loot") + "w", widthRatio)
                            .putFloat(service.positionKey("loot") + "h", heightRatio).apply();
                    if (service.overlayView != null && "loot".equals(service.viewMode)) {
                        WindowManager.LayoutParams p = (WindowManager.LayoutParams) service.overlayView.getLayoutParams();
                        // The pixel size is the screen size times the ratio, truncated; for
                        // example, 1080 px wide at 0.5 gives 540.
                        p.width = (int) (metrics.widthPixels * widthRatio);
                        p.height = (int) (metrics.heightPixels * heightRatio);
                        service.clampLayout(p);
                        service.windowManager.updateViewLayout(service.overlayView, p);
                        service.savePosition(p);
                    }
                }
                return;
            }
            default: {
                if (ReceiveService.instance != null) {
                    ReceiveService service = ReceiveService.instance;
                    View view = service.overlayView;
                    if (view != null) {
                        WindowManager.LayoutParams p = (WindowManager.LayoutParams) view.getLayoutParams();
                        // Moves by the deltas, and clampLayout then keeps the result within
                        // whatever the service allows.
                        p.x += x;
                        p.y += y;
                        service.clampLayout(p);
                        service.windowManager.updateViewLayout(service.overlayView, p);
                        service.savePosition(p);
                    }
                }
                return;
            }
        }
    }
}
