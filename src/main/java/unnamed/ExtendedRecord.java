package unnamed;

/**
 * The loading row shown while the next page is fetched.
 */
public class ExtendedRecord extends TrackRecord implements Identifiable {
}
