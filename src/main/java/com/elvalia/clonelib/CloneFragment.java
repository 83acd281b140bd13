/*
 * Shows the blended "clone" photo and the actions that follow it. The fragment reads the source
 * paths, rotation, scale, paint data and disable flags from its arguments. NewBlendTask then
 * merges the images into a new JPEG through PaintActivity.blendImages and displays the decoded
 * result. Buttons lead to retaking (camera preview), sharing (SaveImageActivity), editing (a
 * trimmed bundle handed to the host through OnEditButtonTappedListener) or filtering
 * (EffectActivity), whose result replaces the shown bitmap. In the free package, banner and
 * interstitial ads are built in onActivityCreated, and the interstitial is shown after returning
 * from sharing. The host must implement the listener and, for blending, be a PaintActivity.
 */
package com.elvalia.clonelib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.elvalia.common_libs.MyAsyncTask;
import com.elvalia.imagesavelib.ImageUtility;
import com.elvalia.imagesavelib.SaveImageActivity;
import com.elvalia.lyrebirdlibrary.EffectActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CloneFragment extends MyFragment {

    public interface OnEditButtonTappedListener {
        void onEditTapped(Bundle b);
    }

    /**
     * Set in onAttach from the host activity; receives the bundle built by the edit button.
     */
    OnEditButtonTappedListener mCallback;

    Context context;
    String TAG = CloneFragment.class.getSimpleName();
    String path = Environment.getExternalStorageDirectory() + File.separator;
    /**
     * Holds fileList.size()/2 + 1 image paths followed by fileList.size()/2 mask paths, e.g. 5
     * entries = 3 images + 2 masks, as NewBlendTask splits them.
     */
    ArrayList<String> fileList;
    ArrayList<String> originalFileList;
    String originalClonePath;
    ImageView imageViewBlendResult;
    /**
     * Rotation passed unchanged to blendImages.
     */
    int angle = 0;
    /**
     * Starts empty and is replaced by the blend result or a filter result; the share button sends
     * whatever it holds.
     */
    String resPath = "";
    /**
     * Used both as BitmapFactory inSampleSize when decoding and as the "insample_size" extra for
     * EffectActivity, so the filter works at the same downsampling.
     */
    int imageScale = 1;
    /**
     * Target file for EffectActivity output; regenerated on first creation and on every share so
     * each filter run can get a fresh name.
     */
    String outputPath;
    Bitmap imageBitmap;
    PaintData paintData;
    private InterstitialAd interstitial;
    private AdView adView;
    RelativeLayout cloneMainLayout;
    /**
     * Not read here; only carried through to the edit bundle.
     */
    ArrayList<Boolean> disableList;

    /**
     * Request codes that let onActivityResult tell the filter result from the return from sharing.
     */
    int FILTER_ID = 1888;
    private final int SHARE_ID = 1777;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Cached for dialogs, intents, ads and the blend task; only valid while attached.
        context = getActivity();

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (CloneFragment.OnEditButtonTappedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnEditButtonTappedListener");
        }

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_clone, container, false);
        imageViewBlendResult = (ImageView) view.findViewById(R.id.imageView_blend_result);

        Bundle b = getArguments();

        // Only a fresh creation starts a blend; after recreation these fields are not reloaded
        // from the arguments.
        if (savedInstanceState == null) {

            if (b != null) {
                fileList = (ArrayList<String>) b.getSerializable("file_list");
                angle = b.getInt("rotate_angle");
                imageScale = b.getInt("scale");
                paintData = (PaintData) b.getSerializable("paint_data");
                originalFileList = (ArrayList<String>) b.getSerializable("original_file_list");
                disableList = (ArrayList<Boolean>) b.getSerializable("disable_list");

                // Must follow the field reads above because doInBackground uses fileList, angle
                // and imageScale; the task runs asynchronously while the view is returned.
                NewBlendTask blendTask = new NewBlendTask();
                blendTask.execute();

                // The timestamp has one-second resolution, so names created within the same second
                // coincide.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                String date = simpleDateFormat.format(new Date());
                outputPath = ImageUtility.getPrefferredDirectoryPath(context, true, false, true) + "/IMG_" + date + "_f.jpg";
            }
        }

        // Free package only: reveal the upgrade button and its placeholder, then ask the parent to
        // re-measure for the newly visible views.
        if (Utility.isPackageFree(context)) {
            View go_pro_button = view.findViewById(R.id.button_clone_pro);
            View pro_placer = view.findViewById(R.id.pro_placer);

            go_pro_button.setVisibility(View.VISIBLE);
            pro_placer.setVisibility(View.VISIBLE);

            ViewGroup parent = (ViewGroup) pro_placer.getParent();
            if (parent != null) parent.requestLayout();
        }

        return view;
    }

    public void onStart() {
        super.onStart();
    }

    /**
     * adView and cloneMainLayout are only set in onActivityCreated for the free package; when
     * they are null, only the pro views are hidden.
     */
    public void removeAds() {

        Log.e(TAG, "removeAds");

        if (adView != null) {
            cloneMainLayout.removeView(adView);
            adView.removeAllViews();
            adView.destroy();
        }

        // getView() is used directly, so this must run while the fragment's view exists.
        View go_pro_button = getView().findViewById(R.id.button_clone_pro);
        View pro_placer = getView().findViewById(R.id.pro_placer);

        go_pro_button.setVisibility(View.GONE);
        pro_placer.setVisibility(View.GONE);

    }

    public void onDestroyView() {
        super.onDestroyView();
        // Frees the displayed bitmap's pixels with the view that showed it.
        if (imageBitmap != null)
            imageBitmap.recycle();

        if (adView != null) {
            adView.removeAllViews();
            adView.destroy();
        }
    }

    /**
     * On "Yes", source photos are deleted only when the "keep_photos" preference is false (default
     * true). The user then goes to the camera (retake) or the aligned images are deleted (back),
     * and the activity finishes either way. "Cancel" and "No" just close the dialog.
     */
    void backButtonAlertDialog(final boolean retake) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("All taken pictures will be deleted. Would you like to continue?")
                .setCancelable(true)
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("keep_photos", true)) {
                                    new Utility.DeleteImages().execute(originalFileList);
                                }

                                if (retake) {
                                    Intent intent = new Intent(context, CameraPreviewActivity.class);
                                    startActivity(intent);
                                } else {
                                    deleteAlignList();
                                }

                                // Finishing after startActivity leaves the camera preview in place
                                // of this screen.
                                getActivity().finish();
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                .setNeutralButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void myClickHandler(View v) {

        // Dispatches by view id; ids not listed here are ignored.
        if (v.getId() == R.id.button_retake) {
            backButtonAlertDialog(true);
        } else if (v.getId() == R.id.button_share) {
            //share
            Intent in = new Intent(context, SaveImageActivity.class);
            // The intent is only started when a result path exists; it may still be the initial
            // empty string before blending finishes.
            if (resPath != null) {
                in.putExtra("imagePath", resPath);
                in.putExtra("urlFacebookLike", getString(R.string.facebook_like_url));
                in.putExtra("proVersionUrl", "com.elvalia.clone");

                boolean isPro = true;

                if (Utility.isPackageFree(context)) {
                    isPro = false;
                }

                String folderPath = ImageUtility.getPrefferredDirectoryPath(context, false, false, true);
                in.putExtra("folder", folderPath);

                String twitterHashTag = "#cloneyourself ";
                in.putExtra("twitter_message", twitterHashTag);

                // Both ad flags are the inverse of the pro flag.
                in.putExtra("should_show_ads", !isPro);
                in.putExtra("show_inter_ad", !isPro);

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                String date = simpleDateFormat.format(new Date());

                // Refreshed so that a later filter run writes to a new timestamped name.
                outputPath = ImageUtility.getPrefferredDirectoryPath(context, true, false, true) + "/IMG_" + date + "_f.jpg";
                startActivityForResult(in, SHARE_ID);
            }
        } else if (v.getId() == R.id.button_edit) {

            if (fileList != null) {

                // Drops the mask paths from the end so that earlier indices stay valid: 5 entries
                // become the 3 images, 3 entries become 2. fileList itself is modified, not a
                // copy.
                if (fileList.size() == 5) {
                    fileList.remove(4);
                    fileList.remove(3);
                } else if (fileList.size() == 3) {
                    fileList.remove(2);
                }

                Bundle b = new Bundle();
                b.putSerializable("file_list", fileList);
                b.putSerializable("original_file_list", originalFileList);
                b.putSerializable("paint_data", paintData);
                b.putSerializable("disable_list", disableList);

                mCallback.onEditTapped(b);
            }

        } else if (v.getId() == R.id.button_add_filter) {

            Intent in = new Intent(context, EffectActivity.class);
            // The filter always starts from the unfiltered blend (originalClonePath), so repeated
            // filters do not stack.
            in.putExtra("image_path", originalClonePath);
            in.putExtra("output_path", outputPath);

            in.putExtra("insample_size", imageScale);

            boolean isPro = true;

            if (Utility.isPackageFree(context)) {
                isPro = false;
            }

            in.putExtra("is_pro", isPro);

            startActivityForResult(in, FILTER_ID);
        }
    }

    /**
     * Collects the aligned images at indexes 1 to 3 and deletes them asynchronously.
     */
    void deleteAlignList() {
        ArrayList<String> deleteList = new ArrayList<String>();
        String path1 = Utility.getAlignPath(context, 1);
        String path2 = Utility.getAlignPath(context, 2);
        String path3 = Utility.getAlignPath(context, 3);
        deleteList.add(path1);
        deleteList.add(path2);
        deleteList.add(path3);


        new Utility.DeleteImages().execute(deleteList);
    }

    @Override
    public void onBackPressed() {
        backButtonAlertDialog(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Checked before the result code, so the interstitial also appears when sharing is
        // cancelled.
        if (requestCode == SHARE_ID && Utility.isPackageFree(getActivity())) {

            ImageUtility.displayInterStitialWithSplashScreen(interstitial, getActivity(), ImageUtility.SPLASH_TIME_OUT_DEFAULT, "Clone_Main");
        }

        // Only successful results are handled, and only then is the superclass called.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == FILTER_ID) {
                Bundle bundle = data.getExtras();
                resPath = bundle.getString("result_path");

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = imageScale;

                // Recycles the old bitmap before replacing it, since the view is about to show a
                // new one.
                if (imageBitmap != null && !imageBitmap.isRecycled()) {
                    imageBitmap.recycle();
                }

                imageBitmap = BitmapFactory.decodeFile(resPath, options);
                imageViewBlendResult.setImageBitmap(imageBitmap);
            }

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Connects on construction; once connected it scans the one file, and it disconnects when the
     * scan completes, so each instance serves a single file.
     */
    final class MyMediaScannerConnectionClient implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection mConn;
        private String mFilename;
        private String mMimetype;

        public MyMediaScannerConnectionClient(Context ctx, File file, String mimetype) {
            mFilename = file.getAbsolutePath();
            mConn = new MediaScannerConnection(ctx, this);
            mConn.connect();
        }

        public void onMediaScannerConnected() {
            mConn.scanFile(mFilename, mMimetype);
        }

        public void onScanCompleted(String path, Uri uri) {

            mConn.disconnect();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();

        // Ads exist only in the free package; otherwise adView and interstitial stay null.
        if (Utility.isPackageFree(activity)) {

            adView = new AdView(activity);
            adView.setAdUnitId(getString(R.string.admob_id));
            adView.setAdSize(AdSize.BANNER);
            cloneMainLayout = (RelativeLayout) getView().findViewById(R.id.clone_main);
            // The banner is wrapped to its own size and pinned to the top centre of the main
            // layout.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            cloneMainLayout.addView(adView, params);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            // Reuses the banner's request; the interstitial is shown later from onActivityResult.
            interstitial = new InterstitialAd(context);
            interstitial.setAdUnitId(getString(R.string.interstital_ad_id));
            interstitial.loadAd(adRequest);
        }
    }

    /**
     * onPreExecute shows a non-cancelable progress dialog, doInBackground blends into
     * originalClonePath, and onPostExecute dismisses the dialog and shows the result.
     */
    private class NewBlendTask extends MyAsyncTask<Void, Void, Void> {
        private ProgressDialog pdia;

        String res = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdia = new ProgressDialog(context);
            pdia.setCancelable(false);
            pdia.setMessage("Processing the images...");
            pdia.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // For 5 files: maskSize = 2 and pathSize = 4, i.e. 3 source images plus one output
            // slot; for 3 files: 2 images plus output, and 1 mask.
            int pathSize = fileList.size() / 2 + 2;
            int maskSize = fileList.size() / 2;

            String[] pathArray = new String[pathSize];
            String[] maskPathArray = new String[maskSize];

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String date = simpleDateFormat.format(new Date());

            originalClonePath = ImageUtility.getPrefferredDirectoryPath(context, false, false, true) + "/IMG_" + date + ".jpg";

            // Creates the target directory before anything writes the output file.
            File desPathFile = new File(originalClonePath);
            desPathFile.getParentFile().mkdirs();

            // With fewer than three files there is nothing to blend, so the first file is shown and
            // filtered as is.
            if (fileList.size() < 3) {
                res = fileList.get(0);
                originalClonePath = res;
            } else {

                for (int i = 0; i < pathSize - 1; ++i) {
                    pathArray[i] = fileList.get(i);
                }
                // The last slot carries the output path to blendImages.
                pathArray[pathSize - 1] = originalClonePath;

                for (int i = 0; i < maskSize; ++i) {
                    // Masks start right after the images: for 5 files, indexes 3 and 4.
                    maskPathArray[i] = fileList.get(maskSize + 1 + i);
                }

                if (imageScale < 1) {
                    imageScale = 1;
                }

                // Wait until the activity has finished aligning the images or provided H
                while (!(((PaintActivity) getActivity()).isAlignFinished) && ((PaintActivity) getActivity()).H == null) {

                }

                // The returned string is taken as the result file path; null leaves the display
                // unchanged.
                res = PaintActivity.blendImages(pathArray, maskPathArray, angle, imageScale, ((PaintActivity) getActivity()).H);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != pdia) {
                        // Any exception from dismissing is ignored so that the result can still be
                        // shown.
                        try {
                            pdia.dismiss();
                        } catch (Exception exp) {

                        }
                    }

                    if (res != null) {

                        resPath = res;
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = imageScale;
                        // Decodes downsampled by imageScale, e.g. 2 gives half width and half
                        // height.
                        imageBitmap = BitmapFactory.decodeFile(resPath, options);
                        imageViewBlendResult.setImageBitmap(imageBitmap);

                        // Registers the new file with the media scanner so that it enters the
                        // media store.
                        new MyMediaScannerConnectionClient(getActivity().getApplicationContext(),
                                new File(res), null);
                    }
                }
            });

            super.onPreExecute();
        }
    }

}
