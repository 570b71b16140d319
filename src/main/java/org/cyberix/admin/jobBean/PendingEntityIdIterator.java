package org.cyberix.admin.jobBean;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.LongFunction;

/**
 * Thread-safe iterator loading the IDs of pending entities page by page, handing out a single ID
 * at a time.
 */
final class PendingEntityIdIterator implements Iterator<Long> {

    private final LongFunction<List<Long>> pageLoader;
    /**
     * afterId starts at 0, so the first page holds the IDs following 0.
     */
    private Iterator<Long> page = Collections.emptyIterator();
    private long afterId;
    private boolean exhausted;

    /**
     * @param pageLoader loads the pending IDs following the given one; an empty list ends the
     *                   iteration
     */
    PendingEntityIdIterator(LongFunction<List<Long>> pageLoader) {
        this.pageLoader = pageLoader;
    }

    @Override
    public synchronized boolean hasNext() {
        // Once a page comes back empty, the loader is never called again.
        if (!page.hasNext() && !exhausted) {
            List<Long> ids = pageLoader.apply(afterId);
            page = ids.iterator();
            exhausted = ids.isEmpty();
        }
        return page.hasNext();
    }

    @Override
    public synchronized Long next() {
        // Returns null instead of throwing when nothing remains, so callers must check. The
        // reentrant hasNext call shares the same lock.
        if (!hasNext()) {
            return null;
        }
        // Each handed-out ID becomes the cursor for the next page load.
        afterId = page.next();
        return afterId;
    }
}
