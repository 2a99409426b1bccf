/*
 * Tests that transparentGet reads an ExtendedLRUMap entry without making it recently used, while
 * get does.
 */
package net.velrolor.nlstego.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExtendedLRUMapTest {

    @Test
    public void transparentGetLeavesTheOrderUntouched() {
        ExtendedLRUMap map = new ExtendedLRUMap(2);
        map.put("a", "1");
        map.put("b", "2");
        assertEquals("1", map.transparentGet("a"));
        assertNull(map.transparentGet("c"));
        assertEquals("a", map.firstKey());
        // "a" is still the least recently used, so it is evicted
        map.put("c", "3");
        assertFalse(map.containsKey("a"));

        // get makes "b" the most recently used, so "c" becomes the eldest and is evicted by "d".
        map.get("b");
        map.put("d", "4");
        assertFalse(map.containsKey("c"));
    }
}
