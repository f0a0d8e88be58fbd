// Stand-in for the outside utility library's Pair under this package: the same pair as
// com.base.util.pair.Pair.
package com.support.core.util;

public class Pair<A, B> extends com.base.util.pair.Pair<A, B> {
    public Pair(A first, B second) {
        super(first, second);
    }
}
