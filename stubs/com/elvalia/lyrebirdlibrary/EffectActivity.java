// Small replacement for the maker's filter screen: decodes "image_path" at "insample_size", applies
// one sepia colour effect, writes "output_path" and returns it as "result_path".
package com.elvalia.lyrebirdlibrary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;

public class EffectActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String outputPath = intent.getStringExtra("output_path");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = intent.getIntExtra("insample_size", 1);
        Bitmap source = BitmapFactory.decodeFile(intent.getStringExtra("image_path"), options);
        if (source == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Bitmap filtered = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix sepia = new ColorMatrix();
        sepia.setSaturation(0);
        ColorMatrix tint = new ColorMatrix();
        tint.setScale(1f, 0.9f, 0.7f, 1f);
        sepia.postConcat(tint);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(sepia));
        new Canvas(filtered).drawBitmap(source, 0, 0, paint);
        try (FileOutputStream out = new FileOutputStream(outputPath)) {
            filtered.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("result_path", outputPath));
        finish();
    }
}
