package net.melronex.ordernow.ui.scenes.menu;

import android.view.animation.Animation;

/**
 * Removes the flown icon from its container when the shrink ends, so each icon leaves no view
 * behind.
 */
class RemoveViewListener implements Animation.AnimationListener
{
    final IconFlyListener iconFlyListener;

    RemoveViewListener(IconFlyListener iconFlyListener) {
        this.iconFlyListener = iconFlyListener;
    }

    @Override
    public void onAnimationStart(Animation animation)
    {}

    @Override
    public void onAnimationEnd(Animation animation)
    {
        iconFlyListener.layout.removeView(iconFlyListener.view);
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {}
}
