/*
 * Drives PaintActivity end to end under Robolectric. Setup writes two JPEG shots to a temporary
 * folder and starts the activity with their paths. Each test then clicks, touches and drains the
 * main looper before it checks files, bitmaps, intents and dialogs. Both lookup helpers read the
 * fragment tagged "MY_FRAGMENT", so their casts hold only in order: PaintFragment before a blend
 * or after an edit, CloneFragment after a blend.
 */
package com.elvalia.clonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.elvalia.lyrebirdlibrary.EffectActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PaintActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Shot paths in order, with index 1 holding the figure; the whole list is sent as
     * "original_file_list".
     */
    ArrayList<String> shots = new ArrayList<String>();
    ActivityController<PaintActivity> controller;
    PaintActivity activity;

    /** Two textured shots of one scene; the second holds a magenta figure at (200..260, 100..160). */
    @Before
    public void startPainting() throws IOException {
        // Runs each AsyncTask body on the calling thread, so work started by a click or a looper
        // idle is finished before the next assert; this must come before the activity is built.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Bitmap second = NativeCloneTest.pattern(0, 0);
        // The full-size figure is at x 200..260, y 100..160; at the half-size decode it sits at
        // 100..130, 50..80, which the stroke at y 65 crosses.
        new Canvas(second).drawRect(200, 100, 260, 160, NativeCloneTest.paintOf(Color.MAGENTA));
        Bitmap[] bitmaps = {NativeCloneTest.pattern(0, 0), second};
        for (int i = 0; i < 2; i++) {
            File file = new File(folder.getRoot(), "shot" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // JPEG at quality 95 is lossy, which is why the colour checks below use ranges
                // instead of exact values.
                bitmaps[i].compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            shots.add(file.getPath());
        }
        Intent intent = new Intent().putExtra("original_file_list", shots).putExtra("rotate_angle", 0).putExtra("scale", 2);
        controller = Robolectric.buildActivity(PaintActivity.class, intent).setup();
        activity = controller.get();
    }

    PaintFragment paintFragment() {
        return (PaintFragment) activity.getSupportFragmentManager().findFragmentByTag("MY_FRAGMENT");
    }

    CloneFragment blend() {
        activity.findViewById(R.id.button_blend).performClick();
        // Runs the queued main-looper work, so a fragment change queued by the click is in place
        // before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return (CloneFragment) activity.getSupportFragmentManager().findFragmentByTag("MY_FRAGMENT");
    }

    void touch(View view, int action, float[] point) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, point[0], point[1], 0));
    }

    @Test
    public void paintBlendFilterShareAndEdit() {
        activity.findViewById(R.id.imageButton2).performClick();
        PaintFragment.DrawView drawView = paintFragment().drawView;
        // A stroke over the figure, in the preview's pixels (the shots are decoded at half size).
        float[] stroke = {105, 65, 125, 65};
        // mapPoints rewrites the array in place, pair by pair, turning preview pixels (105,65) and
        // (125,65) into view coordinates.
        drawView.fitMatrix().mapPoints(stroke);
        touch(drawView, MotionEvent.ACTION_DOWN, new float[]{stroke[0], stroke[1]});
        touch(drawView, MotionEvent.ACTION_MOVE, new float[]{stroke[2], stroke[3]});

        CloneFragment clone = blend();
        assertEquals(3, clone.fileList.size());
        Bitmap mask = BitmapFactory.decodeFile(clone.fileList.get(2));
        // (115,65) is the stroke's midpoint, (105+125)/2 and 65, so it is painted white; (20,20)
        // lies far from the stroke and stays black.
        assertEquals(Color.WHITE, mask.getPixel(115, 65));
        assertEquals(Color.BLACK, mask.getPixel(20, 20));
        assertEquals(false, clone.disableList.get(1));

        Bitmap result = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView_blend_result)).getDrawable()).getBitmap();
        int figure = result.getPixel(115, 65);
        // A range, not MAGENTA itself, because of the JPEG round trip; at half size (115,65) is
        // full-size (230,130), inside the figure's 200..260 by 100..160.
        assertTrue(Color.red(figure) > 200 && Color.green(figure) < 60 && Color.blue(figure) > 200);
        assertNotEquals(Color.MAGENTA, result.getPixel(40, 40));

        activity.findViewById(R.id.button_add_filter).performClick();
        Intent filter = shadowOf(activity).getNextStartedActivity();
        // Robolectric only records the started intent, so the test builds EffectActivity from it
        // and hands its result back through receiveResult, which reaches onActivityResult.
        Activity effect = Robolectric.buildActivity(EffectActivity.class, filter).setup().get();
        shadowOf(activity).receiveResult(filter, Activity.RESULT_OK, shadowOf(effect).getResultIntent());
        assertEquals(filter.getStringExtra("output_path"), clone.resPath);
        int filtered = ((BitmapDrawable) clone.imageViewBlendResult.getDrawable()).getBitmap().getPixel(57, 32);
        // The filter greys each pixel and then keeps 0.7 of it in blue, so a low blue shows that
        // the filtered picture is on screen.
        assertTrue(Color.blue(filtered) < 100);

        activity.findViewById(R.id.button_share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(clone.resPath, share.getStringExtra("imagePath"));
        shadowOf(activity).receiveResult(share, Activity.RESULT_OK, null);
        // Advances the paused main looper by two seconds, running every delayed post that falls
        // due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        activity.findViewById(R.id.button_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(activity.paintFragment, paintFragment());
        assertTrue(paintFragment().isVisible());
        assertEquals(1, paintFragment().paintData.pathList.get(0).size());
    }

    @Test
    public void proGateThenBackWithKeepPhotosOffDeletesTheShots() {
        // No test here calls IabHelper.setOwnedForTest, so nothing is owned and the pro button
        // opens the store page.
        activity.findViewById(R.id.imageButton3).performClick();
        assertEquals("market://details?id=com.elvalia.clone", shadowOf(activity).getNextStartedActivity().getDataString());

        CloneFragment clone = blend();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_clone_pro).getVisibility());
        // commit writes at once, unlike apply, so the value is stored before the back press below.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("keep_photos", false).commit();
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(shots.get(0)).exists() || new File(shots.get(1)).exists());
        assertFalse(new File(Utility.getAlignPath(activity, 1)).exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreatedPaintScreenStillGatesAndBlends() {
        // recreate destroys the instance and builds a new one from saved state, so the field must
        // be pointed at the new one.
        activity = controller.recreate().get();
        activity.findViewById(R.id.imageButton3).performClick();
        assertEquals("market://details?id=com.elvalia.clone", shadowOf(activity).getNextStartedActivity().getDataString());
        // The blend waits for the alignment that the first instance ran.
        assertNotNull(activity.H);
        assertTrue(new File(blend().resPath).exists());
    }
}
