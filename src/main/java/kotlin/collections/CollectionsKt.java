/*
 * Gives short static names to Kotlin collection helpers: each method forwards its arguments
 * unchanged to one stdlib function and returns that result, so behaviour on empty or null input is
 * the stdlib's.
 */
package kotlin.collections;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;

public final class CollectionsKt extends CollectionsKt___CollectionsKt {
    /**
     * Always throws, since throwIndexOverflow raises ArithmeticException.
     */
    public static void h() {
        CollectionsKt__CollectionsKt.throwIndexOverflow();
    }

    public static <T> List<T> b(T t) {
        return CollectionsKt__CollectionsJVMKt.listOf(t);
    }

    public static <T> List<T> f(T... elements) {
        return CollectionsKt__CollectionsKt.listOf(elements);
    }

    /**
     * Lists of size 0 or 1 come back as the shared empty list or a single-element list; longer
     * lists are returned as they are.
     */
    public static <T> List<T> g(List<? extends T> list) {
        return CollectionsKt__CollectionsKt.optimizeReadOnlyList(list);
    }

    public static <T> boolean j(Collection<? super T> collection, Iterable<? extends T> iterable) {
        return CollectionsKt__MutableCollectionsKt.addAll(collection, iterable);
    }

    public static <T> boolean l(Iterable<? extends T> iterable, Function1<? super T, Boolean> predicate) {
        return CollectionsKt__MutableCollectionsKt.removeAll(iterable, predicate);
    }

    public static <T> List<T> d() {
        return CollectionsKt__CollectionsKt.emptyList();
    }

    public static <T> List<T> r(Iterable<? extends T> iterable) {
        return CollectionsKt___CollectionsKt.toList(iterable);
    }

    /**
     * Returns the size when the iterable is a Collection and i otherwise, e.g. a 4-element
     * ArrayList with i of 10 gives 4.
     */
    public static <T> int i(Iterable<? extends T> iterable, int i) {
        return CollectionsKt__IterablesKt.collectionSizeOrDefault(iterable, i);
    }

    public static <T> boolean m(Iterable<? extends T> iterable, T element) {
        return CollectionsKt___CollectionsKt.contains(iterable, element);
    }

    /**
     * Both n and p throw NoSuchElementException on an empty list.
     */
    public static <T> T n(List<? extends T> list) {
        return CollectionsKt___CollectionsKt.first(list);
    }

    public static <T> T p(List<? extends T> list) {
        return CollectionsKt___CollectionsKt.last(list);
    }

    public static <T> List<T> t(Collection<? extends T> collection) {
        return CollectionsKt___CollectionsKt.toMutableList(collection);
    }

    public static <T> Set<T> u(Iterable<? extends T> iterable) {
        return CollectionsKt___CollectionsKt.toMutableSet(iterable);
    }

    public static <T> Set<T> v(Iterable<? extends T> iterable) {
        return CollectionsKt___CollectionsKt.toSet(iterable);
    }

    /**
     * Pairs elements by position and stops at the shorter input, e.g. [1,2,3] with [x,y] gives
     * [(1,x),(2,y)].
     */
    public static <T, R> List<Pair<T, R>> w(Iterable<? extends T> iterable, Iterable<? extends R> other) {
        return CollectionsKt___CollectionsKt.zip(iterable, other);
    }
}
