/*
 * Gives callers a fresh, empty, mutable ArrayList through one static generic factory.
 */
package com.zennolix.lockpattern;

import java.util.ArrayList;
import java.util.List;

public final class ListUtils {
    private ListUtils() {
    }

    public static <T> List<T> newList() {
        return new ArrayList<T>();
    }
}
