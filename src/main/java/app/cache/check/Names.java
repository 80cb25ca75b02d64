package app.cache.check;

import java.util.Collections;
import java.util.Iterator;

/**
 * Helpers for node names, which are compared exactly, as the name lookups do.
 */
public final class Names {

    private Names() {
    }

    public static <T> Iterator<T> emptyIterator() {
        return Collections.emptyIterator();
    }

    /**
     * Exact and case-sensitive. Two null names match, and a null name never matches a name.
     */
    public static boolean sameName(String a, String b) {
        return Objects2.equal(a, b);
    }
}
