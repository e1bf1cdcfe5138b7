package android.support.v4.util;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * Stand-in for the support library's ArraySet (the real library is not available). The platform
 * android.util.ArraySet is final, so this set delegates to one.
 */
public class ArraySet<E> extends AbstractSet<E> {
    /**
     * Unlike the real class, this has none of the indexed methods such as valueAt.
     */
    private final android.util.ArraySet<E> set = new android.util.ArraySet<>();

    public ArraySet() {
    }

    @Override
    public boolean add(E e) {
        return set.add(e);
    }

    @Override
    public boolean remove(Object o) {
        return set.remove(o);
    }

    @Override
    public boolean contains(Object o) {
        return set.contains(o);
    }

    @Override
    public int size() {
        return set.size();
    }

    @Override
    public Iterator<E> iterator() {
        return set.iterator();
    }
}
