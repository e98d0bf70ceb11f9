// Stands in for Guava's ObjectArrays.checkElementsNotNull.
package arrays;

public final class ArrayChecks {
    public static Object[] checkElementsNotNull(Object[] array, int length) {
        for (int i = 0; i < length; i++) {
            if (array[i] == null) throw new NullPointerException("at index " + i);
        }
        return array;
    }
}
