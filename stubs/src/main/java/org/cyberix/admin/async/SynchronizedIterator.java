/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.admin.async;

import java.util.Collection;
import java.util.Iterator;

/** An iterator several threads can draw from: each element goes to one caller. */
public class SynchronizedIterator<T> implements Iterator<T> {

    private final Iterator<T> iterator;
    private final int size;

    public SynchronizedIterator(Collection<T> collection) {
        this.iterator = collection.iterator();
        this.size = collection.size();
    }

    public SynchronizedIterator(Iterator<T> iterator) {
        this.iterator = iterator;
        this.size = -1;
    }

    /** The next element, or null when there is none left. */
    @Override
    public synchronized T next() {
        return iterator.hasNext() ? iterator.next() : null;
    }

    @Override
    public synchronized boolean hasNext() {
        return iterator.hasNext();
    }

    public int getSize() {
        return size;
    }
}
