/*
 * Shows a dialog to take a photo, pick an image from the gallery or, optionally, remove the
 * current one, and turns the chosen picture into a downscaled, upright JPEG in the app's cache.
 * pickImage stores the request code that routes the later results: the gallery uses that code,
 * while the camera permission request and the capture intent both use the code plus one. The
 * owning activity must forward its results to handleActivityResult and handlePermissionResult.
 * Conversion runs on a background thread, and the listener is called back on the UI thread with
 * the file uri.
 */
package app.resources.util.image;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.melronex.ordernow_taurus.R;

/**
 * Lets the user take a photo or pick one from the gallery, scales it so that its longest side is at
 * most maxDimension, saves it as a JPEG of the given quality in the cache and hands its file uri to
 * onImageSelected. The owner forwards its activity and permission results.
 * The request code passed to pickImage is used for the gallery, the next one for the camera.
 */
public class ImagePicker {
    private static final String TAG = ImagePicker.class.getName();

    public interface OnImageSelectedListener {
        void onImageSelected(ImageInfo info);
    }

    /**
     * Receives the dialog index of the removal entry, which is always 2 because it is the third
     * choice.
     */
    public interface OnRemoveListener {
        void onRemove(int choice);
    }

    public static class ImageInfo {
        public final Uri uri;

        ImageInfo(Uri uri) {
            this.uri = uri;
        }
    }

    /**
     * JPEG quality from 0 to 100, passed to Bitmap.compress.
     */
    public int quality = 90;
    /**
     * Limit in pixels for the longer side of the output; it drives both the decode sample size and
     * the final scale.
     */
    public int maxDimension = 1024;
    public OnImageSelectedListener onImageSelected;

    private final Activity activity;
    /**
     * Results are matched against this value and this value plus one, so each picker needs two
     * free consecutive request codes.
     */
    private int requestCode;
    /**
     * Target file for the camera app; it is kept across the activity round trip so the result can
     * find it, and deleted once it has been converted.
     */
    private File cameraFile;

    public ImagePicker(Activity activity) {
        this.activity = activity;
    }

    /**
     * Offers camera and gallery, and a removal choice when onRemove is not null.
     */
    public void pickImage(int requestCode, OnRemoveListener onRemove) {
        this.requestCode = requestCode;
        CharSequence[] choices = onRemove == null
                ? new CharSequence[]{activity.getString(R.string.dialog_takePhoto), activity.getString(R.string.dialog_pickPhoto)}
                : new CharSequence[]{activity.getString(R.string.dialog_takePhoto), activity.getString(R.string.dialog_pickPhoto), activity.getString(R.string.dialog_removePhoto)};
        // Camera and gallery always sit at indexes 0 and 1, so any other index can only be the
        // removal entry, which exists only when onRemove is not null.
        new AlertDialog.Builder(activity).setTitle(R.string.dialog_takeOrPickPhoto).setItems(choices, (dialog, which) -> {
            if (which == 0) {
                takePhoto();
            } else if (which == 1) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                activity.startActivityForResult(intent, requestCode);
            } else {
                onRemove.onRemove(which);
            }
        }).show();
    }

    private void takePhoto() {
        // Without permission the request uses requestCode + 1, and handlePermissionResult calls
        // takePhoto again once it is granted.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, requestCode + 1);
            return;
        }
        try {
            File dir = new File(activity.getCacheDir(), "photos");
            dir.mkdirs();
            cameraFile = File.createTempFile("photo", ".jpg", dir);
        } catch (IOException e) {
            showError(R.string.dialog_noTempPhotoFile);
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes through a FileProvider content uri whose authority is the package
        // name plus ".fileprovider"; the flags give it write access to that uri.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", cameraFile));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode + 1);
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        final Uri source;
        // A gallery result needs a uri in the intent data. A camera result ignores the data and
        // reads cameraFile, because the capture intent named the output location.
        if (requestCode == this.requestCode && data != null && data.getData() != null) {
            source = data.getData();
        } else if (requestCode == this.requestCode + 1 && cameraFile != null) {
            source = Uri.fromFile(cameraFile);
        } else {
            return;
        }
        // Decoding and compressing can be slow, so they run off the UI thread; the callback and
        // the error dialog are posted back because they touch views.
        new Thread(() -> {
            Uri result = convert(source);
            activity.runOnUiThread(() -> {
                if (result == null) {
                    showError(R.string.dialog_photoConvertError);
                } else if (onImageSelected != null) {
                    onImageSelected.onImageSelected(new ImageInfo(result));
                }
            });
        }).start();
    }

    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != this.requestCode + 1) {
            return;
        }
        // An empty grantResults array is treated as a denial.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePhoto();
        } else {
            showError(R.string.error_noCameraPermission);
        }
    }

    /**
     * Decodes the image upright, scales it down to maxDimension and writes it to the cache; null on
     * failure.
     */
    private Uri convert(Uri source) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions. The stream is opened again for the real
            // decode because the first pass has consumed it.
            options.inJustDecodeBounds = true;
            try (InputStream in = activity.getContentResolver().openInputStream(source)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inSampleSize = 1;
            // Doubles the sample size while the next halving would still reach maxDimension. For a
            // 4000 px side and 1024: 4000/2 = 2000 gives a size of 2, then 4000/4 = 1000 stops the
            // loop, so the image is decoded at about 2000 px.
            while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= maxDimension) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            Bitmap bitmap;
            try (InputStream in = activity.getContentResolver().openInputStream(source)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null) {
                return null;
            }

            int orientation = ExifInterface.ORIENTATION_NORMAL;
            // File uris from the camera read EXIF through their path. Other uris need the
            // InputStream constructor, which exists only from API 24, so on older versions they
            // stay at ORIENTATION_NORMAL.
            if ("file".equals(source.getScheme())) {
                orientation = new ExifInterface(source.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, orientation);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try (InputStream in = activity.getContentResolver().openInputStream(source)) {
                    orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, orientation);
                }
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0);
            // Caps the longer side and never enlarges: 2000 px with 1024 gives 0.512, while an 800
            // px image gives 1.
            float scale = Math.min(1f, (float) maxDimension / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            matrix.postScale(scale, scale);
            Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            // The name is fixed, so each conversion overwrites the previous result file.
            File file = new File(activity.getCacheDir(), "picked_image.jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                result.compress(Bitmap.CompressFormat.JPEG, quality, out);
            }
            // Only the temporary camera photo is deleted; gallery sources are never touched.
            if (cameraFile != null && source.getPath() != null && source.getPath().equals(cameraFile.getPath())) {
                cameraFile.delete();
            }
            return Uri.fromFile(file);
        } catch (IOException | SecurityException | OutOfMemoryError e) {
            Log.e(TAG, "Image not converted", e);
            return null;
        }
    }

    private void showError(int message) {
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(R.string.label_ok, null).show();
    }
}
