/*
 * Runs a LicenseManager job: kind 0 only loads the class, and any other kind revalidates the
 * license.
 */
package app.license;

import okhttp3.OkHttpClient;

public final class DeferredTask implements Runnable {
    public final int kind;

    public DeferredTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Reading the client only forces LicenseManager's static initialisation.
                OkHttpClient httpClient = LicenseManager.httpClient;
                return;
            case 1:
                LicenseManager.revalidate();
                return;
            // Kind 1 and every other kind do the same thing.
            default:
                LicenseManager.revalidate();
        }
    }
}
