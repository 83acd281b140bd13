/*
 * Calls PaintActivity's static alignImages and blendImages on images made in a temporary folder.
 * The inputs are a block pattern with a shifted copy for alignment, solid colours with a rectangle
 * mask for blending, and a missing file for failure. The path array lists the base shot, the other
 * shot and then the output path.
 */
package com.elvalia.clonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class NativeCloneTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Random coloured blocks, moved by (dx, dy). */
    static Bitmap pattern(int dx, int dy) {
        // The fixed seed draws the same blocks on every call, so pattern(12, 8) is pattern(0, 0)
        // moved 12 right and 8 down, apart from clipping at the edges.
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.GRAY);
        Random random = new Random(7);
        Paint paint = new Paint();
        for (int i = 0; i < 150; i++) {
            paint.setColor(Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
            // x falls in dx to dx + 299 and y in dy to dy + 219; each block is 4 to 23 pixels on a
            // side.
            int x = random.nextInt(300) + dx, y = random.nextInt(220) + dy;
            canvas.drawRect(x, y, x + 4 + random.nextInt(20), y + 4 + random.nextInt(20), paint);
        }
        return bitmap;
    }

    static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    String save(Bitmap bitmap, String name) throws IOException {
        File file = new File(folder.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Masks are saved as PNG so black and white stay exact; shots are JPEG at quality 95.
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file.getPath();
    }

    @Test
    public void alignmentWritesTheAlignedShotAndFindsTheShift() throws IOException {
        String aligned = new File(folder.getRoot(), "align_1.jpg").getPath();
        float[] h = PaintActivity.alignImages(new String[]{
                save(pattern(0, 0), "a.jpg"), save(pattern(12, 8), "b.jpg"), aligned}, 0, 1, 1);
        assertEquals(9, h.length);
        // Read as a row-major 3x3 matrix, h[2] and h[5] are the x and y translation: the (12, 8)
        // shift comes back as about (-12, -8), within one pixel.
        assertEquals(-12, h[2], 1);
        assertEquals(-8, h[5], 1);
        // A scale term near 1 shows the match is a shift, not a zoom.
        assertEquals(1, h[0], 0.02);
        assertEquals(320, BitmapFactory.decodeFile(aligned).getWidth());
    }

    @Test
    public void blendTakesThePaintedSquareFromTheSecondShotAndTurnsTheResult() throws IOException {
        Bitmap mask = solid(40, 30, Color.BLACK);
        // The mask is half the shot size on each side, with a white square from (10, 5) to (30,
        // 25).
        new Canvas(mask).drawRect(10, 5, 30, 25, paintOf(Color.WHITE));
        String output = new File(folder.getRoot(), "out.jpg").getPath();
        // An identity matrix leaves the second shot unwarped.
        float[] identity = {1, 0, 0, 0, 1, 0, 0, 0, 1};
        String result = PaintActivity.blendImages(new String[]{
                save(solid(80, 60, Color.BLUE), "a.jpg"), save(solid(80, 60, Color.GREEN), "b.jpg"), output},
                new String[]{save(mask, "mask.png")}, 90, 2, identity);
        assertEquals(output, result);
        Bitmap blended = BitmapFactory.decodeFile(output);
        // 60 wide and 80 high: the 80x60 blend comes back turned a quarter.
        assertEquals(60, blended.getWidth());
        assertEquals(80, blended.getHeight());
        // A pixel near the middle of the turned image falls in the painted square and takes the
        // second shot's green, while a corner keeps the base's blue.
        assertTrue(Color.green(blended.getPixel(30, 40)) > 200 && Color.blue(blended.getPixel(30, 40)) < 50);
        assertTrue(Color.blue(blended.getPixel(3, 3)) > 200 && Color.green(blended.getPixel(3, 3)) < 50);
    }

    @Test
    public void unreadableShotGivesNull() throws IOException {
        String missing = new File(folder.getRoot(), "missing.jpg").getPath();
        String shot = save(pattern(0, 0), "a.jpg");
        // Either call returns null when the second shot cannot be read.
        assertNull(PaintActivity.alignImages(new String[]{shot, missing, missing + "_out"}, 0, 1, 1));
        assertNull(PaintActivity.blendImages(new String[]{shot, missing, missing + "_out"},
                new String[]{shot}, 0, 1, new float[9]));
    }

    static Paint paintOf(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        return paint;
    }
}
