/*
 * Lets the user drag the overlay button around the screen, and treats a touch that barely moves as
 * a click. The caller owns the moved and touchStart arrays, which keep the drag flag, the
 * pointer's down position and the window origin between touch events.
 */
package app.license;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.vallerio.receiver.ReceiveService;

public final class OverlayDragListener implements View.OnTouchListener {
    public final ReceiveService service;
    public final boolean[] moved;
    public final float[] touchStart;
    public final WindowManager.LayoutParams params;
    public final ImageButton button;

    public OverlayDragListener(ReceiveService service, boolean[] moved, float[] touchStart, WindowManager.LayoutParams params, ImageButton button) {
        this.service = service;
        this.moved = moved;
        this.touchStart = touchStart;
        this.params = params;
        this.button = button;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        ReceiveService instance = ReceiveService.instance;
        ReceiveService self = this.service;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // At down, the raw pointer position and the window origin are stored in touchStart
            // slots 0–3.
            moved[0] = false;
            touchStart[0] = event.getRawX();
            touchStart[1] = event.getRawY();
            touchStart[2] = params.x;
            touchStart[3] = params.y;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Movement is summed over both axes; once it exceeds 8 dp the gesture counts as a
            // drag. At density 1, moving 5 px across and 4 px down gives 9, which is a drag.
            if (Math.abs(event.getRawY() - touchStart[1]) + Math.abs(event.getRawX() - touchStart[0]) > self.dpToPx(8)) {
                moved[0] = true;
            }
            // The new origin is the starting origin plus the pointer's travel. It is clamped,
            // applied and saved on every move event.
            params.x = (int) (event.getRawX() + touchStart[2] - touchStart[0]);
            params.y = (int) (event.getRawY() + touchStart[3] - touchStart[1]);
            self.clampLayout(params);
            self.windowManager.updateViewLayout(button, params);
            self.savePosition(params);
        } else if (event.getAction() == MotionEvent.ACTION_UP && !moved[0]) {
            // A click is fired only if the gesture never counted as a drag.
            button.performClick();
        }
        // Returning true consumes every event, so the button sees no touches of its own.
        return true;
    }
}
