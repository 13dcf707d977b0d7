/*
 * Holds one collection and hands it back: DeviceInfo.handshake gives it to okhttp's Handshake as
 * the function that yields the peer certificates, and DeviceInfo.appendValue compares a value
 * against its target to print "(this Collection)". The kind is the role it was built for; only 1,
 * the hand-back, is used.
 */
package common;

import kotlin.jvm.functions.Function0;

public final class CollectionGuard<T> implements Function0<T> {
    public final T target;
    public final int kind;

    public CollectionGuard(T target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public T invoke() {
        return target;
    }
}
