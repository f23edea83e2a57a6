// Stand-in for the ad support library's ad load request (size, look and listener of a view ad).
// The stand-in only keeps the listener, which hears the no fill.
package unnamed;

import com.android.appsupport.internal.ads.AdViewListener;

public class AdLoadRequest {

    private final AdViewListener listener;

    private AdLoadRequest(AdViewListener listener) {
        this.listener = listener;
    }

    AdViewListener getListener() {
        return listener;
    }

    public static class Builder {
        private AdViewListener listener;

        Builder setSize(BannerSize size) {
            return this;
        }

        public Builder setOptions(AdOptions options) {
            return this;
        }

        public Builder setListener(AdViewListener listener) {
            this.listener = listener;
            return this;
        }

        public AdLoadRequest build() {
            return new AdLoadRequest(listener);
        }
    }
}
