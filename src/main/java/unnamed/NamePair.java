/*
 * An immutable holder of a header row's two strings, set once through the constructor.
 */
package unnamed;

/**
 * The home list's header row.
 */
public class NamePair extends BaseRecord {

    private String first;
    private String second;

    public NamePair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }
}
