/*
 * Base fragment with do-nothing hooks that PaintActivity calls for ad removal, back presses and
 * clicks.
 */
package com.elvalia.clonelib;

import android.support.v4.app.Fragment;
import android.view.View;

public class MyFragment extends Fragment {
    public void removeAds() {

    }

    public void onBackPressed() {

    }

    public void myClickHandler(View theButton) {

    }
}
