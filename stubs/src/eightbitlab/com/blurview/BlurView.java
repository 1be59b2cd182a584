/*
 * Stand-in for eightbitlab.com.blurview.BlurView (no registry serves the BlurView library): a
 * FrameLayout that draws a blurred copy of what its root view shows behind it, tinted by its own
 * background, under its children.
 */
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.util.Arrays;

public class BlurView extends FrameLayout {
    private static final float SCALE = 8f;

    private ViewGroup root;
    private BoxBlur algorithm = new BoxBlur();
    private float radius = 16f;
    private boolean fixedTransformation;
    private boolean positioned, capturing;
    private final int[] rootLocation = new int[2], location = new int[2];
    private Bitmap bitmap, blurred;
    private int[] captured = new int[0];
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private final ViewTreeObserver.OnPreDrawListener preDrawListener = () -> {
        if (isShown()) {
            updateBlur();
        }
        return true;
    };

    public BlurView(Context context) {
        super(context);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The view whose content is blurred; it must contain this view.
     */
    public void setupWith(ViewGroup rootView) {
        // This stub's setupWith returns nothing, unlike the library's, which returns a facade that
        // chains the blur settings.
        if (root != null) {
            root.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        }
        root = rootView;
        positioned = false;
        if (isAttachedToWindow()) {
            root.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        }
        setWillNotDraw(false);
    }

    public void setBlurAlgorithm(BoxBlur blurAlgorithm) {
        algorithm = blurAlgorithm;
    }

    /**
     * Radius in pixels of the downscaled copy.
     */
    public void setBlurRadius(float blurRadius) {
        radius = blurRadius;
    }

    /**
     * True when this view never moves against its root, so its position is taken only once.
     */
    public void setHasFixedTransformationMatrix(boolean fixed) {
        fixedTransformation = fixed;
    }

    private void updateBlur() {
        int w = (int) Math.ceil(getWidth() / SCALE), h = (int) Math.ceil(getHeight() / SCALE);
        if (root == null || w == 0 || h == 0) {
            return;
        }
        if (bitmap == null || bitmap.getWidth() != w || bitmap.getHeight() != h) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            blurred = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            positioned = false;
        }
        if (!fixedTransformation || !positioned) {
            root.getLocationOnScreen(rootLocation);
            getLocationOnScreen(location);
            positioned = true;
        }
        bitmap.eraseColor(0);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(1 / SCALE, 1 / SCALE);
        canvas.translate(rootLocation[0] - location[0], rootLocation[1] - location[1]);
        capturing = true;
        try {
            root.draw(canvas);
        } finally {
            capturing = false;
        }
        // Only a changed picture is blurred and drawn again, so an unchanged screen costs no frames.
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        if (Arrays.equals(pixels, captured)) {
            return;
        }
        captured = pixels;
        blurred.setPixels(pixels, 0, w, 0, 0, w, h);
        algorithm.blur(blurred, (int) radius);
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // While the root is captured this view draws nothing, so it does not blur itself.
        if (capturing) {
            return;
        }
        if (blurred != null) {
            canvas.save();
            canvas.scale(SCALE, SCALE);
            canvas.drawBitmap(blurred, 0, 0, paint);
            canvas.restore();
        }
        super.draw(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (root != null) {
            root.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (root != null) {
            root.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        }
        super.onDetachedFromWindow();
    }
}
