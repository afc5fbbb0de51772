/*
 * Mutable holder for two strings, itemIds and equipmentIds, with no behaviour.
 */
package unnamed;

public final class NamePair {
    public String itemIds;
    public String equipmentIds;
}
