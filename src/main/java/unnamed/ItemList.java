/*
 * Keeps items in a growable array where only the first count slots are in use. addItemById calls
 * findById first, so it never adds a second entry for an id. filter returns a fresh list that
 * shares the same Item objects.
 */
package unnamed;

// 背包或商店里的消耗品列表，同一物品只占一格
public final class ItemList {
    public Item[] items = new Item[8];
    public int count;

    public final Item findById(int id) {
        for (int i = 0; i < this.count; i++) {
            if (this.items[i].id == id) {
                return this.items[i];
            }
        }
        return null;
    }

    public final void addItemById(int id) {
        if (findById(id) == null) {
            add(new Item(id));
        }
    }

    /**
     * Keeps, in order, the items whose count is above zero and whose type appears in types; an
     * empty types array gives an empty list.
     */
    public final ItemList filter(int[] types) {
        ItemList result = new ItemList();
        for (int i = 0; i < this.count; i++) {
            Item item = this.items[i];
            if (item.count > 0) {
                for (int k = 0; k < types.length; k++) {
                    if (item.type == types[k]) {
                        result.add(item);
                        break;
                    }
                }
            }
        }
        return result;
    }

    public final void clear() {
        for (int i = 0; i < this.count; i++) {
            this.items[i] = null;
        }
        this.count = 0;
    }

    public final boolean isEmpty() {
        return this.count == 0;
    }

    private void add(Item item) {
        if (this.count >= this.items.length) {
            // Doubles capacity, e.g. from 8 to 16 when a ninth item is added.
            Item[] grown = new Item[this.items.length << 1];
            System.arraycopy(this.items, 0, grown, 0, this.count);
            this.items = grown;
        }
        this.items[this.count++] = item;
    }
}
