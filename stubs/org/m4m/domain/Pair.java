// Stand-in for m4m's Pair: two values, left and right.
package org.m4m.domain;

public class Pair<L, R> {
    public L left;
    public R right;

    public Pair(L left, R right) {
        this.left = left;
        this.right = right;
    }
}
