/*
 * Overlay that shows a three-block pulse with an optional message and hint. The constructor
 * applies the loadingBackground attribute, inflates the child views and starts hidden.
 * startLoading resets the blocks, fills the texts, shows the view and starts an endless animation
 * on the block holder; hide stops that animation and hides the view again.
 */
package net.melronex.ordernow.ui.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;

import net.melronex.ordernow_taurus.R;

public class LoadingView extends FrameLayout {
    protected View block1, block2, block3;
    protected LinearLayout blockHolder;
    protected TextView hintView, messageView;

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray attributes = context.obtainStyledAttributes(attrs,
                R.styleable.LoadingView, 0, 0);
        setBackground(attributes.getDrawable(R.styleable.LoadingView_loadingBackground));
        attributes.recycle();

        LayoutInflater.from(context).inflate(R.layout.view_loading, this);

        block1 = this.findViewById(R.id.view_loading_block_1);
        block2 = this.findViewById(R.id.view_loading_block_2);
        block3 = this.findViewById(R.id.view_loading_block_3);
        blockHolder = this.findViewById(R.id.view_loading_block_holder);
        hintView = this.findViewById(R.id.view_loading_hint);
        messageView = this.findViewById(R.id.view_loading_message);

        // Nothing appears until show, showWithMessage or startLoading is called.
        this.setVisibility(GONE);
    }

    public void hide() {
        blockHolder.clearAnimation();
        this.setVisibility(GONE);
    }

    public void show() {
        startLoading(0, 0);
    }

    public void showWithMessage(@StringRes int messageResId) {
        startLoading(messageResId, 0);
    }

    /**
     * A resource id of 0 means none: the hint is cleared, and the message is cleared and hidden.
     * show passes 0 for both; showWithMessage passes only a message.
     */
    public void startLoading(@StringRes int messageResId, @StringRes int hintResId) {
        // Zeroed first so no block stays lit from an earlier run before the first animation frame.
        block1.setAlpha(0);
        block2.setAlpha(0);
        block3.setAlpha(0);

        if (hintResId > 0) {
            hintView.setText(hintResId);
        } else {
            hintView.setText(null);
        }

        if (messageResId > 0) {
            messageView.setText(messageResId);
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setText(null);
            messageView.setVisibility(View.GONE);
        }

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Scaling to 0–3 splits each 1500 ms cycle into three 500 ms thirds, each fading
                // one block from full to none. At 750 ms, interpolatedTime is 0.5 and it is 1.5,
                // so block 1 is 0 and block 2 is 0.5.
                float it = interpolatedTime * 3;

                if (it <= 1) {
                    block1.setAlpha(1 - it);
                    block2.setAlpha(0);
                } else if (it <= 2) {
                    block1.setAlpha(0);
                    block2.setAlpha(2 - it);
                } else {
                    if (it <= 3) {
                        block1.setAlpha(0);
                        block2.setAlpha(0);
                        block3.setAlpha(3 - it);
                    }
                    // The return skips the block3 reset below, which only the first two thirds
                    // need.
                    return;
                }

                block3.setAlpha(0);
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(1500);
        // The cycle replays from the start until hide clears the animation.
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.RESTART);

        this.setVisibility(View.VISIBLE);
        blockHolder.startAnimation(animation);
    }

    public void setColor(int color) {
        block1.setBackgroundColor(color);
        block2.setBackgroundColor(color);
        block3.setBackgroundColor(color);
    }
}
