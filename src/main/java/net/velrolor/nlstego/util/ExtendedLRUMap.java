package net.velrolor.nlstego.util;

import java.util.Map;

import org.apache.commons.collections.map.AbstractHashedMap;
import org.apache.commons.collections.map.AbstractLinkedMap;
import org.apache.commons.collections.map.LRUMap;

/**
 * An LRUMap that adds a lookup which leaves the recency order untouched. The constructors only
 * pass their arguments on to LRUMap.
 */
public class ExtendedLRUMap extends LRUMap {

    public ExtendedLRUMap() {
    }

    public ExtendedLRUMap(int maxSize) {
        super(maxSize);
    }

    public ExtendedLRUMap(int maxSize, boolean scanUntilRemovable) {
        super(maxSize, scanUntilRemovable);
    }

    public ExtendedLRUMap(int maxSize, float loadFactor) {
        super(maxSize, loadFactor);
    }

    public ExtendedLRUMap(int maxSize, float loadFactor,
            boolean scanUntilRemovable) {
        super(maxSize, loadFactor, scanUntilRemovable);
    }

    public ExtendedLRUMap(Map map) {
        super(map);
    }

    public ExtendedLRUMap(Map map, boolean scanUntilRemovable) {
        super(map, scanUntilRemovable);
    }

    /**
     * Gets value (via {@link AbstractLinkedMap#getEntry(java.lang.Object) }),
     * but does <em>not</em> change the most recently used order of this
     * LRU map.
     */
    public Object transparentGet(Object key) {
        // looks up the entry directly instead of calling get(Object), which
        // would move the entry to the most recently used position
        AbstractHashedMap.HashEntry entry = getEntry(key);
        // This gives null both for an absent key and for a key mapped to null.
        return entry == null ? null : entry.getValue();
    }

}
