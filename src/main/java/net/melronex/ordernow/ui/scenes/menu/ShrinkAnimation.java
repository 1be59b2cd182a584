/*
 * Scales the icon view held by the given IconFlyListener from full size down to zero on both axes
 * as the animation runs; interpolated time 0.5 gives half size.
 */
package net.melronex.ordernow.ui.scenes.menu;

import android.view.animation.Animation;
import android.view.animation.Transformation;

class ShrinkAnimation extends Animation
{
    final IconFlyListener iconFlyListener;

    ShrinkAnimation(IconFlyListener iconFlyListener)
    {
        this.iconFlyListener = iconFlyListener;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        iconFlyListener.view.setScaleX(1.0f - interpolatedTime);
        iconFlyListener.view.setScaleY(1.0f - interpolatedTime);
        iconFlyListener.view.requestLayout();
    }
}
