// Small replacement for the maker's imagesavelib share screen: copies "imagePath" into "folder"
// and offers the copy to other apps by ACTION_SEND.
package com.elvalia.imagesavelib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class SaveImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File source = new File(getIntent().getStringExtra("imagePath"));
        File saved = new File(getIntent().getStringExtra("folder"), source.getName());
        try {
            if (!saved.getCanonicalFile().equals(source.getCanonicalFile())) {
                Files.copy(source.toPath(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(saved))
                .putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra("twitter_message"));
        startActivity(Intent.createChooser(send, null));
        setResult(RESULT_OK);
        finish();
    }
}
