/*
 * Tests ObjectList alone, without a game: insert and removeAt shifting items, remove matching by
 * equality including null, growth past the first capacity, and refusal of indexes outside the
 * items.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ObjectListTest {
    /**
     * Builds a list with add, in array order.
     */
    private static ObjectList of(Object[] values) {
        ObjectList list = new ObjectList();
        for (int i = 0; i < values.length; i++)
            list.add(values[i]);
        return list;
    }

    /**
     * Checks the size first, then each item with equals.
     */
    private static void assertItems(ObjectList list, Object[] expected) {
        assertEquals(expected.length, list.size);
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], list.get(i));
    }

    @Test
    public void insertShiftsTheFollowingItems() {
        ObjectList list = of(new Object[] {"a", "c"});
        list.insert("b", 1);
        // Inserting at index 3 of a three-item list appends; an index equal to size is allowed.
        list.insert("d", 3);
        assertItems(list, new Object[] {"a", "b", "c", "d"});
    }

    @Test
    public void removeAtClosesTheGapAndFreesTheLastSlot() {
        ObjectList list = of(new Object[] {"a", "b", "c"});
        list.removeAt(0);
        assertItems(list, new Object[] {"b", "c"});
        // The slot left behind by the shift must be null, not a second reference to c.
        assertNull(list.items[2]);
    }

    @Test
    public void removeTakesTheFirstEqualValueAndNull() {
        // new String("b") equals the literal but is a different object, so remove matches by
        // equals: the first b goes and the literal stays, and remove(null) takes only the first
        // null.
        ObjectList list = of(new Object[] {"a", null, new String("b"), "b", null});
        list.remove("b");
        list.remove(null);
        assertItems(list, new Object[] {"a", "b", null});
        list.remove("absent");
        assertEquals(3, list.size);
    }

    @Test
    public void growsPastItsFirstCapacity() {
        ObjectList list = new ObjectList();
        // Twenty adds and an insert at 0 force growth; every item shifts one place, so 19 ends at
        // index 20.
        for (int i = 0; i < 20; i++)
            list.add(new Integer(i));
        list.insert("x", 0);
        assertEquals(21, list.size);
        assertEquals("x", list.get(0));
        assertEquals(new Integer(19), list.get(20));
        list.clear();
        assertTrue(list.isEmpty());
    }

    @Test
    public void indexesOutsideTheItemsAreRefused() {
        ObjectList list = of(new Object[] {"a"});
        // 1 equals the size and -1 is negative; get and removeAt refuse both, insert refuses 2 and
        // -1, and the list stays unchanged.
        int[] bad = {1, -1};
        for (int i = 0; i < bad.length; i++) {
            try { list.get(bad[i]); fail("get " + bad[i]); } catch (ArrayIndexOutOfBoundsException expected) { }
            try { list.removeAt(bad[i]); fail("removeAt " + bad[i]); } catch (ArrayIndexOutOfBoundsException expected) { }
        }
        try { list.insert("b", 2); fail("insert 2"); } catch (ArrayIndexOutOfBoundsException expected) { }
        try { list.insert("b", -1); fail("insert -1"); } catch (ArrayIndexOutOfBoundsException expected) { }
        assertItems(list, new Object[] {"a"});
    }
}
