/*
 * Draws a bitmap image with rounded corners, each corner with its own radius or the shared one.
 * Radii come from layout attributes in the constructor or from the setters, and each change
 * rebuilds the RoundRectShape through updateCornerShape. When a BitmapDrawable is set or the
 * layout size changes, updateBitmapShader center-crops the bitmap to the view size and puts it in
 * a clamped BitmapShader on the paint; onDraw then fills the shape with that paint. Without such a
 * bitmap, the view draws like a plain ImageView.
 */
package net.melronex.appcore.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.media.ThumbnailUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import net.melronex.ordernow_taurus.R;

public class RoundedImageView extends ImageView
{
  private float cornerRadius = 0f;
  /**
   * -1 marks a corner that uses cornerRadius instead of its own value; updateCornerShape resolves
   * it each time the shape is built.
   */
  private float cornerRadiusBottomLeft = -1f;
  private float cornerRadiusBottomRight = -1f;
  private float cornerRadiusTopLeft = -1f;
  private float cornerRadiusTopRight = -1f;
  /**
   * Size the shader and shape were last built for; onLayout compares the measured size with it to
   * decide on a rebuild. Zero until the first successful updateBitmapShader.
   */
  private float viewWidth;
  private float viewHeight;
  private RoundRectShape roundRectShape;
  private BitmapShader shader;
  private Paint paint;
  /**
   * Scaled copy of the drawable's bitmap; non-null means onDraw paints the rounded shape instead
   * of the normal image.
   */
  private Bitmap bitmap;

  public RoundedImageView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    setAdjustViewBounds(true);
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Resources.Theme theme = context.getTheme();
    if (theme != null)
    {
      TypedArray a = theme.obtainStyledAttributes(attrs,
          R.styleable.RoundedImageView,
          0, 0);
      if (a != null)
      {
        try
        {
          // The int cast cuts dimensions to whole pixels, e.g. 8.6 px becomes 8. Each corner
          // defaults to the shared radius, so an unset corner attribute equals it.
          cornerRadius = (int) a.getDimension(R.styleable.RoundedImageView_cornerRadius, 0F);
          cornerRadiusBottomLeft = (int) a.getDimension(R.styleable.RoundedImageView_cornerRadiusBottomLeft, cornerRadius);
          cornerRadiusBottomRight = (int) a.getDimension(R.styleable.RoundedImageView_cornerRadiusBottomRight, cornerRadius);
          cornerRadiusTopLeft = (int) a.getDimension(R.styleable.RoundedImageView_cornerRadiusTopLeft, cornerRadius);
          cornerRadiusTopRight = (int) a.getDimension(R.styleable.RoundedImageView_cornerRadiusTopRight, cornerRadius);
          updateCornerShape();
        }
        finally
        {
          // The TypedArray must be recycled even if reading fails, hence the finally block.
          a.recycle();
        }
      }
    }
  }

  private void updateCornerShape()
  {
    // a corner radius of -1 falls back to the common corner radius
    float cornerRadius_bl = cornerRadiusBottomLeft;
    if (cornerRadius_bl == -1f) cornerRadius_bl = cornerRadius;
    float cornerRadius_br = cornerRadiusBottomRight;
    if (cornerRadius_br == -1f) cornerRadius_br = cornerRadius;
    float cornerRadius_tl = cornerRadiusTopLeft;
    if (cornerRadius_tl == -1f) cornerRadius_tl = cornerRadius;
    float cornerRadius_tr = cornerRadiusTopRight;
    if (cornerRadius_tr == -1f) cornerRadius_tr = cornerRadius;
    // RoundRectShape takes x and y radius pairs clockwise from top-left, so each corner repeats
    // its radius to get circular corners; the null inner arguments leave the shape solid.
    roundRectShape = new RoundRectShape(
        new float[] {
            cornerRadius_tl, cornerRadius_tl,
            cornerRadius_tr, cornerRadius_tr,
            cornerRadius_br, cornerRadius_br,
            cornerRadius_bl, cornerRadius_bl
        },
        null, null);
    // the new shape takes the size of the laid-out view, and is drawn again
    roundRectShape.resize(viewWidth, viewHeight);
    invalidate();
  }

  public void updateBitmapShader()
  {
    float viewWidth = getMeasuredWidth();
    float viewHeight = getMeasuredHeight();
    // Returns without change until the view has a size and holds a BitmapDrawable, so calls before
    // layout do nothing.
    if (viewWidth <= 0 || viewHeight <= 0 ||
        getDrawable() == null || !(getDrawable() instanceof BitmapDrawable)) return;
    this.viewWidth = viewWidth;
    this.viewHeight = viewHeight;
    // The held bitmap is the scaled copy from an earlier pass, so it is recycled before being
    // replaced, unless it is the drawable's own bitmap.
    if (bitmap != null && bitmap != ((BitmapDrawable) getDrawable()).getBitmap()) bitmap.recycle();
    bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
    if (bitmap != null)
    {
      // extractThumbnail scales and center-crops to exactly the view size, e.g. a 400x200 bitmap
      // in a 100x100 view becomes its middle 200x200 square scaled to 100x100, so the shader maps
      // one bitmap pixel to one view pixel from the top-left.
      bitmap = ThumbnailUtils.extractThumbnail(bitmap, (int) viewWidth, (int) viewHeight);
      if (bitmap != null)
      {
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setAntiAlias(true);
        paint.setShader(shader);
        roundRectShape.resize(viewWidth, viewHeight);
      }
    }
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    if (bitmap != null)
    {
      // The shape is drawn from the canvas origin at viewWidth by viewHeight; the paint's shader
      // supplies the pixels.
      roundRectShape.draw(canvas, paint);
    }
    else
    {
      super.onDraw(canvas);
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    super.onLayout(changed, left, top, right, bottom);
    // Rebuilds when there is no bitmap yet or the measured size differs from the stored one, e.g.
    // a view resized from 200x100 to 300x100; same-size layouts skip the thumbnail work.
    if (bitmap == null || getMeasuredWidth() != viewWidth || getMeasuredHeight() != viewHeight)
    {
      updateBitmapShader();
    }
  }

  public void setCornerRadius(float cornerRadius)
  {
    this.cornerRadius = cornerRadius;
    updateCornerShape();
  }

  public void setCornerRadiusBottomLeft(float cornerRadiusBottomLeft)
  {
    // Passing -1 makes this corner follow cornerRadius again.
    this.cornerRadiusBottomLeft = cornerRadiusBottomLeft;
    updateCornerShape();
  }

  public void setCornerRadiusBottomRight(float cornerRadiusBottomRight)
  {
    this.cornerRadiusBottomRight = cornerRadiusBottomRight;
    updateCornerShape();
  }

  public void setCornerRadiusTopLeft(float cornerRadiusTopLeft)
  {
    this.cornerRadiusTopLeft = cornerRadiusTopLeft;
    updateCornerShape();
  }

  public void setCornerRadiusTopRight(float cornerRadiusTopRight)
  {
    this.cornerRadiusTopRight = cornerRadiusTopRight;
    updateCornerShape();
  }

  @Override
  public void setImageDrawable(Drawable drawable)
  {
    super.setImageDrawable(drawable);
    // Only a BitmapDrawable can feed the shader; any other drawable, or null, clears bitmap so
    // onDraw falls back to ImageView drawing.
    if (getDrawable() instanceof BitmapDrawable)
    {
      updateBitmapShader();
    }
    else
    {
      bitmap = null;
    }
  }
}
