/*
 * Untyped two-value holder whose public fields can be reassigned. Both equals and hashCode handle
 * null halves, so pairs holding nulls compare and hash without throwing.
 */
package com.ralnevan.android.shellappsdk.util;

public class Pair {
    public Object first;
    public Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    private static boolean objectsEqual(Object a, Object b) {
        return (a == null && b == null) || (a != null && a.equals(b));
    }

    public Object getFirst() {
        return first;
    }

    public Object getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Pair && objectsEqual(first, ((Pair) obj).first) && objectsEqual(second, ((Pair) obj).second);
    }

    @Override
    public int hashCode() {
        // The offsets keep one-sided nulls apart. If x hashes to 3, (null, x) gives 4 and (x,
        // null) gives 5, while (3, 4) gives 3*17+4 = 55.
        if (first == null) {
            return (second == null) ? 0 : second.hashCode() + 1;
        } else {
            return (second == null) ? first.hashCode() + 2 : first.hashCode() * 17 + second.hashCode();
        }
    }

    @Override
    public String toString() {
        return "Pair[" + first + "," + second + "]";
    }
}
