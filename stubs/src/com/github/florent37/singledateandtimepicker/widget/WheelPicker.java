/*
 * Stand-in for com.github.florent37.singledateandtimepicker.widget.WheelPicker (no registry
 * serves the SingleDateAndTimePicker library): a wheel of values that the user turns by dragging
 * or flinging; the item in the middle is the selected one.
 */
package com.github.florent37.singledateandtimepicker.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

public abstract class WheelPicker<V> extends View {
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Scroller scroller;
    private VelocityTracker velocityTracker;
    private List<V> data = new ArrayList<>();
    /** Scroll position in items; the selected item sits at a whole number. */
    private float scrollPosition;
    private float lastY;
    private boolean flinging;
    private int visibleItemCount = 5;
    private int itemSpace;
    private int itemTextSize;
    private int itemTextColor = 0xFF888888;
    private int selectedItemTextColor = 0xFF000000;
    private boolean curtain;
    private int curtainColor = 0x88FFFFFF;
    private int itemAlign = TEXT_ALIGNMENT_CENTER;

    public WheelPicker(Context context) {
        super(context);
        scroller = new Scroller(context);
        itemTextSize = (int) (18 * context.getResources().getDisplayMetrics().scaledDensity);
        itemSpace = (int) (12 * context.getResources().getDisplayMetrics().density);
        init();
    }

    protected abstract void init();

    /**
     * The values the wheel shows.
     */
    protected abstract List<V> generateAdapterValues(boolean showOnlyFutureDates);

    /**
     * The value selected when the values are generated.
     */
    protected abstract V initDefault();

    /**
     * Called when the wheel comes to rest on an item.
     */
    protected void onItemSelected(int position, V item) {
    }

    public void notifyDatasetChanged() {
        data = generateAdapterValues(false);
        setSelectedItemPosition(Math.max(0, data.indexOf(initDefault())));
        requestLayout();
    }

    public void setSelectedItemPosition(int position) {
        scroller.forceFinished(true);
        flinging = false;
        scrollPosition = Math.max(0, Math.min(data.size() - 1, position));
        invalidate();
    }

    public void setVisibleItemCount(int count) {
        visibleItemCount = count;
        requestLayout();
    }

    public void setItemSpace(int space) {
        itemSpace = space;
        requestLayout();
    }

    public void setItemTextSize(int size) {
        itemTextSize = size;
        requestLayout();
    }

    public void setItemTextColor(int color) {
        itemTextColor = color;
        invalidate();
    }

    public void setSelectedItemTextColor(int color) {
        selectedItemTextColor = color;
        invalidate();
    }

    public void setCurtain(boolean hasCurtain) {
        curtain = hasCurtain;
        invalidate();
    }

    public void setCurtainColor(int color) {
        curtainColor = color;
        invalidate();
    }

    /**
     * A View.TEXT_ALIGNMENT_ value: center, start or end.
     */
    public void setItemAlign(int align) {
        itemAlign = align;
        invalidate();
    }

    private int itemHeight() {
        return itemTextSize + itemSpace;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        paint.setTextSize(itemTextSize);
        float textWidth = 0;
        for (V item : data) {
            textWidth = Math.max(textWidth, paint.measureText(String.valueOf(item)));
        }
        setMeasuredDimension(resolveSize((int) textWidth + itemSpace + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(itemHeight() * visibleItemCount + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int itemHeight = itemHeight();
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        if (curtain) {
            paint.setColor(curtainColor);
            canvas.drawRect(0, centerY - itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, paint);
        }
        paint.setTextSize(itemTextSize);
        float x;
        if (itemAlign == TEXT_ALIGNMENT_TEXT_START || itemAlign == TEXT_ALIGNMENT_VIEW_START) {
            paint.setTextAlign(Paint.Align.LEFT);
            x = getPaddingLeft() + itemSpace / 2f;
        } else if (itemAlign == TEXT_ALIGNMENT_TEXT_END || itemAlign == TEXT_ALIGNMENT_VIEW_END) {
            paint.setTextAlign(Paint.Align.RIGHT);
            x = getWidth() - getPaddingRight() - itemSpace / 2f;
        } else {
            paint.setTextAlign(Paint.Align.CENTER);
            x = getWidth() / 2f;
        }
        float baseline = centerY - (paint.descent() + paint.ascent()) / 2;
        int half = visibleItemCount / 2 + 1;
        int center = Math.round(scrollPosition);
        for (int i = Math.max(0, center - half); i <= Math.min(data.size() - 1, center + half); i++) {
            float offset = i - scrollPosition;
            boolean selected = Math.abs(offset) < 0.5f;
            paint.setColor(selected ? selectedItemTextColor : itemTextColor);
            paint.setAlpha((int) (Color.alpha(paint.getColor()) * Math.max(0, 1 - Math.abs(offset) / half)));
            canvas.drawText(String.valueOf(data.get(i)), x, baseline + offset * itemHeight, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        int itemHeight = itemHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                flinging = false;
                getParent().requestDisallowInterceptTouchEvent(true);
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging stops at the first and last item, so this wheel never wraps round,
                // unlike the library's cyclic wheels, which run on from the last item to the
                // first.
                scrollPosition = Math.max(0, Math.min(data.size() - 1, scrollPosition + (lastY - event.getY()) / itemHeight));
                lastY = event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                int start = Math.round(scrollPosition * itemHeight);
                scroller.fling(0, start, 0, (int) -velocityTracker.getYVelocity(), 0, 0, 0, Math.max(0, data.size() - 1) * itemHeight);
                // The fling ends on a whole item; a slow release just settles on the nearest one.
                int end = Math.round(scroller.getFinalY() / (float) itemHeight) * itemHeight;
                if (scroller.getDuration() < 200) {
                    scroller.startScroll(0, start, 0, end - start, 200);
                } else {
                    scroller.setFinalY(end);
                }
                flinging = true;
                velocityTracker.recycle();
                velocityTracker = null;
                invalidate();
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (!flinging) {
            return;
        }
        if (scroller.computeScrollOffset()) {
            scrollPosition = scroller.getCurrY() / (float) itemHeight();
        }
        if (!scroller.isFinished()) {
            postInvalidateOnAnimation();
        } else {
            int position = Math.round(scrollPosition);
            setSelectedItemPosition(position);
            if (position < data.size()) {
                onItemSelected(position, data.get(position));
            }
        }
    }
}
