/*
 * Contract for list rows that place an ad into a container they are given.
 */
package unnamed;

import android.view.ViewGroup;

/**
 * A list row that shows an ad in the container it is bound to.
 */
public interface AdItem {
    void bindAd(ViewGroup adContainer, int position);
}
