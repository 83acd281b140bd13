/*
 * Drives the camera screen under Robolectric. The main looper's clock is advanced through the
 * countdown and AsyncTask work runs on the calling thread, so each shoot finishes before the test
 * goes on. The tests check the view stacking, the done gating at MIN_SHOTS, and the extras handed
 * to painting.
 */
package com.elvalia.clonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewActivityTest {

    @Before
    public void runTasksInline() {
        // Runs AsyncTask background work directly on the calling thread, so the JPEG is written
        // without a worker thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void shoot(CameraPreviewActivity activity) {
        activity.findViewById(R.id.button_shoot).performClick();
        // The first countdown step runs inside the click, so COUNT_DOWN_SECONDS shows before any
        // time passes.
        assertEquals(String.valueOf(CameraPreviewActivity.COUNT_DOWN_SECONDS), activity.countDownView.drawText);
        // Three seconds of idling run the steps for 2, 1 and 0, and the picture and its save
        // follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(CameraPreviewActivity.COUNT_DOWN_SECONDS));
    }

    @Test
    public void startsWithTheCountDownOverThePreview() {
        CameraPreviewActivity activity = Robolectric.setupActivity(CameraPreviewActivity.class);
        ViewGroup layout = activity.findViewById(R.id.camera_layout);
        assertTrue(layout.getChildAt(0) instanceof SurfaceView);
        // addView at index 1 puts the countdown just above the preview surface.
        assertTrue(layout.getChildAt(1) instanceof CountDownView);
    }

    @Test
    public void doneNeedsTwoShotsThenStartsPaintingWithTheShots() {
        CameraPreviewActivity activity = Robolectric.setupActivity(CameraPreviewActivity.class);
        // 100 rounds to 90, the rotate_angle asserted below.
        activity.orientationListener.onOrientationChanged(100);
        shoot(activity);
        assertFalse(activity.findViewById(R.id.button_done).isEnabled());
        activity.findViewById(R.id.button_done).performClick();
        // With one shot, done starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        shoot(activity);
        assertTrue(activity.findViewById(R.id.button_done).isEnabled());
        activity.findViewById(R.id.button_done).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaintActivity.class.getName(), intent.getComponent().getClassName());
        ArrayList<String> shots = (ArrayList<String>) intent.getSerializableExtra("original_file_list");
        assertEquals(2, shots.size());
        assertTrue(new File(shots.get(0)).exists() && new File(shots.get(1)).exists());
        assertEquals(90, intent.getIntExtra("rotate_angle", -1));
        // Follows from the emulated camera's picture size and display through onResume's doubling
        // loop.
        assertEquals(4, intent.getIntExtra("scale", 0));
        // Starting painting also finishes the camera screen.
        assertTrue(activity.isFinishing());
    }
}
