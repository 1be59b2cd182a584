/*
 * A LinearLayout whose measure specs are narrowed before normal LinearLayout measuring. In
 * onMeasure, a set maxWidth or maxHeight caps the incoming size first, then relativeWidth and
 * relativeHeight cap it again to a share of the parent's measured size. Until the parent has a
 * measured size, only the absolute caps apply and the parent is asked for another layout. Setters
 * only store values; they take effect on the next measure pass.
 */
package net.melronex.appcore.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.melronex.ordernow_taurus.R;

/**
 * A LinearLayout whose size can be limited by maxWidth/maxHeight and by a size relative to its parent.
 */
public class MaxWidthLinearLayout extends LinearLayout {

    private float relativeHeight = 1.0f; // Share of the parent's height
    private float relativeWidth  = 1.0f; // Share of the parent's width

    /**
     * Integer.MAX_VALUE, as well as zero or less, means no cap; the attributes fall back to it
     * when missing.
     */
    private int   maxHeight      = Integer.MAX_VALUE;
    private int   maxWidth       = Integer.MAX_VALUE;

    public MaxWidthLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Get max values if set explicitly
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.MaxWidthLinearLayout);

        maxHeight = attributes.getDimensionPixelSize(R.styleable.MaxWidthLinearLayout_android_maxHeight, Integer.MAX_VALUE);
        maxWidth = attributes.getDimensionPixelSize(R.styleable.MaxWidthLinearLayout_android_maxWidth, Integer.MAX_VALUE);

        // Get relative values if relative(Height|Width) set
        relativeHeight = attributes.getFloat(R.styleable.MaxWidthLinearLayout_relativeHeight, 1.0f);
        relativeWidth = attributes.getFloat(R.styleable.MaxWidthLinearLayout_relativeWidth, 1.0f);

        attributes.recycle();
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public float getRelativeHeight() {
        return relativeHeight;
    }

    public float getRelativeWidth() {
        return relativeWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Only a cap smaller than the offered width is applied, and the width mode is kept.
        if (maxWidth > 0 && maxWidth < Integer.MAX_VALUE && maxWidth < widthSize) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, widthMode);
            widthSize = MeasureSpec.getSize(widthMeasureSpec);
        }

        // A set maxHeight replaces the height spec with AT_MOST maxHeight, unless the parent gave
        // a smaller size.
        if (maxHeight > 0 && maxHeight < Integer.MAX_VALUE && (heightMode == MeasureSpec.UNSPECIFIED || maxHeight < heightSize)) {
            heightMode = MeasureSpec.AT_MOST;
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, heightMode);
            heightSize = MeasureSpec.getSize(heightMeasureSpec);
        }

        // The parent is cast to ViewGroup; a width or height of 0 means it hasn't been measured
        // yet.
        int parentMeasuredWidth = ((ViewGroup) getParent()).getMeasuredWidth();
        int parentMeasuredHeight = ((ViewGroup) getParent()).getMeasuredHeight();

        if (0 < parentMeasuredWidth && 0 < parentMeasuredHeight) {
            if (relativeWidth != 1.0f) {
                // Example: parent width 1000 and relativeWidth 0.8 give 800; an offered width of
                // 1000 becomes 800 with its mode kept. A smaller maxWidth wins over the relative
                // share.
                int relativeMaxWidth = (int) Math.min(maxWidth, relativeWidth * parentMeasuredWidth);

                if (widthSize > (relativeWidth * parentMeasuredWidth)) {
                    widthSize = relativeMaxWidth;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);
                }
            }

            if (relativeHeight != 1.0f) {
                // Same rule for height: the offered height is cut to the smaller of maxHeight and
                // the relative share of the parent's height.
                int relativeMaxHeight = (int) Math.min(maxHeight, relativeHeight * parentMeasuredHeight);

                if (heightSize > (relativeHeight * parentMeasuredHeight)) {
                    if (heightSize < relativeMaxHeight) {
                        heightMode = MeasureSpec.EXACTLY;
                    }

                    heightSize = relativeMaxHeight;

                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);
                }
            }
        } else {
            // Parent is not measured yet
            getParent().requestLayout();
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public void setRelativeHeight(float relativeHeight) {
        this.relativeHeight = relativeHeight;
    }

    public void setRelativeWidth(float relativeWidth) {
        this.relativeWidth = relativeWidth;
    }

}
