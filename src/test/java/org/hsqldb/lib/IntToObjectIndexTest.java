/*
 * Tests IntToObjectIndex, which pairs int keys with object values by position. It covers bulk
 * unsorted loading, range and single removal, and searches that miss and must throw. It also
 * covers in-order and out-of-order adds, and a unique instance that refuses a repeated key and
 * refuses a third key once it holds two entries.
 */
package org.hsqldb.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.NoSuchElementException;

import org.junit.Test;

public class IntToObjectIndexTest {

    /**
     * Joins each key directly to its value, with a space between entries and the trailing space
     * trimmed, so key 3 with value "b" reads "3b".
     */
    static String keys(IntToObjectIndex index) {

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < index.size(); i++) {
            sb.append(index.getKey(i)).append(index.getValue(i)).append(' ');
        }

        return sb.toString().trim();
    }

    @Test
    public void sortedIndexOfObjects() {

        IntToObjectIndex index = new IntToObjectIndex(4, false);

        // more than the quick sort leaves to the insertion sort
        for (int i = 0; i < 40; i++) {
            // Because 17 and 40 share no factor, (i * 17) % 40 yields each of 0..39 exactly once,
            // so once the keys are sorted the key at position i must equal i.
            index.addUnsorted((i * 17) % 40, "v");
        }

        assertEquals(0, index.findFirstGreaterEqualKeyIndex(-5));
        assertEquals("v", index.lookupFirstEqual(39));

        for (int i = 0; i < 40; i++) {
            assertEquals(i, index.getKey(i));
        }

        // Positions 5..37 go first, leaving keys 0-4, 38 and 39; removing position 0 then drops
        // key 0, so key 38 sits at position 4 and no key reaches 40.
        index.removeRange(5, 38);
        index.remove(0);
        assertEquals("1v 2v 3v 4v 38v 39v", keys(index));
        assertEquals(4, index.findFirstGreaterEqualKeyIndex(5));
        assertEquals(-1, index.findFirstGreaterEqualKeyIndex(40));

        try {
            index.lookupFirstGreaterEqual(40);
            fail();
        } catch (NoSuchElementException e) {}

        try {
            index.lookupFirstEqual(5);
            fail();
        } catch (NoSuchElementException e) {}

        IntToObjectIndex sorted = new IntToObjectIndex(2, false);

        assertTrue(sorted.addSorted(1, "a"));
        assertTrue(sorted.addSorted(3, "b"));
        // Key 2 after key 3 is refused by addSorted, while add places it in order; the second key
        // 3 lands after the first, giving "3b 3d".
        assertFalse(sorted.addSorted(2, "c"));
        assertTrue(sorted.add(3, "d"));
        assertTrue(sorted.add(2, "e"));
        assertEquals("1a 2e 3b 3d", keys(sorted));
        assertEquals("e", sorted.lookupFirstGreaterEqual(2));

        IntToObjectIndex unique = new IntToObjectIndex(2, true);

        assertTrue(unique.addUnique(5, "a"));
        assertFalse(unique.addUnique(5, "b"));
        assertTrue(unique.addUnique(3, "c"));
        // The index was created with 2, and it already holds two entries, so key 9 is refused and
        // does not appear in the result.
        assertFalse(unique.addUnique(9, "d"));
        assertEquals("3c 5a", keys(unique));
    }
}
