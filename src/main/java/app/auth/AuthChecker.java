/*
 * The licence gate of the page calls, the receive loop and the player lookup: a context is
 * authorized exactly while LicenseManager has nothing to report about the licence.
 */
package app.auth;

import android.content.Context;

import app.license.LicenseManager;

public final class AuthChecker {
    private AuthChecker() {
    }

    public static boolean isAuthorized(Context context) {
        return LicenseManager.statusMessage(context).isEmpty();
    }
}
