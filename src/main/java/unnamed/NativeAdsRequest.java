/*
 * Turns ad-service JSON into a list of NativeMAdDetails by plugging parseAds into JsonRequest's
 * cache-or-fetch loading.
 */
package unnamed;

import android.content.Context;

import com.android.internal.madsupport.model.NativeMAdDetails;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativeAdsRequest extends JsonRequest<ArrayList<NativeMAdDetails>> {

    @Override
    protected ArrayList<NativeMAdDetails> parseJson(JSONObject jsonObject) {
        return parseAds(jsonObject);
    }

    public NativeAdsRequest(Context context, String jsonName) {
        super(context, jsonName);
    }

    protected ArrayList<NativeMAdDetails> parseAds(JSONObject jsonObject) {
        ArrayList<NativeMAdDetails> ads = null;
        // Returns null for a null object or a status other than 1, including the null that load
        // passes on when no cache file exists.
        if (jsonObject != null && jsonObject.optInt("status") == 1) {
            ads = new ArrayList<>();
            JSONArray jsonArray = jsonObject.optJSONArray("data");
            // A missing data array yields an empty list rather than null.
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject itemObject = jsonArray.optJSONObject(i);
                    // Entries that are not JSON objects are skipped; missing string fields become
                    // empty strings and a missing adaptive flag becomes false.
                    if (itemObject != null) {
                        NativeMAdDetails ad = new NativeMAdDetails(
                                itemObject.optString("title", ""),
                                itemObject.optString("icon", ""),
                                itemObject.optString("sponsored", ""),
                                itemObject.optString("body", ""),
                                itemObject.optString("cover", ""),
                                itemObject.optString("cta", ""),
                                itemObject.optString("video", ""),
                                itemObject.optString("url", ""),
                                itemObject.optString("pkg", ""),
                                itemObject.optString("small_cover", ""),
                                itemObject.optBoolean("adaptive", false)
                        );
                        ads.add(ad);
                    }
                }
            }
        }
        return ads;
    }

}
