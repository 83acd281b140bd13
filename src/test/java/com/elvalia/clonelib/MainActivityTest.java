/*
 * Checks the main screen end to end under Robolectric: first-run banner and change log, the
 * rate-me dialog's two outcomes, the store URI scheme chosen by installer, the social link, the
 * settings default, the tutorial player, and premium ownership removing the banner. Each test
 * launches a fresh activity and inspects the dialogs and intents it produced. Static state
 * outlives a test, so the @After method resets the billing owned list and Utility.purchased.
 */
package com.elvalia.clonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.android.vending.billing.IabHelper;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void resetPurchase() {
        // Called with no SKUs and followed by clearing purchased, so premium set by one test does
        // not reach the next.
        IabHelper.setOwnedForTest();
        Utility.purchased = false;
    }

    /**
     * The banner counts as present when any direct child of main_layout is an AdView.
     */
    private static boolean hasBanner(MainActivity activity) {
        ViewGroup layout = activity.findViewById(R.id.main_layout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof AdView) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startShowsBannerAndChangeLogOnFirstRunOnly() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(hasBanner(first.get()));
        // On the first launch the change log dialog is showing and guideCount has reached 1.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(first.get()).getInt("guideCount", 0));
        // Destroying the activity and resetting the dialog shadows lets the second launch's check
        // see only its own dialogs.
        first.destroy();
        ShadowAlertDialog.reset();

        // The second launch shares the stored version, so firstRun is false and no change log
        // appears.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rateMeYesOpensStorePageAndNoOnlyDismisses() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.btn_rate_me).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No dismisses the dialog without starting anything.
        dialog.findViewById(R.id.btn_rate_me_no).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.btn_rate_me).performClick();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_rate_me_yes).performClick();
        assertFalse(dialog.isShowing());
        // The package in the URI is this module's own, the free package, not PRO_PACKAGE.
        assertEquals("market://details?id=com.elvalia.clonelib",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void amazonBuildSkipsTheChangeLogAndRatesInTheAmazonStore() {
        // Setting this installer makes Utility.getAmazonMarket true for this package.
        RuntimeEnvironment.getApplication().getPackageManager()
                .setInstallerPackageName("com.elvalia.clonelib", "com.amazon.venezia");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // With this installer there is no change log dialog at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        activity.findViewById(R.id.btn_rate_me).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_rate_me_yes).performClick();
        assertEquals("amzn://apps/android?p=com.elvalia.clonelib", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void facebookButtonOpensThePage() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.btn_facebook).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The URL comes from the string resource and is passed through unchanged.
        assertEquals(activity.getString(R.string.facebook_like_url), intent.getDataString());
    }

    @Test
    public void settingsOpenWithKeepPhotosOnByDefault() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.button_preference).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Builds the settings screen from the intent the button started; keep_photos comes out
        // checked by default.
        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class, intent).setup().get();
        assertTrue(((CheckBoxPreference) prefs.findPreference("keep_photos")).isChecked());
    }

    @Test
    public void videoButtonPlaysTheTutorialClip() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.button_video).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Builds the player from the intent the video button started.
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        ShadowVideoView video = shadowOf(player.videoView);
        // START means start() was called on the view.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertTrue(video.getVideoURIString().endsWith("/" + R.raw.tutorial));
        // The raw resource has to exist for the URI to resolve.
        assertNotNull(player.getResources().openRawResource(R.raw.tutorial));
    }

    @Test
    public void ownedPremiumItemRemovesTheBannerAndIsStored() {
        // With premium marked owned before launch, the setup callbacks run during launch remove
        // the banner and store the flag.
        IabHelper.setOwnedForTest(InAppHelper.SKU_PREMIUM);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertFalse(hasBanner(activity));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("is_premium", false));
    }
}
