package unnamed;

/**
 * Ad fragment that displays its ads through a {@link SimpleAdDisplay}.
 */
public class SimpleAdFragment extends BaseAdFragment {

    /**
     * Unlike the base version, this leaves freshLoad true.
     */
    @Override
    protected void initAdManager() {
        adDelegate = new SimpleAdDisplay(hostActivity);
        adDelegate.setup(true, null);
    }
}
