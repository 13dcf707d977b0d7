/*
 * Sets the running ReceiveService's focusable state to the captured flag, and does nothing when no
 * service instance exists.
 */
package app.license;

import com.vallerio.receiver.ReceiveService;

public final class ServiceToggleTask implements Runnable {
    public final boolean enabled;

    public ServiceToggleTask(final boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        if (ReceiveService.instance != null) ReceiveService.instance.setFocusable(enabled);
    }
}
