/*
 * Shows preferences inflated from an XML resource and handles taps on them. Three keys get this
 * fragment as click listener; onPreferenceClick dispatches on the tapped key to clear saved search
 * suggestions, compose a feedback email or show an about dialog. Feedback tries three email
 * intents in turn, moving on only when starting one throws, and ends with an error toast.
 */
package com.rallabex.lienkhucnhacvang.nhactrutinh.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.Toast;

import com.rallabex.lienkhucnhacvang.nhactrutinh.R;

import java.util.Date;

import unnamed.SearchSuggestStore;
import unnamed.StoreLinks;

public class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferrences);
        // findPreference returns null for a key absent from the resource, so each of these keys
        // must exist there or setting the listener throws.
        findPreference("pref_clear_search_history").setOnPreferenceClickListener(this);
        findPreference("pref_feed_back").setOnPreferenceClickListener(this);
        findPreference("pref_app_version").setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if (key == null) return false;
        switch (key) {
            case "prioty_index":
                break;
            case "pref_clear_search_history":
                SearchSuggestStore.getInstance().clearAll(getActivity());
                Toast.makeText(getActivity(), R.string.toast_cleared_cache, Toast.LENGTH_SHORT).show();
                break;
            case "pref_policy":
                StoreLinks.openUrlWithBrowserComponent(getActivity(), "https://");
                break;
            case "pref_feed_back":
                sendFeedbackEmail();
                break;
            case "pref_app_version":
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.app_name)
                        .setView(R.layout.layout_dialog_about)
                        .setPositiveButton(R.string.dialog_button_ok, null)
                        .show();
                break;

        }

        // False for every key leaves the click unconsumed, so the preference's default handling
        // still runs after these actions.
        return false;
    }

    private void sendFeedbackEmail() {
        // Subject is the app name directly followed by the version string, then device model and
        // OS release in brackets and the current date, e.g. name + version + ": [MODEL, RELEASE] "
        // + date text.
        String subj = getString(R.string.app_name)
                + StoreLinks.getAppVersion(getActivity(), "1.5.0")
                + ": ["
                + Build.MODEL
                + ", "
                + Build.VERSION.RELEASE
                + "] "
                + new Date().toString();

        String address = "feedback@mail.example";
        try {
            // Try send to Gmail
            final Intent intent = new Intent();
            // The explicit class name targets one mail app; if it is not installed startActivity
            // throws and the generic send below is tried.
            intent.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
            intent.setData(Uri.parse(address));
            intent.putExtra(Intent.EXTRA_SUBJECT, subj);
            startActivity(intent);
        } catch (Throwable gmailError) {
            // Send regular intent
            try {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
                // Type message/rfc822 lets the system offer any app that handles email, with the
                // recipient in EXTRA_EMAIL as an array.
                sendIntent.setDataAndType(Uri.parse(address), "message/rfc822");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, subj);
                startActivity(sendIntent);

            } catch (Throwable e) {
                // Fall back to a mailto intent
                final Intent mailtoIntent = new Intent(Intent.ACTION_SENDTO);
                // ACTION_SENDTO carries recipient and subject inside the mailto URI instead of in
                // extras.
                mailtoIntent.setData(Uri.parse("mailto:" + address + "?subject=" + subj));
                try {
                    startActivity(mailtoIntent);
                } catch (Throwable mailtoError) {
                    // Reached only after all three intents failed to start.
                    Toast.makeText(getActivity(), R.string.toast_error_email, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
