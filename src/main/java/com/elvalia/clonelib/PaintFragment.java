/*
 * Decodes the shots, downsampled by scale, and lets the user pick one and paint or erase on it.
 * Strokes go into paintData, one layer per shot after the first: shot k uses layer k - 1. DrawView
 * maps touches through the inverse of its fit matrix, so strokes are stored in shot pixels and
 * stay aligned with the bitmap at any view size. blend renders each layer as a white-on-black mask
 * the size of its shot, marks empty layers in disableList, and hands the paths, masks, strokes,
 * angle and scale to the host's callback.
 */
package com.elvalia.clonelib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Painting screen: shot 1 is the base, and what the user paints on shot k (2 to 4) is what the
 * clone takes from shot k. The blend button saves one mask per layer and hands the clone screen
 * its bundle.
 */
public class PaintFragment extends MyFragment {

    public interface OnBlendButtonTappedListener {
        void onButtonTapped(Bundle bundle);
    }

    static final int MODE_BRUSH = 0;
    static final int MODE_ERASER = 1;
    static final float PAINT_WIDTH = 24f;
    static final int[] IMAGE_BUTTON_IDS = {R.id.imageButton1, R.id.imageButton2, R.id.imageButton3, R.id.imageButton4};

    /**
     * Set by casting the host in onAttach, so a host that does not implement the interface fails
     * there.
     */
    OnBlendButtonTappedListener mCallback;
    ArrayList<Bitmap> btmList;
    ArrayList<String> fileList;
    ArrayList<String> originalFileList;
    /**
     * One flag per shot; true means the shot currently adds nothing to the clone.
     */
    ArrayList<Boolean> disableList;
    /**
     * Layer-indexed lists of strokes with matching mode and width lists: stroke i of a layer has
     * its mode and width at index i of that layer's lists. A list has to exist for every layer,
     * since drawing and touch handling index into them directly.
     */
    PaintData paintData;
    int angle;
    int scale;
    /**
     * 1-based: shot n is btmList index n - 1 and paints layer n - 2.
     */
    int currentShot = 1;
    int paintMode = MODE_BRUSH;
    DrawView drawView;
    View rootView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallback = (OnBlendButtonTappedListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this instance already holds its data, onCreate keeps it instead of reloading from
        // the arguments.
        if (paintData != null) {
            return;
        }
        Bundle b = getArguments();
        originalFileList = (ArrayList<String>) b.getSerializable("original_file_list");
        // Made again from the clone screen's bundle, it takes the shots, strokes and flags from it.
        fileList = b.containsKey("file_list") ? (ArrayList<String>) b.getSerializable("file_list") : originalFileList;
        paintData = b.containsKey("paint_data") ? (PaintData) b.getSerializable("paint_data") : new PaintData();
        disableList = (ArrayList<Boolean>) b.getSerializable("disable_list");
        if (disableList == null) {
            disableList = new ArrayList<Boolean>();
            for (int i = 0; i < fileList.size(); i++) {
                // The base shot always counts, and the others start dimmed until painted: three
                // shots give [false, true, true].
                disableList.add(i > 0);
            }
        }
        angle = b.getInt("rotate_angle");
        // A missing int reads as 0, so the divisor is kept at 1 or more.
        scale = Math.max(1, b.getInt("scale"));

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With scale 4, a 3264x2448 JPEG decodes to 816x612, the size the masks and stroke
        // coordinates then use.
        options.inSampleSize = scale;
        btmList = new ArrayList<Bitmap>();
        for (String path : fileList) {
            btmList.add(BitmapFactory.decodeFile(path, options));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_paint, container, false);
        drawView = new DrawView(getActivity());
        ((FrameLayout) rootView.findViewById(R.id.paint_canvas)).addView(drawView);
        // One thumbnail button per loaded shot, up to the four ids.
        for (int i = 0; i < btmList.size(); i++) {
            ((ImageButton) rootView.findViewById(IMAGE_BUTTON_IDS[i])).setImageBitmap(btmList.get(i));
        }
        updateButtons();
        return rootView;
    }

    /** Dims the buttons of the shots that add nothing to the clone. */
    void updateButtons() {
        for (int i = 0; i < btmList.size(); i++) {
            rootView.findViewById(IMAGE_BUTTON_IDS[i]).setAlpha(disableList.get(i) ? 0.5f : 1f);
        }
    }

    @Override
    public void myClickHandler(View theButton) {
        int viewId = theButton.getId();
        if (viewId == R.id.button_brush) {
            paintMode = MODE_BRUSH;
        } else if (viewId == R.id.button_eraser) {
            paintMode = MODE_ERASER;
        } else if (viewId == R.id.button_blend) {
            blend();
        } else {
            // Picking a shot only changes which bitmap and layer DrawView shows.
            for (int i = 0; i < btmList.size(); i++) {
                if (viewId == IMAGE_BUTTON_IDS[i]) {
                    currentShot = i + 1;
                    drawView.invalidate();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        getActivity().finish();
    }

    /** Draws the strokes of one layer: brush strokes in the colour, eraser strokes clearing. */
    void drawLayer(Canvas canvas, int layer, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(color);
        ArrayList<CustomPath> paths = paintData.pathList.get(layer);
        for (int i = 0; i < paths.size(); i++) {
            boolean erase = paintData.paintModeList.get(layer).get(i) == MODE_ERASER;
            // CLEAR sets the covered pixels to transparent; a null mode returns to normal drawing
            // for the next brush stroke.
            paint.setXfermode(erase ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
            // Width is in shot pixels, because the path coordinates are; on screen the fit matrix
            // scales it.
            paint.setStrokeWidth(paintData.paintWidthList.get(layer).get(i));
            canvas.drawPath(paths.get(i).toPath(), paint);
        }
    }

    void blend() {
        ArrayList<String> files = new ArrayList<String>(fileList);
        // Masks go in the same folder as the aligned shots, the parent of align_1's path; mkdirs
        // creates it when absent.
        File folder = new File(Utility.getAlignPath(getActivity(), 1)).getParentFile();
        folder.mkdirs();
        // Starts at 1 because shot 0 is the base and has no mask.
        for (int k = 1; k < btmList.size(); k++) {
            Bitmap shot = btmList.get(k);
            // Same size as the decoded shot, so the stored stroke coordinates land on the matching
            // mask pixels.
            Bitmap mask = Bitmap.createBitmap(shot.getWidth(), shot.getHeight(), Bitmap.Config.ARGB_8888);
            // Black marks where the base is kept and white, drawn by the strokes, where shot k is
            // taken.
            mask.eraseColor(Color.BLACK);
            drawLayer(new Canvas(mask), k - 1, Color.WHITE);
            File maskFile = new File(folder, "mask_" + k + ".png");
            try (FileOutputStream out = new FileOutputStream(maskFile)) {
                mask.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                // A failed write stops blending without calling the callback.
                return;
            }
            mask.recycle();
            files.add(maskFile.getPath());
            // Only a layer with no strokes at all disables its shot; one holding only eraser
            // strokes still counts as painted.
            disableList.set(k, paintData.pathList.get(k - 1).isEmpty());
        }
        updateButtons();

        Bundle bundle = new Bundle();
        bundle.putSerializable("file_list", files);
        bundle.putInt("rotate_angle", angle);
        bundle.putInt("scale", scale);
        // Sending the strokes along lets them be restored when painting is shown again.
        bundle.putSerializable("paint_data", paintData);
        bundle.putSerializable("original_file_list", originalFileList);
        bundle.putSerializable("disable_list", disableList);
        mCallback.onButtonTapped(bundle);
    }

    /** Shows the chosen shot fitted to the view, with its layer's strokes half transparent over it. */
    class DrawView extends View {
        /**
         * The stroke in progress: created on ACTION_DOWN and extended by every later event.
         */
        CustomPath stroke;

        DrawView(Context context) {
            super(context);
        }

        /** Maps the shot's pixels onto the view, fitted and centred. */
        Matrix fitMatrix() {
            Bitmap shot = btmList.get(currentShot - 1);
            Matrix matrix = new Matrix();
            // An 816x612 shot in a 1080x1080 view scales by about 1.3235 to 1080x810 and is moved
            // down (1080 - 810) / 2 = 135.
            matrix.setRectToRect(new RectF(0, 0, shot.getWidth(), shot.getHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
            return matrix;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Matrix matrix = fitMatrix();
            canvas.drawBitmap(btmList.get(currentShot - 1), matrix, null);
            if (currentShot > 1) {
                // Alpha 128 draws the strokes at half opacity. The offscreen layer also keeps
                // CLEAR strokes from erasing the shot bitmap beneath.
                int saveCount = canvas.saveLayerAlpha(null, 128);
                // Applied after saving, so strokes in shot coordinates land on the shown bitmap.
                canvas.concat(matrix);
                drawLayer(canvas, currentShot - 2, Color.RED);
                canvas.restoreToCount(saveCount);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Shot 1 has no layer; returning false ignores the whole gesture.
            if (currentShot == 1) {
                return false;
            }
            Matrix inverse = new Matrix();
            // Maps view to shot pixels: with the example above, a touch at (540, 540) becomes (540
            // / 1.3235, (540 - 135) / 1.3235) = (408, 306), the shot's centre.
            fitMatrix().invert(inverse);
            float[] point = {event.getX(), event.getY()};
            inverse.mapPoints(point);
            int layer = currentShot - 2;
            // A new stroke takes the current mode and the fixed width. Move and up events, and the
            // down point itself, are appended to it.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                stroke = new CustomPath();
                paintData.pathList.get(layer).add(stroke);
                paintData.paintModeList.get(layer).add(paintMode);
                paintData.paintWidthList.get(layer).add(PAINT_WIDTH);
                // Painting on a shot undims it at once.
                disableList.set(currentShot - 1, false);
                updateButtons();
            }
            stroke.addPoint(point[0], point[1]);
            invalidate();
            return true;
        }
    }
}
