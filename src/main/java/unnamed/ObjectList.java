package unnamed;

/**
 * Growable array list; slots from size up to items.length are null, so callers reading items
 * directly must stop at size.
 */
public final class ObjectList {
    public Object[] items;
    public int size;

    public ObjectList() {
        this(8); // default capacity
    }

    private ObjectList(int capacity) {
        items = new Object[capacity];
        size = 0;
    }

    public final Object get(int index) {
        if (index >= size || index < 0)
            throw new ArrayIndexOutOfBoundsException(index);
        return items[index];
    }

    public final void add(Object item) {
        // if full, enlarge the buffer
        if (size >= items.length)
            ensureCapacity();
        // Grows before writing, doubling capacity: 8, 16, 32.
        items[size++] = item;
    }

    public final void insert(Object item, int index) {
        if (index > size || index < 0) // throws the Exception
            throw new ArrayIndexOutOfBoundsException(index);
        // if full, enlarge the buffer
        if (size >= items.length)
            ensureCapacity();
        // index equal to size appends; otherwise elements from index shift one place right.
        System.arraycopy(items, index, items, index + 1, size - index);
        size++;
        items[index] = item;
    }

    public final void removeAt(int index) {
        if (index >= size || index < 0) // throws the Exception
            throw new ArrayIndexOutOfBoundsException(index);
        // remove the Object and move back all the succeeding elements
        size--;
        // size drops first so the copy moves exactly the elements after index. Example: size 5,
        // removing 1 moves 3 elements and nulls slot 4.
        System.arraycopy(items, index + 1, items, index, size - index);
        items[size] = null; // free up a place for the GC
    }

    /**
     * Removes only the first match, by equals, or by == for null; an absent value leaves the list
     * unchanged.
     */
    public final void remove(Object val) {
        // find the first matching element and remove it
        if (val == null) {
            for (int i = 0; i < size; i++) {
                if (items[i] == null) {
                    size--;
                    System.arraycopy(items, i + 1, items, i, size - i);
                    items[size] = null;
                    return;
                }
            }
        } else {
            for (int i = 0; i < size; i++) {
                if (val.equals(items[i])) {
                    size--;
                    System.arraycopy(items, i + 1, items, i, size - i);
                    items[size] = null;
                    return;
                }
            }
        }
    }

    public final void clear() {
        // make sure GC can clean them up
        for (int i = size; --i >= 0;)
            items[i] = null;
        size = 0;
    }

    private void ensureCapacity() {
        // allocate a new array of double size
        Object[] newArray = new Object[items.length << 1];
        System.arraycopy(items, 0, newArray, 0, items.length);
        items = null;
        items = newArray;
    }

    public final boolean isEmpty() {
        if (size == 0)
            return true;
        return false;
    }

}
