/*
 * Deduplicates by a comparator rather than by equals. contains scans every element and reports a
 * match when the comparator returns 0, and add rejects such matches, so both take time linear in
 * the set's size.
 */
package de.landevex.apps.jira.logViewer.log;

import java.util.Comparator;
import java.util.HashSet;

@Deprecated
public class CustomHashSet<T> extends HashSet<T> {
    private final Comparator<T> comparator;

    public CustomHashSet(Comparator<T> comparator) {
        this.comparator = comparator;
    }

    @Override
    public boolean contains(Object o) {
        T element = (T) o;
        for (T existing : this) {
            if (comparator.compare(element, existing) == 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean add(T e) {
        if (contains(e)) {
            return false;
        }
        return super.add(e);
    }

}
