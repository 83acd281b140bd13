/*
 * Runs a self-timed burst of shots. The shoot button starts a countdown that re-posts itself on
 * the handler once a second and ends in takePicture. onPictureTaken passes the JPEG bytes to
 * SaveTask, and SaveTask's UI-thread callback records the path, clears shooting, updates the done
 * button, and then either restarts the preview or hands over to painting. Camera and surface can
 * arrive in either order, so whichever of onResume or surfaceCreated finds the other already set
 * starts the preview. onPause cancels pending countdown steps before it releases the camera,
 * because a late step would call takePicture on a released camera.
 */
package com.elvalia.clonelib;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.elvalia.common_libs.MyAsyncTask;
import com.elvalia.imagesavelib.ImageUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Camera preview with a self-timer: each shoot counts down, takes a picture and saves it. After 2
 * shots done is enabled; at 4 shots, or on done, the shots go to PaintActivity.
 */
public class CameraPreviewActivity extends Activity implements SurfaceHolder.Callback, Camera.PictureCallback {
    static final int COUNT_DOWN_SECONDS = 3;
    static final int MIN_SHOTS = 2;
    static final int MAX_SHOTS = 4;

    Camera camera;
    SurfaceHolder surfaceHolder;
    CountDownView countDownView;
    View doneButton;
    OrientationEventListener orientationListener;
    /**
     * Created on the UI thread, so every countdown step runs there; onPause removes them all by
     * passing a null token.
     */
    final Handler handler = new Handler();
    /**
     * Paths in shot order. Only onPostExecute adds to it; the background save reads its size to
     * number the file.
     */
    final ArrayList<String> fileList = new ArrayList<String>();
    /** The device angle rounded to 0, 90, 180 or 270; -1 until the first reading. */
    int angle = -1;
    /**
     * A power of two, at least 1, recomputed on every resume from the camera's picture size and
     * the screen size.
     */
    int scale = 1;
    /**
     * Set while a countdown runs or its picture is still being saved, so a second shoot tap does
     * nothing; cleared when the save finishes or on pause.
     */
    boolean shooting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before setContentView, so the window is set up
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        ((SurfaceView) findViewById(R.id.camera_preview)).getHolder().addCallback(this);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        countDownView = new CountDownView(this, metrics.widthPixels, metrics.heightPixels);
        // Index 1: over the preview, under the buttons.
        ((FrameLayout) findViewById(R.id.camera_layout)).addView(countDownView, 1);
        doneButton = findViewById(R.id.button_done);

        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                // Rounds to the nearest quarter turn: 100 gives 145 / 90 = 1, so 90; 350 gives 395
                // / 90 = 4, so 360, which % 360 turns into 0.
                int rounded = (orientation + 45) / 90 * 90 % 360;
                // angle is negative only before the first reading, so that reading goes to
                // setDegreeInstant and every later one to setDegree.
                if (angle < 0) {
                    countDownView.setDegreeInstant(rounded);
                } else {
                    countDownView.setDegree(rounded);
                }
                angle = rounded;
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opened again on each resume because onPause releases it.
        camera = Camera.open();
        Camera.Size picture = camera.getParameters().getPictureSize();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenLong = Math.max(metrics.widthPixels, metrics.heightPixels);
        int screenShort = Math.min(metrics.widthPixels, metrics.heightPixels);
        // Doubles until both sides of the picture fit the screen: a 3264x2448 picture on a
        // 1920x1080 screen fails at 1 (3264 > 1920) and at 2 (1224 > 1080), and stops at 4
        // (816x612).
        scale = 1;
        while (Math.max(picture.width, picture.height) / scale > screenLong
                || Math.min(picture.width, picture.height) / scale > screenShort) {
            scale *= 2;
        }
        // surfaceHolder is set only between surfaceCreated and surfaceDestroyed; when it is still
        // null, surfaceCreated starts the preview later.
        if (surfaceHolder != null) {
            startPreview();
        }
        orientationListener.enable();
    }

    @Override
    protected void onPause() {
        orientationListener.disable();
        handler.removeCallbacksAndMessages(null);
        // Reset so that shoot works after resume; a save that is already running clears the flag
        // again when it ends.
        shooting = false;
        countDownView.setText("");
        camera.stopPreview();
        camera.release();
        camera = null;
        super.onPause();
    }

    void startPreview() {
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
    }

    public void myClickHandler(View theButton) {
        // Shoot is ignored while shooting. Done does nothing with fewer than MIN_SHOTS paths,
        // whatever the button's enabled state.
        if (theButton.getId() == R.id.button_shoot && !shooting) {
            shooting = true;
            countDown(COUNT_DOWN_SECONDS);
        } else if (theButton.getId() == R.id.button_done && fileList.size() >= MIN_SHOTS) {
            startPainting();
        }
    }

    /**
     * countDown(3) shows 3, then 2 after one second, then 1 after two, and after three seconds it
     * clears the text and takes the picture.
     */
    void countDown(final int seconds) {
        if (seconds == 0) {
            countDownView.setText("");
            // Taking a picture stops the preview, which is why onPostExecute starts it again.
            camera.takePicture(null, null, this);
            return;
        }
        countDownView.setText(String.valueOf(seconds));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                countDown(seconds - 1);
            }
        }, 1000);
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // The file write happens in SaveTask rather than in this callback, so it stays off the UI
        // thread.
        new SaveTask().execute(data);
    }

    void startPainting() {
        Intent intent = new Intent(this, PaintActivity.class);
        intent.putExtra("original_file_list", fileList);
        // angle is still -1 when no orientation has been read yet, so it is sent as 0.
        intent.putExtra("rotate_angle", Math.max(angle, 0));
        intent.putExtra("scale", scale);
        startActivity(intent);
        // Finishing means back from painting does not return to this screen.
        finish();
    }

    /** Writes one JPEG under a timestamped name, then counts the shot. */
    private class SaveTask extends MyAsyncTask<byte[], Void, String> {
        @Override
        protected String doInBackground(byte[]... data) {
            String date = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            File file = new File(ImageUtility.getPrefferredDirectoryPath(CameraPreviewActivity.this, false, false, true),
                    "SHOT_" + date + "_" + (fileList.size() + 1) + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data[0]);
            } catch (IOException e) {
                // A failed write returns null, so onPostExecute only clears shooting and the shot
                // is not counted.
                return null;
            }
            return file.getPath();
        }

        @Override
        protected void onPostExecute(String path) {
            shooting = false;
            if (path == null) {
                return;
            }
            fileList.add(path);
            doneButton.setEnabled(fileList.size() >= MIN_SHOTS);
            // Painting starts as soon as MAX_SHOTS are saved. Otherwise camera is null when the
            // activity paused while the save was running.
            if (fileList.size() == MAX_SHOTS) {
                startPainting();
            } else if (camera != null) {
                camera.startPreview();
            }
        }
    }
}
