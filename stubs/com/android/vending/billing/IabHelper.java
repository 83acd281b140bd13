// Stand-in for the in-app billing helper (Google Play billing): it talks to no store and answers
// unpaid. Only a test's own call to setOwnedForTest makes it report an item as owned.
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {
    private static final List<String> ownedForTest = new ArrayList<String>();

    public interface OnSetupFinishedListener {
        void onSetupFinished(boolean success);
    }

    public interface QueryOwnedFinishedListener {
        void onQueryOwnedFinished(boolean success, List<String> ownedSkus);
    }

    public static void setOwnedForTest(String... skus) {
        ownedForTest.clear();
        for (String sku : skus) {
            ownedForTest.add(sku);
        }
    }

    public IabHelper(Context context) {
    }

    /**
     * Reports success at once, inside the call; the real helper binds to the billing service and
     * reports later, possibly failure.
     */
    public void startSetup(OnSetupFinishedListener listener) {
        listener.onSetupFinished(true);
    }

    public void queryOwnedItems(QueryOwnedFinishedListener listener) {
        listener.onQueryOwnedFinished(true, new ArrayList<String>(ownedForTest));
    }

    /** No purchase is ever started, so no result belongs to the helper. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
