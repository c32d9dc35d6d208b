package android.support.v4.util;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * Stand-in for the support library's ArraySet (r7 lacks it): hands on to the framework's
 * android.util.ArraySet.
 */
public final class ArraySet<E> extends AbstractSet<E> {
    /**
     * Needs API 23, unlike the support library's ArraySet.
     */
    private final android.util.ArraySet<E> set = new android.util.ArraySet<E>();

    @Override
    public boolean add(final E e) {
        return set.add(e);
    }

    @Override
    public boolean remove(final Object o) {
        return set.remove(o);
    }

    @Override
    public boolean contains(final Object o) {
        return set.contains(o);
    }

    @Override
    public Iterator<E> iterator() {
        return set.iterator();
    }

    @Override
    public int size() {
        return set.size();
    }
}
