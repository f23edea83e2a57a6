/*
 * A mutable holder of one string, which stays null after the no-argument constructor until
 * setValue replaces it.
 */
package unnamed;

/**
 * Carries a command string on the event bus.
 */
public class ValueHolder {

    private String value;

    public ValueHolder() {
    }

    public ValueHolder(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
