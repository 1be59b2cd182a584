/*
 * Mutable holder for two values; both fields are public and can be reassigned.
 */
package lib.base.common.util;

/**
 * Two values held together.
 */
public class Pair2<A, B> {

    public A first;
    public B second;

    public Pair2(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
