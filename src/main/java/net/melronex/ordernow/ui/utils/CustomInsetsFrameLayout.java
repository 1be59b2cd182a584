/*
 * Records the left, top and right system window insets in a four-slot array, then zeroes them in
 * the Rect before default handling, so this layout gets no padding for them. getInsets returns
 * that same array, with index 0 left, 1 top and 2 right; slot 3 is never written and stays 0, as
 * do all slots below KitKat.
 */
package net.melronex.ordernow.ui.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

@SuppressWarnings("unused")
public final class CustomInsetsFrameLayout extends FrameLayout {
    private int[] insets = new int[4];

    public CustomInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final int[] getInsets() {
        return insets;
    }

    @SuppressLint("NewApi")
    @Override
    protected final boolean fitSystemWindows(Rect insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // the bottom inset is neither recorded nor consumed
            this.insets[0] = insets.left;
            this.insets[1] = insets.top;
            this.insets[2] = insets.right;
            insets.left = 0;
            insets.top = 0;
            insets.right = 0;
        }

        return super.fitSystemWindows(insets);
    }
}
