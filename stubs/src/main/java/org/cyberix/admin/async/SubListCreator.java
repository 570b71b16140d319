/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.admin.async;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Splits a list into a number of work sets of near-equal size, handed out one after another. */
public class SubListCreator<T> {

    private final Iterator<List<T>> workSets;

    public SubListCreator(List<T> list, int nbSets) {
        List<List<T>> sets = new ArrayList<>();
        int count = Math.max(1, nbSets);
        int size = list.size();
        int chunk = size / count;
        int rest = size % count;
        int from = 0;
        for (int i = 0; i < count && from < size; i++) {
            int to = from + chunk + (i < rest ? 1 : 0);
            sets.add(new ArrayList<>(list.subList(from, to)));
            from = to;
        }
        workSets = sets.iterator();
    }

    public boolean isHasNext() {
        return workSets.hasNext();
    }

    public List<T> getNextWorkSet() {
        return workSets.next();
    }
}
