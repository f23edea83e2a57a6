package unnamed;

import java.io.Serializable;

/**
 * Common type of the rows the home list and the track lists hold.
 */
public class BaseRecord implements Serializable {
}
