/*
 * Base vertical layout for a tab whose list loads in the background. getData runs loadData at once
 * if attached or posts it otherwise, and loadData shows a spinner, calls the subclass's fetchItems
 * on a worker thread, then shows the items or a retry button on the UI thread. showItems here only
 * clears the layout for subclasses to fill. Gaining window focus sets windowFocused and calls
 * onMessageEvent with null, and the EventBus helpers guard registration with a flag.
 */
package com.rallabex.lienkhucnhacvang.nhactrutinh.tabview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.rallabex.lienkhucnhacvang.nhactrutinh.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import unnamed.ActivityWindowUtils;

public abstract class AbstractTabView<T> extends LinearLayout {

    protected Activity activity;
    protected boolean windowFocused;
    private boolean eventRegistered;
    /**
     * Reloads through getData on any broadcast delivered to it; this class never registers it.
     */
    protected BroadcastReceiver dataReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            getData();
        }
    };

    /**
     * Called on worker threads from loadData and from subclasses; a null or empty result counts as
     * nothing found.
     */
    protected abstract ArrayList<T> fetchItems();

    public AbstractTabView(Activity activity) {
        super(activity);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOrientation(LinearLayout.VERTICAL);
        this.activity = activity;
    }

    /**
     * A null context is ignored; otherwise the change action is broadcast to every receiver
     * registered for it.
     */
    public static void notifyDataChanged(Context context) {

        if (context == null) {
            return;
        }
        context.sendBroadcast(new Intent("com.android.intent.action_changed_data"));
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {

        super.onWindowFocusChanged(hasWindowFocus);
        windowFocused = hasWindowFocus;
        if (hasWindowFocus) {
            onMessageEvent(null);
        }
    }

    protected MediaControllerCompat getSupportMediaController() {

        return MediaControllerCompat.getMediaController(activity);
    }

    protected FragmentActivity getFragmentActivity() {

        return (FragmentActivity) activity;
    }

    protected void getData() {

        // When not yet attached, loadData is posted so it runs later, for example when the
        // receiver fires before the view is added.
        if (ViewCompat.isAttachedToWindow(this)) {
            loadData();
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    loadData();
                }
            });
        }
    }

    protected void showItems(ArrayList<T> itemsList) {

        // Subclasses call this first and then add their own views.
        removeAllViews();
    }

    protected void showRetryButton() {

        removeAllViews();
        Button btnRetry = new Button(activity);
        btnRetry.setGravity(Gravity.CENTER);
        btnRetry.setText(R.string.label_touch_retry);
        btnRetry.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getData();
            }
        });
        setGravity(Gravity.CENTER);
        addView(btnRetry, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
    }

    private void loadData() {

        removeAllViews();
        setGravity(Gravity.CENTER);
        // The spinner replaces earlier content until the worker posts its result.
        addView(new ProgressBar(activity), new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        new Thread(new Runnable() {
            ArrayList<T> items = null;

            @Override
            public void run() {
                try {
                    items = fetchItems();
                } catch (Throwable ex) {
                }
                // A finished or destroyed activity skips the UI update, leaving the spinner in
                // place.
                if (ActivityWindowUtils.isFinishedOrDestroyed(activity)) {
                    return;
                }
                AbstractTabView.this.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A null or empty list, including a failed fetch, shows the retry
                            // button, whose click calls getData again.
                            if (items != null && !items.isEmpty()) {
                                showItems(items);
                            } else {
                                showRetryButton();
                            }
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        }).start();
    }

    protected void registerEventBus() {

        try {
            // The flag keeps this instance from registering twice.
            if (!eventRegistered) {
                EventBus.getDefault().register(this);
                eventRegistered = true;
            }
        } catch (Throwable ignored) {
        }
    }

    protected void unregisterEventBus() {

        try {
            // If unregister throws, the flag stays set.
            EventBus.getDefault().unregister(this);
            eventRegistered = false;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Does nothing here; AbstractPlayTabView overrides it as its EventBus subscriber.
     */
    public void onMessageEvent(Object event) {
    }
}
