/*
 * Holds two values of any two types together, fixed at construction and read back through getA and
 * getB.
 */
package de.priririo.fim.sommercamp.sc2.bots.util;

public class Pair<A, B> {
    private final A a;
    private final B b;

    public Pair(A a, B b) {
        this.a = a;
        this.b = b;
    }

    public A getA() {
        return a;
    }

    public B getB() {
        return b;
    }
}
