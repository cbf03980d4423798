/*
 * Computes how similar two sets are.
 */
package com.nornera.android.core.util;

import java.util.HashSet;
import java.util.Set;

public final class SetUtils {

    private SetUtils() {
    }

    /**
     * Jaccard index: the size of the intersection over the size of the union, 0 for two empty sets.
     */
    public static <T> float similarity(Set<T> first, Set<T> second) {
        Set<T> union = new HashSet<>(first);
        union.addAll(second);
        if (union.isEmpty()) {
            return 0;
        }
        Set<T> intersection = new HashSet<>(first);
        intersection.retainAll(second);
        // For example, {a,b,c} and {b,c,d} share 2 of 4 elements, giving 0.5; the float cast
        // avoids an integer division that would yield 0.
        return (float) intersection.size() / union.size();
    }
}
