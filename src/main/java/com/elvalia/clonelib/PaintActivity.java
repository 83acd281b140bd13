/*
 * Hosts the paint and clone screens in one container, always under the tag MY_FRAGMENT, and swaps
 * them when the fragments report taps through the two listener interfaces. On first creation it
 * adds a paint fragment with the intent extras and starts AlignTask, which passes the original
 * image paths plus derived output paths to the native alignImages and stores the returned array in
 * H. H and isAlignFinished go into the saved state so a recreated activity can skip realignment.
 * Back presses and clicks not handled here are forwarded to whichever fragment holds the tag, and
 * for the free package an InAppHelper is started whose callback asks that fragment to remove ads.
 */
package com.elvalia.clonelib;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.elvalia.common_libs.MyApplicationForGoogleAnalytics;
import com.elvalia.common_libs.MyAsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements both fragment listener interfaces so the paint fragment's blend tap and the clone
 * fragment's edit tap each switch the fragment shown.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PaintActivity extends FragmentActivity implements PaintFragment.OnBlendButtonTappedListener, CloneFragment.OnEditButtonTappedListener {
    public static final String TAG = "PaintActivity";

    CloneFragment cloneFragment;
    PaintFragment paintFragment;
    /**
     * Written on the AlignTask worker thread and read on the main thread; volatile makes the write
     * visible across threads. Null until alignment returns.
     */
    volatile float[] H;
    ArrayList<String> originalFileList;
    InAppHelper inAppHelper;
    Context context = this;
    /**
     * Set on the main thread when AlignTask finishes and saved with H, so a restored activity
     * reruns alignment only while this is false.
     */
    volatile boolean isAlignFinished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_paint);

        // Image paths from the starting intent; AlignTask builds its parameter array for lists of
        // two to four entries.
        originalFileList = (ArrayList<String>) getIntent().getExtras().getSerializable("original_file_list");

        if (Utility.isPackageFree(this)) {
            inAppHelper = new InAppHelper(context, this, new InAppHelper.RemoveAdsListener() {
                @Override
                public void onRemoveAds() {
                    Log.e(TAG, "onRemoveAds");
                    // The fragment is looked up when the callback fires rather than cached, since
                    // the tagged fragment changes as the paint and clone screens swap.
                    MyFragment myFragment = (MyFragment) getSupportFragmentManager().findFragmentByTag("MY_FRAGMENT");
                    if (myFragment != null) {
                        myFragment.removeAds();
                    }
                }
            });
            inAppHelper.startSetup();
        }

        // On recreation the fragment manager restores the fragment itself. Adding it again would
        // stack a duplicate, so only the field of the restored fragment is set again, and
        // alignment reruns only if it had not finished.
        if (savedInstanceState == null) {
            paintFragment = new PaintFragment();
            paintFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, paintFragment, "MY_FRAGMENT").commit();

            new AlignTask().execute();
            getGoogleAnalyticsTracker();
        } else {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("MY_FRAGMENT");
            if (fragment instanceof CloneFragment) {
                cloneFragment = (CloneFragment) fragment;
            } else {
                paintFragment = (PaintFragment) fragment;
            }
            H = savedInstanceState.getFloatArray("H");
            isAlignFinished = savedInstanceState.getBoolean("is_align_finished");
            if (!isAlignFinished) {
                new AlignTask().execute();
            }
        }
    }

    /**
     * Replaces whatever holds the container and reuses the MY_FRAGMENT tag, so later lookups in
     * onBackPressed, myClickHandler and the ad callback reach the clone fragment; the transaction
     * goes onto the back stack.
     */
    public void addCloneFragment(Bundle bundle) {
        cloneFragment = new CloneFragment();
        cloneFragment.setArguments(bundle);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, cloneFragment, "MY_FRAGMENT");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void addPaintFragment(Bundle bundle) {
        // An existing paint fragment is reused with its state and the bundle is then ignored; a
        // new one is made only when the field is null, as after recreation while the clone screen
        // was shown.
        if (paintFragment == null) {
            paintFragment = new PaintFragment();
            paintFragment.setArguments(bundle);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.remove(cloneFragment);
        transaction.replace(R.id.fragment_container, paintFragment, "MY_FRAGMENT");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    static {
        // Loads native_clone when the class initializes, before either native method can be
        // called.
        System.loadLibrary("native_clone");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Pass on the activity result to the helper for handling
        if ((inAppHelper == null) || (inAppHelper.mHelper == null) || !inAppHelper.mHelper.handleActivityResult(requestCode, resultCode, data)) {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }

        // The superclass receives every result, whether or not the helper consumed it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Implemented in native_clone; AlignTask calls it with the path array built in doInBackground
     * and 0, 1, 1 for the int arguments, and its result becomes H.
     */
    public static native float[] alignImages(String[] paths, int refId, int mode, int regMode);

    public static native String blendImages(String[] basePaths, String[] overlayPaths, int angle, int scale, float[] transforms);

    private void getGoogleAnalyticsTracker() {
        MyApplicationForGoogleAnalytics application = (MyApplicationForGoogleAnalytics) getApplication();
        application.getTracker(MyApplicationForGoogleAnalytics.TrackerName.APP_TRACKER);
    }

    private void hitGoogleAnalyticsTracker() {
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    private void stopHitGoogleAnalyticsTracker() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onStart() {
        hitGoogleAnalyticsTracker();
        super.onStart();
    }

    @Override
    protected void onStop() {
        stopHitGoogleAnalyticsTracker();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (paintFragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The state is saved by now, so commit() would throw.
            transaction.remove(paintFragment).commitAllowingStateLoss();
        }
        // Disposing and nulling mHelper keeps onActivityResult from reaching a released helper.
        if ((inAppHelper != null) && (inAppHelper.mHelper != null)) {
            inAppHelper.mHelper.dispose();
            inAppHelper.mHelper = null;
        }
        super.onDestroy();
    }

    /**
     * Runs alignment off the main thread: onPreExecute prepares the output folder on the main
     * thread, doInBackground makes the native call, and onPostExecute marks completion.
     */
    private class AlignTask extends MyAsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String alignPath = Utility.getAlignPath(context, 1);
            File alignFile = new File(alignPath);
            // Creates the folder of the first align path and a .nomedia file in it, so Android's
            // media scanner skips the aligned images; an IOException is only printed.
            alignFile.getParentFile().mkdirs();
            File nomedia = new File(alignFile.getParent(), ".nomedia");
            try {
                if (!nomedia.exists()) {
                    nomedia.createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String[] param;
            // Holds every original path followed by one output path per image after the first, so
            // n originals need 2n-1 slots. Example with three files: orig0, orig1, orig2, align1,
            // align2. Sizes above four leave every slot from index 2 on null.
            param = new String[originalFileList.size() * 2 - 1];
            param[0] = originalFileList.get(0);
            param[1] = originalFileList.get(1);
            if (originalFileList.size() == 2) {
                param[2] = Utility.getAlignPath(context, 1);
            } else if (originalFileList.size() == 3) {
                param[2] = originalFileList.get(2);
                param[3] = Utility.getAlignPath(context, 1);
                param[4] = Utility.getAlignPath(context, 2);
            } else if (originalFileList.size() == 4) {
                param[2] = originalFileList.get(2);
                param[3] = originalFileList.get(3);
                param[4] = Utility.getAlignPath(context, 1);
                param[5] = Utility.getAlignPath(context, 2);
                param[6] = Utility.getAlignPath(context, 3);
            }
            H = alignImages(param, 0, 1, 1);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after the native call has returned and H is set.
            isAlignFinished = true;
            super.onPreExecute();
        }
    }

    @Override
    public void onBackPressed() {
        // Only a visible tagged fragment receives the press; the superclass is not called, so the
        // back key neither finishes the activity nor pops the fragment back stack here.
        MyFragment myFragment = (MyFragment) getSupportFragmentManager().findFragmentByTag("MY_FRAGMENT");
        if (myFragment != null && myFragment.isVisible()) {
            myFragment.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putFloatArray("H", H);
        outState.putBoolean("is_align_finished", isAlignFinished);
    }

    public void myClickHandler(View theButton) {
        int viewId = theButton.getId();
        // For the free package, imageButton3 calls goPro when paintFragment.btmList has at most 2
        // entries and imageButton4 when it has at most 3; with 3 entries only imageButton4
        // triggers it, and with more entries the tap is dropped. In the paid package both ids fall
        // through to the fragment.
        if (viewId == R.id.imageButton3 && Utility.isPackageFree(PaintActivity.this)) {
            if (paintFragment.btmList.size() <= 2) {
                Utility.goPro(PaintActivity.this);
            }
        } else if (viewId == R.id.imageButton4 && Utility.isPackageFree(PaintActivity.this)) {
            if (paintFragment.btmList.size() <= 3) {
                Utility.goPro(PaintActivity.this);
            }
        } else if (viewId == R.id.button_clone_pro) {
            Utility.goPro(PaintActivity.this);
        } else {
            MyFragment myFragment = (MyFragment) getSupportFragmentManager().findFragmentByTag("MY_FRAGMENT");
            if (myFragment != null && myFragment.isVisible()) {
                myFragment.myClickHandler(theButton);
            }
        }
    }

    @Override
    public void onButtonTapped(Bundle bundle) {
        addCloneFragment(bundle);
    }

    @Override
    public void onEditTapped(Bundle bundle) {
        addPaintFragment(bundle);
    }
}
