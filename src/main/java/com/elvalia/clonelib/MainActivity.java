/*
 * Runs the app's fullscreen start screen. onCreate restores the premium flag from default
 * preferences into Utility.purchased and shows the change log on first run outside the Amazon
 * market. When Utility.isPackageFree is true, it also adds a banner ad and, if a network is up,
 * starts an InAppHelper whose callback strips the banner again. Button taps wired in the layout
 * arrive in myClickHandler, which dispatches by view id to other activities, the rate-me dialog
 * and social links. Activity results are offered to the helper's mHelper first and reach the
 * superclass only when it declines them, and onDestroy releases the ad view and disposes the
 * helper.
 */
package com.elvalia.clonelib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.bugsnag.android.Bugsnag;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.elvalia.common_libs.MyApplicationForGoogleAnalytics;
import com.elvalia.imagesavelib.ImageUtility;
import com.zemariamm.appirater.AppiraterBase;

public class MainActivity extends AppiraterBase {

    Context context = this;
    String TAG = "CloneMain";
    Activity activity = this;

    private AdView adView;
    SharedPreferences appPreferences;
    InAppHelper inAppHelper;

    DialogRateMe dialogRateMe;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Bugsnag.init(this);
        setContentView(R.layout.activity_main);

        appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The current static value is the default, so a missing key leaves Utility.purchased as it
        // was rather than forcing it to false.
        Utility.purchased = appPreferences.getBoolean("is_premium", Utility.purchased);
        Log.e(TAG, "is purchased ? " + Utility.purchased);

        ChangeLog changeLog = new ChangeLog(this);
        // The change log appears only when getAmazonMarket is false and ChangeLog reports a first
        // run.
        if (!Utility.getAmazonMarket(context)) {
            if (changeLog.firstRun()) {
                changeLog.getLogDialog().show();
            }
        }

        if (Utility.isPackageFree(this)) {
            // The banner is built in code and inserted into main_layout below the header,
            // centered; keeping it in the adView field lets removeAds and onDestroy find it later.
            adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.admob_id));
            adView.setAdSize(AdSize.BANNER);
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.main_layout);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.main_layout_header);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layout.addView(adView, layoutParams);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        // The helper is created only for the free package with a connection, so inAppHelper can
        // stay null; onActivityResult and onDestroy check for that before touching mHelper.
        if (Utility.isPackageFree(this) && isNetworkAvailable(this)) {
            inAppHelper = new InAppHelper(context, this, new InAppHelper.RemoveAdsListener() {
                @Override
                public void onRemoveAds() {
                    removeAds();
                }
            });
            inAppHelper.startSetup();
        }

        // Called on every creation, so each launch advances the guide counter once.
        turnGuideOff();

        getGoogleAnalyticsTracker();
    }

    /**
     * True only when an active network exists and reports itself connected; with no active network
     * getActiveNetworkInfo gives null and the method returns false.
     */
    public static boolean isNetworkAvailable(Context _context) {
        ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Raises the persisted guideCount by one per launch until it reaches 13. The next launch
     * turns the guide off, and after that this code stops writing it.
     */
    void turnGuideOff() {
        // The lazy load lets the method run even if appPreferences has not been set yet.
        if (appPreferences == null) {
            appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        int guideCount = appPreferences.getInt("guideCount", 0);
        // Example: a stored 5 becomes 6, while a stored 13 takes the second branch, writes 14 and
        // sets show_guide to false.
        if (guideCount < 13) {
            guideCount++;
            SharedPreferences.Editor editor = appPreferences.edit();
            editor.putInt("guideCount", guideCount);
            editor.commit();
        } else if (guideCount == 13) {
            guideCount++;
            SharedPreferences.Editor editor = appPreferences.edit();
            editor.putInt("guideCount", guideCount);
            editor.putBoolean("show_guide", false);
            editor.commit();
        }
    }

    /**
     * Counts calls in preferences under the key named by string_clone_count, committing the new
     * count before testing it.
     */
    void showPromoDialog() {
        int promoPeriod = 9;
        int promoFirstInteract = 3;
        appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int cloneCount = appPreferences.getInt(getString(R.string.string_clone_count), 0);
        cloneCount++;
        SharedPreferences.Editor editor = appPreferences.edit();
        editor.putInt(getString(R.string.string_clone_count), cloneCount);
        editor.commit();

        // With a period of 9, counts 3, 12 and 21 leave remainder 3 and match the first branch,
        // counts 6, 15 and 24 leave remainder 6 and match the second, and all others match
        // neither.
        if (cloneCount % promoPeriod == promoFirstInteract) {
        } else if (cloneCount % promoPeriod == 6) {
        }
    }

    private void getGoogleAnalyticsTracker() {
        // The cast requires the application to be a MyApplicationForGoogleAnalytics; the returned
        // tracker is not kept.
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
        super.onStart();
        // Start and stop reports are paired in onStart and onStop so analytics sees each visible
        // period of this screen.
        hitGoogleAnalyticsTracker();
        if (Utility.isPackageFree(this)) {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopHitGoogleAnalyticsTracker();
    }

    /**
     * Receives clicks wired from layouts; each branch matches one view id, and ids not listed do
     * nothing.
     */
    public void myClickHandler(View theButton) {
        int viewId = theButton.getId();
        if (viewId == R.id.button_start) {
            Intent intent = new Intent(this, CameraPreviewActivity.class);
            // Request code 555 tags the camera result; it comes back through onActivityResult,
            // which offers it to the in-app helper before the superclass.
            startActivityForResult(intent, 555);
        } else if (viewId == R.id.button_preference) {
            startActivity(new Intent(this, PrefsActivity.class));
        } else if (viewId == R.id.button_video) {
            Intent intent = new Intent(this, VideoPlayerActivity.class);
            startActivity(intent);
        }  else if (viewId == R.id.btn_twitter_follow) {
            ImageUtility.followTwitter(activity);
        } else if (viewId == R.id.btn_rate_me) {
            dialogRateMe = new DialogRateMe(this);
            dialogRateMe.show();
        } else if (viewId == R.id.btn_rate_me_yes) {
            Intent intentRateMe = new Intent(Intent.ACTION_VIEW);
            // The link scheme follows the market: an amzn URI when getAmazonMarket is true,
            // otherwise a market details URI, both with the package name lowercased.
            if (Utility.getAmazonMarket(context)) {
                intentRateMe.setData(Uri.parse("amzn://apps/android?p=" + getPackageName().toLowerCase()));
            } else {
                intentRateMe.setData(Uri.parse("market://details?id=" + getPackageName().toLowerCase()));
            }
            startActivity(intentRateMe);
            if (dialogRateMe != null) {
                dialogRateMe.dismiss();
            }
        } else if (viewId == R.id.btn_rate_me_no) {
            if (dialogRateMe != null) {
                dialogRateMe.dismiss();
            }
        }else if (viewId == R.id.btn_facebook) {
            Utility.launchFacebook(this);
        } else if (viewId == R.id.btn_instagram) {
            ImageUtility.launchInstagram(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Pass on the activity result to the helper for handling
        if ((inAppHelper != null) && (inAppHelper.mHelper != null)) {
            // handleActivityResult returns true when the helper consumed the result; only
            // unconsumed results go on to the superclass.
            if (inAppHelper.mHelper.handleActivityResult(requestCode, resultCode, data)) {
                Log.d(TAG, "onActivityResult handled by IABUtil.");
            } else {
                if (Utility.isPackageFree(MainActivity.this)) {
                }
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            if (Utility.isPackageFree(MainActivity.this)) {
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {

        // The ad view is destroyed before super.onDestroy; mHelper is disposed and nulled so a
        // later onActivityResult falls through to the superclass.
        if (adView != null) {
            adView.removeAllViews();
            adView.destroy();
        }

        if ((inAppHelper != null) && (inAppHelper.mHelper != null)) {
            inAppHelper.mHelper.dispose();
            inAppHelper.mHelper = null;
        }
        super.onDestroy();
    }

    /**
     * Runs from the InAppHelper callback; detaching the banner from main_layout before destroying
     * it takes it off the screen.
     */
    private void removeAds() {
        if (adView != null) {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.main_layout);
            layout.removeView(adView);
            adView.removeAllViews();
            adView.destroy();
        }
    }

    public interface PromoDialogListener {
        public void onYesButtonClicked();
    }

    @Override
    public void onBackPressed() {
        // Back closes this activity directly through finish.
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }
}
