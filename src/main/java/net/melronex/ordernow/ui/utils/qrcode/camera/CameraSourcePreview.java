/*
 * Holds one SurfaceView for a CameraSource and starts the camera only when startIfReady finds a
 * requested start, a created surface and a source. It tries this from start, from surfaceCreated
 * and on every layout, so the order in which these happen does not matter. onLayout sizes the
 * surface to the preview's aspect ratio, scaled to cover the whole view and centred, so the parts
 * that overflow are cut off.
 */
package net.melronex.ordernow.ui.utils.qrcode.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows a CameraSource's preview, filling the view and cropping what does not fit. The camera is
 * started once both a start was asked for and the surface exists.
 */
public class CameraSourcePreview extends ViewGroup {
    private static final String TAG = CameraSourcePreview.class.getName();

    public interface PreviewCallback {
        void onCameraReady();
    }

    private final SurfaceView surfaceView;
    /**
     * Cleared once the camera has started, so later layouts do not start it again.
     */
    private boolean startRequested;
    /**
     * The camera needs a created surface to show its preview on.
     */
    private boolean surfaceAvailable;
    private CameraSource cameraSource;
    private PreviewCallback callback;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceAvailable = true;
                try {
                    startIfReady();
                } catch (IOException | SecurityException e) {
                    Log.e(TAG, "Could not start camera source.", e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceAvailable = false;
            }
        });
        addView(surfaceView);
    }

    /**
     * Starts the source now, or as soon as the surface exists. A null source stops the preview.
     */
    public void start(CameraSource cameraSource, PreviewCallback callback) throws IOException {
        // A null source stops the previous one before it is dropped; the previous source is not
        // released.
        if (cameraSource == null) {
            stop();
        }
        this.cameraSource = cameraSource;
        this.callback = callback;
        if (cameraSource != null) {
            startRequested = true;
            startIfReady();
        }
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable && cameraSource != null) {
            cameraSource.start(surfaceView.getHolder());
            startRequested = false;
            // The preview size is known only after the camera starts, so layout runs again to size
            // the surface.
            requestLayout();
            if (callback != null) {
                callback.onCameraReady();
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left, height = bottom - top;
        Camera.Size size = cameraSource != null ? cameraSource.getPreviewSize() : null;
        int childWidth = width, childHeight = height;
        if (size != null) {
            // Frames are landscape; a portrait view shows them turned.
            int previewWidth = height > width ? size.height : size.width;
            int previewHeight = height > width ? size.width : size.height;
            float scale = Math.max((float) width / previewWidth, (float) height / previewHeight);
            childWidth = Math.round(previewWidth * scale);
            childHeight = Math.round(previewHeight * scale);
        }
        surfaceView.layout((width - childWidth) / 2, (height - childHeight) / 2, (width + childWidth) / 2, (height + childHeight) / 2);
        try {
            // Retried here because a start may have been asked for before the surface existed.
            startIfReady();
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "Could not start camera source.", e);
        }
    }
}
