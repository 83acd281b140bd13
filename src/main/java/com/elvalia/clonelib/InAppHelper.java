/*
 * Chains two asynchronous billing steps: the owned-items query starts only from the setup
 * callback. When the query succeeds and lists the premium SKU, the code sets the static purchased
 * flag, stores is_premium in default shared preferences and calls the listener. A failure or a
 * missing SKU does nothing, so the caller keeps its ads.
 */
package com.elvalia.clonelib;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import com.android.vending.billing.IabHelper;

import java.util.List;

/**
 * Sets up billing and, when the premium item is owned, records it and tells the listener to
 * remove the ads.
 */
public class InAppHelper {
    static final String SKU_PREMIUM = "premium";

    public interface RemoveAdsListener {
        void onRemoveAds();
    }

    IabHelper mHelper;
    private final Context context;
    private final RemoveAdsListener listener;

    public InAppHelper(Context context, Activity activity, RemoveAdsListener listener) {
        this.context = context;
        this.listener = listener;
        mHelper = new IabHelper(context);
    }

    public void startSetup() {
        mHelper.startSetup(new IabHelper.OnSetupFinishedListener() {
            @Override
            public void onSetupFinished(boolean success) {
                // The query starts only after a successful setup and while mHelper is still set.
                if (success && mHelper != null) {
                    mHelper.queryOwnedItems(new IabHelper.QueryOwnedFinishedListener() {
                        @Override
                        public void onQueryOwnedFinished(boolean success, List<String> ownedSkus) {
                            // ownedSkus is only read when the query succeeded.
                            if (success && ownedSkus.contains(SKU_PREMIUM)) {
                                // Static, so Utility.isPackageFree reports false for the rest of
                                // the process.
                                Utility.purchased = true;
                                PreferenceManager.getDefaultSharedPreferences(context).edit()
                                        .putBoolean("is_premium", true).commit();
                                listener.onRemoveAds();
                            }
                        }
                    });
                }
            }
        });
    }
}
