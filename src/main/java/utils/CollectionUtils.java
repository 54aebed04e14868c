package utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class CollectionUtils {
    private CollectionUtils() {}

    /** A new set of the elements of a that are also in b; a is left unchanged. */
    public static <T> Set<T> intersect(Set<T> a, Collection<T> b) {
        Set<T> result = new HashSet<>(a);
        result.retainAll(b);
        return result;
    }
}
