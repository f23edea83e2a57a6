/*
 * Shared base for the bottom-sheet menus: it captures the hosting activity in onCreate and offers
 * a play-video row, which subclasses append after setting item and container themselves.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallabex.lienkhucnhacvang.nhactrutinh.R;
import com.rallabex.lienkhucnhacvang.nhactrutinh.activity.NonstopPlayerActivity;

public abstract class BottomSheetMenu<T> extends android.support.design.widget.BottomSheetDialogFragment {

    protected Activity activity;

    protected T item;

    protected LinearLayout container;

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        ActivityWindowUtils.setDrawsSystemBarBackgrounds(dialog.getWindow());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    protected void addPlayVideoItem(final LayoutInflater inflater) {
        if (item == null) return;

        // Subclasses must assign container before calling this, because the row is inflated
        // against it and added to it.
        View view = inflater.inflate(R.layout.select_bottom_sheet_item, container, false);
        TextView textView = view.findViewById(R.id.title);
        ImageView imageView = view.findViewById(R.id.icon);
        imageView.setImageResource(R.drawable.ic_music_video_white_24dp);
        textView.setText(R.string.text_play_video);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

                try {
                    // The cast fails for any item that is not a TrackRecord, and the catch turns
                    // the tap into a no-op after the sheet has already closed.
                    TrackRecord trackRecord = (TrackRecord) item;
                    if (trackRecord != null && !TextUtils.isEmpty(trackRecord.getTitle())) {
                        // The track title travels to NonstopPlayerActivity under the EXTRA_UID
                        // key.
                        startActivity(new Intent(activity, NonstopPlayerActivity.class)
                                .putExtra(Intent.EXTRA_UID, trackRecord.getTitle()));
                    }
                } catch (Exception e) {
                }
            }
        });
        container.addView(view);
    }
}
