package unnamed;

public final class NamePair {
    public String first;
    public String second;
}
