/*
 * Supplies the footer rows shared by the ad-capable list adapters. A footer view is inflated from
 * the ad layout, or replaced by an empty centred FrameLayout if inflation throws. Binding hands
 * the holder's ad container to the item at that position when that item is an AdItem. Subclasses
 * add their own item rows on top of this footer handling.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.rallabex.lienkhucnhacvang.nhactrutinh.R;

import java.util.ArrayList;

public abstract class AdBaseAdapter<T> extends ItemAdapter<T> {

    AdBaseAdapter(Context context, ArrayList<T> items) {
        super(context, items);
    }

    @Override
    public BaseViewHolder createFooterViewHolder(ViewGroup parent, int viewType) {
        View view;
        try {
            view = LayoutInflater.from(getContext()).inflate(R.layout.layout_admob, parent, false);
        } catch (Throwable t) {
            // The fallback layout has no R.id.layout_ads child, so the holder's adContainer ends
            // up null for it.
            view = new FrameLayout(getContext());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            view.setLayoutParams(layoutParams);
        }
        return new AdViewHolder(view);
    }

    @Override
    public void bindFooterViewHolder(RecyclerView.ViewHolder holder, int position) {
        T object = getItem(position);
        // Any other holder or item is left unbound, so a footer position must hold an AdItem for
        // anything to appear.
        if (holder instanceof AdViewHolder && object instanceof AdItem) {
            AdViewHolder adHolder = (AdViewHolder) holder;
            AdItem adItem = (AdItem) object;
            adItem.bindAd(adHolder.adContainer, position);
        }
    }


    static class AdViewHolder extends BaseViewHolder {
        ViewGroup adContainer;

        AdViewHolder(View view) {
            super(view);
            adContainer = view.findViewById(R.id.layout_ads);
        }
    }
}
