package unnamed;

/**
 * The home list's slider row.
 */
public class SimpleRecord extends BaseRecord {
}
