/*
 * Rating bar drawn as two copies of one drawable in a holder. The left copy, tinted with the
 * active colour, is cut to the rated width, and the right copy, tinted with the inactive colour,
 * fills the rest. The constructor reads the colours, starting rating and small-layout choice from
 * XML attributes. It sizes the holder to the drawable's intrinsic size and applies all three
 * values through the setters. setValutation sets the widths and notifies the listener; tapping the
 * holder while clickable sets a whole-number rating.
 */
package net.melronex.ordernow.ui.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import net.melronex.ordernow_taurus.R;

public class ValutationView extends FrameLayout {
    public FrameLayout.LayoutParams leftParams, rightParams;
    public FrameLayout holder;
    public ImageView leftImage, rightImage;
    public int colorActive, colorInactive;
    public int imageWidth, imageHeight;
    public FrameLayout.LayoutParams holderParams;

    private boolean smallLayout;
    private float valutation;
    private ValutationView.OnValutationChangeListener changeListener;

    public interface OnValutationChangeListener {
        void onValutationChanged(ValutationView view);
    }

    public ValutationView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ValutationView, 0, 0);

        colorActive = attributes.getColor(R.styleable.ValutationView_colorActive, 0xff00b619);
        colorInactive = attributes.getColor(R.styleable.ValutationView_colorInactive, ContextCompat.getColor(context, R.color.secondaryLabelColor));
        valutation = attributes.getFloat(R.styleable.ValutationView_valutation, 0f);
        smallLayout = attributes.getBoolean(R.styleable.ValutationView_smallLayout, false);

        attributes.recycle();

        LayoutInflater.from(context).inflate((smallLayout ? R.layout.view_valutation_small : R.layout.view_valutation), this);

        leftImage = this.findViewById(R.id.valutation_left);
        rightImage = this.findViewById(R.id.valutation_right);
        holder = this.findViewById(R.id.valutation_holder);

        // The widths are applied to the images' parent containers, not to the images themselves.
        leftParams = (FrameLayout.LayoutParams) ((ViewGroup) leftImage.getParent()).getLayoutParams();
        rightParams = (FrameLayout.LayoutParams) ((ViewGroup) rightImage.getParent()).getLayoutParams();
        holderParams = (FrameLayout.LayoutParams) holder.getLayoutParams();

        Drawable drawable = leftImage.getDrawable();
        imageHeight = drawable.getIntrinsicHeight();
        imageWidth = drawable.getIntrinsicWidth();

        // The holder is exactly one drawable wide, so each rating step maps to a fifth of
        // imageWidth.
        holderParams.width = imageWidth;
        holderParams.height = imageHeight;

        setColorActive(colorActive);
        setColorInactive(colorInactive);
        // Must run after the params above are read, since it resizes them; the listener is still
        // null here, so no one is notified.
        setValutation(valutation);

        holder.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isClickable()) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Consuming DOWN keeps the rest of the gesture coming here, and the parent
                        // is told not to intercept meanwhile.
                        getParent().requestDisallowInterceptTouchEvent(true);
                        return true;
                    } else {
                        // With imageWidth 100, lifting at x 45 gives 45 / 20 = 2.25, which rounds
                        // up to 3. Lifting left of the holder gives a negative ratio that clamps
                        // to 0.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // one star per fifth of the image width, rounded up, kept within 0 to 5
                            setValutation((float) Math.max(0, Math.min(5, Math.ceil(event.getX() / (ValutationView.this.imageWidth / 5.0)))));
                        }
                        // Every later event, including moves, lets the parent intercept again.
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                return false;
            }
        });
    }

    public int getColorActive() {
        return colorActive;
    }

    public int getColorInactive() {
        return colorInactive;
    }

    public float getValutation() {
        return valutation;
    }

    public void setColorActive(int color) {
        this.colorActive = color;

        // Reloading the resource and calling mutate gives this image its own drawable state, so
        // the tint does not reach other users of the same drawable.
        leftImage.setImageResource(smallLayout ? R.drawable.valutation_small : R.drawable.valutation);
        leftImage.getDrawable().mutate().setColorFilter(colorActive, PorterDuff.Mode.MULTIPLY);
    }

    public void setColorInactive(int color) {
        this.colorInactive = color;

        rightImage.setImageResource(smallLayout ? R.drawable.valutation_small : R.drawable.valutation);
        rightImage.getDrawable().mutate().setColorFilter(colorInactive, PorterDuff.Mode.MULTIPLY);
    }

    public void setOnValutationChangeListener(ValutationView.OnValutationChangeListener listener) {
        this.changeListener = listener;
    }

    public void setValutation(float valutation) {
        this.valutation = valutation;

        // With imageWidth 100 and rating 3, the left part is 60 px and the right 40 px; fractions
        // also work, so 2.5 gives 50 px.
        leftParams.width = (int) ((imageWidth / 5f) * valutation);
        rightParams.width = holderParams.width - leftParams.width;

        Matrix matrix = rightImage.getImageMatrix();
        // Shifting the right image left by the left width makes it show the matching remainder of
        // the drawable rather than its start.
        matrix.setTranslate(-leftParams.width, 0);
        rightImage.setImageMatrix(matrix);

        holder.requestLayout();

        // Fires on every set, including programmatic ones and repeats of the same value.
        if(this.changeListener != null) {
            changeListener.onValutationChanged(this);
        }
    }
}
