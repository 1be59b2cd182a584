/*
 * Drives a camera through the android.hardware.Camera API for a vision Detector. start opens the
 * camera facing the chosen side and sets its preview size, frame rate, focus, flash and rotation.
 * It then starts a worker thread, to which the preview callback passes each frame through
 * pendingFrame. Frames travel in three preallocated buffers, and each buffer goes back to the
 * camera after it is processed or replaced. All shared state is guarded by lock, and stop joins
 * the worker before it releases the camera.
 */
package net.melronex.ordernow.ui.utils.qrcode.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Opens a camera, shows its preview on a surface and hands the preview frames to a detector on a
 * thread of its own. Frames that arrive while the detector is busy replace the waiting one.
 */
public class CameraSource {
    private static final String TAG = CameraSource.class.getName();

    private final Context context;
    private final Detector<?> detector;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * In frames per second; it is turned into the camera's thousandths when the range is chosen.
     */
    private float requestedFps = 30.0f;
    private String flashMode;
    private String focusMode;
    private int requestedWidth = 1024;
    private int requestedHeight = 768;

    /**
     * Guards camera, running and pendingFrame, and is the monitor the worker waits on.
     */
    private final Object lock = new Object();
    private Camera camera;
    private Camera.Size previewSize;
    /**
     * Quarter turns from 0 to 3, sent with each frame so the detector can turn it upright.
     */
    private int rotation;
    private Thread processingThread;
    private boolean running;
    /**
     * At most one frame waits; a newer frame sends this buffer back to the camera and takes its
     * place.
     */
    private byte[] pendingFrame;

    /**
     * build returns the same instance every time, so setters called after build still change that
     * source.
     */
    public static class Builder {
        private final CameraSource source;

        public Builder(Context context, Detector<?> detector) {
            source = new CameraSource(context, detector);
        }

        /**
         * 0 is the back camera, 1 the front one.
         */
        public Builder setFacing(int facing) {
            source.facing = facing;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            source.requestedFps = fps;
            return this;
        }

        public Builder setFlashMode(String flashMode) {
            source.flashMode = flashMode;
            return this;
        }

        public Builder setFocusMode(String focusMode) {
            source.focusMode = focusMode;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            source.requestedWidth = width;
            source.requestedHeight = height;
            return this;
        }

        public CameraSource build() {
            return source;
        }
    }

    private CameraSource(Context context, Detector<?> detector) {
        this.context = context;
        this.detector = detector;
    }

    /**
     * The size of the preview frames, in the camera's orientation; null until started.
     */
    public Camera.Size getPreviewSize() {
        return previewSize;
    }

    public void start(SurfaceHolder holder) throws IOException {
        synchronized (lock) {
            if (camera != null) {
                return;
            }
            camera = openCamera();
            // On failure the camera is released and cleared, so a later start can try again.
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (IOException | RuntimeException e) {
                camera.release();
                camera = null;
                throw e;
            }
            running = true;
            processingThread = new Thread(this::processFrames);
            processingThread.start();
        }
    }

    public void stop() {
        Thread thread;
        synchronized (lock) {
            // Clearing running and notifying wakes the worker so it exits. The thread is joined
            // outside the lock because the worker needs the lock to finish.
            running = false;
            lock.notifyAll();
            thread = processingThread;
            processingThread = null;
        }
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the camera is still released below.
                Thread.currentThread().interrupt();
            }
        }
        synchronized (lock) {
            pendingFrame = null;
            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallbackWithBuffer(null);
                camera.release();
                camera = null;
            }
        }
    }

    /**
     * Stops the camera and frees the detector; the source cannot be started again.
     */
    public void release() {
        stop();
        detector.release();
    }

    private Camera openCamera() throws IOException {
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Stops at the first camera with a matching facing, and info keeps that camera's data for
        // the orientation math below.
        for (int i = 0; i < Camera.getNumberOfCameras() && cameraId < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
            }
        }
        if (cameraId < 0) {
            throw new IOException("No camera facing the requested side");
        }
        Camera newCamera = Camera.open(cameraId);
        Camera.Parameters parameters = newCamera.getParameters();

        // The preview size closest to the requested one, compared in the camera's landscape sense.
        int wantedLong = Math.max(requestedWidth, requestedHeight), wantedShort = Math.min(requestedWidth, requestedHeight);
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            // Scores each size by its width and height differences from the request, with the
            // longer requested side compared to the width. For 1024x768, 1280x720 scores 304 and
            // 960x720 scores 112, so 960x720 wins.
            if (previewSize == null || Math.abs(size.width - wantedLong) + Math.abs(size.height - wantedShort)
                    < Math.abs(previewSize.width - wantedLong) + Math.abs(previewSize.height - wantedShort)) {
                previewSize = size;
            }
        }
        parameters.setPreviewSize(previewSize.width, previewSize.height);

        int[] fpsRange = null;
        // Fps ranges are in thousandths, so 30 becomes 30000; a range of 30000..30000 scores 0 and
        // beats 15000..30000, which scores 15000.
        int fps = (int) (requestedFps * 1000);
        for (int[] range : parameters.getSupportedPreviewFpsRange()) {
            if (fpsRange == null || Math.abs(fps - range[0]) + Math.abs(fps - range[1]) < Math.abs(fps - fpsRange[0]) + Math.abs(fps - fpsRange[1])) {
                fpsRange = range;
            }
        }
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);
        // Focus and flash are set only when the camera supports them; the flash list can be null.
        if (focusMode != null && parameters.getSupportedFocusModes().contains(focusMode)) {
            parameters.setFocusMode(focusMode);
        }
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashMode != null && flashModes != null && flashModes.contains(flashMode)) {
            parameters.setFlashMode(flashMode);
        }

        int degrees = 0;
        switch (((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        int angle;
        // The front camera's preview is mirrored, so its display orientation is the complement of
        // the angle. A back camera with a sensor orientation of 90 on an unrotated display gives
        // an angle of 90 and a rotation of 1.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            angle = (info.orientation + degrees) % 360;
            newCamera.setDisplayOrientation((360 - angle) % 360);
        } else {
            angle = (info.orientation - degrees + 360) % 360;
            newCamera.setDisplayOrientation(angle);
        }
        rotation = angle / 90;
        parameters.setRotation(angle);
        newCamera.setParameters(parameters);

        // One full NV21 frame at 12 bits per pixel: 960x720 gives 1036801 bytes.
        int bufferSize = previewSize.width * previewSize.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1;
        // With buffered callbacks the camera delivers frames only into free buffers, so with three
        // there can be one waiting, one being processed and one being filled.
        for (int i = 0; i < 3; i++) {
            newCamera.addCallbackBuffer(new byte[bufferSize]);
        }
        newCamera.setPreviewCallbackWithBuffer((data, cam) -> {
            synchronized (lock) {
                // The replaced frame's buffer is given back to the camera, unless the camera has
                // been released.
                if (pendingFrame != null && camera != null) {
                    camera.addCallbackBuffer(pendingFrame);
                }
                pendingFrame = data;
                lock.notifyAll();
            }
        });
        return newCamera;
    }

    private void processFrames() {
        long startTime = SystemClock.elapsedRealtime();
        int frameId = 0;
        while (true) {
            byte[] data;
            synchronized (lock) {
                // Waits until a frame arrives or stop clears running; the loop also covers
                // spurious wakeups.
                while (running && pendingFrame == null) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // A stop wins over a waiting frame.
                if (!running) {
                    return;
                }
                data = pendingFrame;
                pendingFrame = null;
            }
            try {
                // The detector runs outside the lock so the camera can keep replacing
                // pendingFrame. ByteBuffer.wrap does not copy, which is why the buffer goes back
                // only after receiveFrame.
                detector.receiveFrame(new Frame.Builder()
                        .setImageData(ByteBuffer.wrap(data), previewSize.width, previewSize.height, ImageFormat.NV21)
                        .setId(frameId++)
                        .setTimestampMillis(SystemClock.elapsedRealtime() - startTime)
                        .setRotation(rotation)
                        .build());
            } catch (RuntimeException e) {
                Log.e(TAG, "Frame not processed", e);
            } finally {
                // The buffer is returned even when the detector throws, so the camera does not run
                // out of buffers.
                synchronized (lock) {
                    if (camera != null) {
                        camera.addCallbackBuffer(data);
                    }
                }
            }
        }
    }
}
