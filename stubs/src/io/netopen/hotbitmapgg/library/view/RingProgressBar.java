/*
 * Stand-in for io.netopen.hotbitmapgg.library.view.RingProgressBar (no registry serves the
 * RingProgressBar library): a ring whose arc shows the progress out of 100.
 */
package io.netopen.hotbitmapgg.library.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class RingProgressBar extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;

    public RingProgressBar(Context context) {
        this(context, null);
    }

    public RingProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float width = 4 * getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        progressPaint.setColor(a.getColor(0, 0xFF808080));
        a.recycle();
        ringPaint.setColor(0x33808080);
        for (Paint paint : new Paint[]{ringPaint, progressPaint}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(width);
        }
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Progress from 0 to 100.
     */
    public void setProgress(int progress) {
        // Negative progress is raised to 0 here, unlike the library, which throws an
        // IllegalArgumentException for it.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = ringPaint.getStrokeWidth() / 2;
        oval.set(getPaddingLeft() + inset, getPaddingTop() + inset, getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        float size = Math.min(oval.width(), oval.height());
        oval.inset((oval.width() - size) / 2, (oval.height() - size) / 2);
        canvas.drawOval(oval, ringPaint);
        canvas.drawArc(oval, -90, 360f * progress / 100, false, progressPaint);
    }
}
