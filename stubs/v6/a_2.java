// Stand-in for v6.a_2 (the string-array helper app/billing/AesStringProvider calls; not in the first
// commit). It hides a key, so this decodes nothing: the parts come back unchanged and the key stays
// unusable, so local purchase verification refuses.
package v6;

public final class a_2 {
    private a_2() {}

    public static String[] a(String[] parts) {
        return parts;
    }

    public static void d(String[] parts) {
    }

    public static void f(String[] parts, int n) {
    }
}
