package app.cache.check;

/**
 * Null-safe equality: two nulls are equal, a null never equals a value.
 */
public final class Objects2 {

    private Objects2() {
    }

    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Same rule as equal, so the comparison is case-sensitive.
     */
    public static boolean isEqual(String a, String b) {
        return equal(a, b);
    }
}
