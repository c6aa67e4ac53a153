/*
 * Builds a mutable ArrayList presized to the argument count and filled with the given elements in
 * their given order.
 */
package kd.tsc.tsrbd.common.util;

import java.util.ArrayList;
import java.util.Collections;

/**
 * @Description 列表工具
 */
public final class Lists {

    private Lists() {
    }

    @SafeVarargs
    public static <E> ArrayList<E> newArrayList(E... elements) {
        ArrayList<E> list = new ArrayList<>(elements.length);
        Collections.addAll(list, elements);
        return list;
    }
}
