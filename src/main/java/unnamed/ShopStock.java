package unnamed;

public final class ShopStock {
    public String itemIds;
    public String equipmentIds;
}
