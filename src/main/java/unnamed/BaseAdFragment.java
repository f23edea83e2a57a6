/*
 * Adds nothing to AdFragment; subclasses inherit its ad handling unchanged.
 */
package unnamed;

public class BaseAdFragment extends AdFragment {
}
