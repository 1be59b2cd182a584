/*
 * Scans a QR code with the back camera and finishes with RESULT_OK and the decoded text as the
 * intent data URI. onCreate starts the camera when permission is already granted and otherwise
 * asks for it, and the permission result restarts the flow under request code 2. startCamera
 * checks Google Play services, builds a barcode detector and a CameraSource, and starts the
 * preview. Once the preview is ready, the underlying Camera is read from a CameraSource field by
 * reflection so the torch button can be shown and toggled. Toggling the torch rebuilds the camera
 * source with the new flash mode.
 */
package net.melronex.ordernow.ui.scenes.menu;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.Tracker;

import java.io.IOException;
import java.lang.reflect.Field;

import net.melronex.ordernow.ui.scenes.BaseActivity;
import net.melronex.ordernow.ui.utils.qrcode.camera.CameraSource;
import net.melronex.ordernow.ui.utils.qrcode.camera.CameraSourcePreview;
import net.melronex.ordernow_taurus.R;

public class ScannerActivity extends BaseActivity {
    public static final String TAG = ScannerActivity.class.getName();
    //UI
    private CameraSourcePreview preview;
    //Data
    private CameraSource cameraSource;
    /**
     * Filled in by onCameraReady; stays null until the preview is ready, and the torch click does
     * nothing before then.
     */
    private Camera camera;
    /**
     * Read when the camera source is built, so it chooses the flash mode each time startCamera
     * runs.
     */
    private boolean torchOn;

    private void requestCameraPermission() {
        // Ask for the permission unless it was already denied before
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            // Request code 2 is the value that onRequestPermissionsResult checks to handle this
            // request.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},2);
            return;
        }
        setResult(BaseActivity.RESULT_CANCELED);
        finish();
    }

    @SuppressLint("InlinedApi")
    private void startCamera() {
        final int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        // Any code but SUCCESS means the services are unavailable. A fixable case offers the store page,
        // otherwise an exception is thrown.
        if (code!=ConnectionResult.SUCCESS) {
            // In the fixable case the store page opens on confirm and cancel closes the scanner,
            // and startCamera returns without building a camera.
            if (GoogleApiAvailability.getInstance().isUserResolvableError(code)) {
                showConfirmDialog(getString(R.string.dialog_installPlayServices), R.string.label_ok, (dialogInterface, i) -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms"));
                    startActivity(intent);
                }, R.string.label_cancel, (dialog, which) -> {
                    setResult(RESULT_CANCELED);
                    finish();
                });
                return;
            } else {
                throw new RuntimeException("This device is not supported");
            }
        }
        Context context = getApplicationContext();
        com.google.android.gms.vision.barcode.BarcodeDetector barcodeDetector = new com.google.android.gms.vision.barcode.BarcodeDetector.Builder(context).build();
        BarcodeResultProcessor barcodeResultProcessor = new BarcodeResultProcessor();
        // The MultiProcessor calls the factory for each newly found barcode, so the first
        // detection ends the activity.
        barcodeDetector.setProcessor(new com.google.android.gms.vision.MultiProcessor.Builder<>(barcodeResultProcessor).build());
        // The detector can still be built before its dependencies are present; the low-storage
        // check only warns, and the camera is started anyway.
        if (!barcodeDetector.isOperational()) {
            Log.w(TAG, "Detector dependencies are not yet available.");

            // Check for low storage.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver for a sticky broadcast only returns the last intent
            // sent, so a non-null result means the storage-low broadcast is current.
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(this, R.string.error_lowStorage, Toast.LENGTH_LONG).show();
                Log.w(TAG, getString(R.string.error_lowStorage));
            }
        }
        if (cameraSource != null) {
            // A previous source, kept from an earlier start such as a torch toggle, is released
            // before a new one replaces it.
            cameraSource.release();
        }
        CameraSource.Builder builder = new CameraSource.Builder(getApplicationContext(), barcodeDetector);
        builder.setFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
        builder.setRequestedFps(15.0f);
        builder.setFlashMode(torchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        builder.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        // The preview size is requested only once the view has been measured; before the first
        // layout, the builder's default applies.
        if (preview.getMeasuredHeight()!=0 && preview.getMeasuredWidth()!=0) {
            builder.setRequestedPreviewSize(preview.getMeasuredWidth(), preview.getMeasuredHeight());
        }
        cameraSource = builder.build();

        try {
            preview.start(cameraSource,cameraCallback);
        } catch (IOException | SecurityException e) {
            showAlertWithListener(e.getLocalizedMessage(), (dialogInterface, i) -> finish());
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen mode is set before setContentView.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_menu_scanner);
        preview = findViewById(R.id.camera_preview);

        int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            requestCameraPermission();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (preview != null) {
            preview.release();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (preview != null) {
            preview.stop();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes are passed on to the base class unchanged.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // An empty grant array, as when the request is interrupted, counts as a denial.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            try {
                startCamera();
            } catch (SecurityException e) {
                showAlertWithListener(getString(R.string.error_noCameraPermission), (dialogInterface, i) -> {
                    setResult(RESULT_CANCELED);
                    finish();
                });
                return;
            }
            return;
        }
        showAlertWithListener(getString(R.string.error_noCameraPermission), (dialogInterface, i) -> {
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Also runs after onCreate, so a freshly built source is started a second time here;
            // the failure alert closes the screen without setting a result.
            preview.start(cameraSource,cameraCallback);
        } catch (IOException | SecurityException e) {
            showAlertWithListener(e.getLocalizedMessage(), (dialogInterface, i) -> finish());
        }
    }

    public void onCloseClick(View v) {
        setResult(BaseActivity.RESULT_CANCELED);
        finish();
    }

    public void onTorchClick(View v) {
        if (camera==null) {
            return;
        }
        android.hardware.Camera.Parameters cameraParams = camera.getParameters();
        // Does nothing on cameras that list no torch mode, leaving torchOn and the button's look
        // unchanged.
        if (cameraParams.getSupportedFlashModes() == null || !cameraParams.getSupportedFlashModes().contains(android.hardware.Camera.Parameters.FLASH_MODE_TORCH)) {
            return;
        }
        if (torchOn) {
            torchOn = false;
            cameraParams.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_OFF);
            // The button is drawn half transparent while the torch is off and opaque while it is
            // on.
            v.setAlpha(0.5f);
        } else {
            torchOn = true;
            cameraParams.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_TORCH);
            v.setAlpha(1.0f);
        }
        //Try to start again
        try {
            // The camera source is rebuilt so that the new torchOn value sets the flash mode; a
            // SecurityException here is ignored.
            startCamera();
        } catch (SecurityException e) {
            //Permission is needed
        }
    }

    public class BarcodeResultProcessor implements com.google.android.gms.vision.MultiProcessor.Factory<com.google.android.gms.vision.barcode.Barcode> {

        @Override
        public Tracker<com.google.android.gms.vision.barcode.Barcode> create(com.google.android.gms.vision.barcode.Barcode codeItem) {
            //Decode
            Uri uri = Uri.parse(codeItem.rawValue);
            Log.d(ScannerActivity.class.getName(),"Got uri: "+uri);
            //Check
            if (uri!=null) {
                Intent result = new Intent();
                result.setData(uri);
                setResult(BaseActivity.RESULT_OK, result);
                finish();
            }
            // Returning no tracker means the detected barcode is not followed across later frames.
            return null;
        }
    }

    private CameraSourcePreview.PreviewCallback cameraCallback = new CameraSourcePreview.PreviewCallback() {
        @Override
        public void onCameraReady() {
            // Runs once the preview has started and uses the reflection lookup below, so the torch
            // button reflects the live camera.
            camera = findCamera(cameraSource);
            //Show the torch button only if the camera supports it
            android.hardware.Camera.Parameters cameraParams = camera.getParameters();
            if (cameraParams.getSupportedFlashModes() != null && cameraParams.getSupportedFlashModes().contains(android.hardware.Camera.Parameters.FLASH_MODE_TORCH)) {
                findViewById(R.id.camera_torch).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.camera_torch).setVisibility(View.GONE);
            }
        }
    };

    public Camera findCamera(CameraSource cameraSource) {
        // Walks CameraSource's declared fields and reads the first one whose type is Camera. Only
        // that field is tried: a null value or an access failure ends the search and returns null.
        Field[] declaredFields = CameraSource.class.getDeclaredFields();
        for (Field field : declaredFields) {
            if (field.getType() == android.hardware.Camera.class) {
                field.setAccessible(true);
                android.hardware.Camera cameraInstance;
                try {
                    cameraInstance = (Camera) field.get(cameraSource);
                    if (cameraInstance != null) {
                        return cameraInstance;
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        return null;
    }
}
