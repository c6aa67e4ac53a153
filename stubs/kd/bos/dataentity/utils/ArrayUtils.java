/*
 * Stand-in for the platform: array utilities.
 */
package kd.bos.dataentity.utils;

public class ArrayUtils {

    /** Reverses the array in place; null is left alone. */
    public static void reverse(Object[] array) {
        if (array == null) {
            return;
        }
        for (int i = 0, j = array.length - 1; i < j; i++, j--) {
            Object tmp = array[i];
            array[i] = array[j];
            array[j] = tmp;
        }
    }
}
