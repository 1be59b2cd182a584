/*
 * Keeps its own zoom matrix and applies it on top of the normal ImageView drawing. A pinch scales
 * the matrix around the pinch focus, kept between 1x and 4x; a drag translates it, and a double
 * tap resets it. After each change, applyZoom pulls the translation back so the image always
 * covers the view. Every touch event goes to both detectors, and the parent is told not to
 * intercept while the image is zoomed or more than one finger is down.
 */
package net.melronex.appcore.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that zooms with a pinch (up to 4x), pans with a drag while zoomed and goes back to its
 * normal size on a double tap.
 */
public class ZoomableImageView extends ImageView
{
  private static final float MAX_SCALE = 4f;

  private final Matrix zoom = new Matrix();
  private final float[] values = new float[9];
  private final ScaleGestureDetector scaleDetector;
  private final GestureDetector gestureDetector;

  public ZoomableImageView(Context context)
  {
    super(context);
    scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
    {
      @Override
      public boolean onScale(ScaleGestureDetector detector)
      {
        zoom.getValues(values);
        // Limits the step so the resulting scale stays between 1 and MAX_SCALE: at scale 3, a
        // pinch factor of 2 becomes 4/3, which ends at exactly 4.
        float factor = Math.max(1f / values[Matrix.MSCALE_X], Math.min(MAX_SCALE / values[Matrix.MSCALE_X], detector.getScaleFactor()));
        zoom.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
        applyZoom();
        return true;
      }
    });
    gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
    {
      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
      {
        zoom.postTranslate(-distanceX, -distanceY);
        applyZoom();
        return true;
      }

      @Override
      public boolean onDoubleTap(MotionEvent e)
      {
        zoom.reset();
        applyZoom();
        return true;
      }
    });
  }

  /**
   * Keeps the zoomed image covering the whole view, then redraws.
   */
  private void applyZoom()
  {
    zoom.getValues(values);
    float scale = values[Matrix.MSCALE_X];
    // The translation must lie between size*(1-scale) and 0. At scale 2 on a 500 px wide view, x
    // stays within -500..0, so no image edge moves inside the view.
    float dx = Math.max(getWidth() * (1 - scale), Math.min(0, values[Matrix.MTRANS_X]));
    float dy = Math.max(getHeight() * (1 - scale), Math.min(0, values[Matrix.MTRANS_Y]));
    zoom.postTranslate(dx - values[Matrix.MTRANS_X], dy - values[Matrix.MTRANS_Y]);
    invalidate();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    scaleDetector.onTouchEvent(event);
    gestureDetector.onTouchEvent(event);
    zoom.getValues(values);
    // While zoomed the parent must not take the drag away.
    getParent().requestDisallowInterceptTouchEvent(values[Matrix.MSCALE_X] > 1f || event.getPointerCount() > 1);
    // Always consumes the event so the detectors see every gesture from its start.
    return true;
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    canvas.save();
    canvas.concat(zoom);
    super.onDraw(canvas);
    canvas.restore();
  }
}
