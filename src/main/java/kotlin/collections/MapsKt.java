/*
 * Gives short static names to Kotlin map helpers, each forwarding to one stdlib function.
 */
package kotlin.collections;

import java.util.Map;

import kotlin.Pair;

public final class MapsKt extends MapsKt___MapsKt {
    public static <K, V> Map<K, V> d() {
        return MapsKt__MapsKt.emptyMap();
    }

    public static <K, V> Map<K, V> g(Iterable<? extends Pair<? extends K, ? extends V>> iterable) {
        return MapsKt__MapsKt.toMap(iterable);
    }

    public static <K, V> Map<K, V> i(Map<? extends K, ? extends V> map) {
        return MapsKt__MapsKt.toMutableMap(map);
    }

    /**
     * Sizes a HashMap so i entries fit without rehashing, e.g. 12 gives 12/0.75+1 = 17, and 2
     * gives 3.
     */
    public static int a(int i) {
        return MapsKt__MapsJVMKt.mapCapacity(i);
    }
}
