/*
 * One listener class serves several buttons: the action code given at construction selects what a
 * click does, and the target is cast to the type that action needs. Codes 0 to 3 require an
 * UpdateActivity (finish, start the download for codes 1 and 2, open the installer). Any other
 * code requires a ReceiveService and switches it to its default view mode.
 */
package app.license;

import android.content.ContextWrapper;
import android.view.View;

import com.vallerio.receiver.ReceiveService;
import com.vallerio.receiver.UpdateActivity;

public final class UpdateClickListener implements View.OnClickListener {
    public final int action;
    public final ContextWrapper target;

    public UpdateClickListener(ContextWrapper contextWrapper, int action) {
        this.action = action;
        this.target = contextWrapper;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The casts happen at click time, so a mismatched target and code throws
        // ClassCastException only when clicked.
        switch (this.action) {
            case 0: {
                ((UpdateActivity) this.target).finish();
                return;
            }
            case 1: {
                ((UpdateActivity) this.target).startDownload();
                return;
            }
            case 2: {
                ((UpdateActivity) this.target).startDownload();
                return;
            }
            case 3: {
                ((UpdateActivity) this.target).openInstaller();
                return;
            }
            default: {
                // Reached by every code outside 0 to 3, not just one reserved value.
                ReceiveService receiveService = (ReceiveService) this.target;
                receiveService.switchMode(receiveService.defaultViewMode);
                return;
            }
        }
    }
}
