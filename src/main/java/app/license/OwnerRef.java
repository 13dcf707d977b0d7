/*
 * Wraps a single final reference to a JsBridge.
 */
package app.license;

public final class OwnerRef {
    public final JsBridge owner;

    public OwnerRef(final JsBridge owner) {
        this.owner = owner;
    }
}
