package unnamed;

/**
 * Marks the loading row of a paged list.
 */
public interface Identifiable {
}
