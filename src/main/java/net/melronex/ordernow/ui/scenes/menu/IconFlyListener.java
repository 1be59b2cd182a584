/*
 * Chains a second step onto an icon's flight animation. When the flight ends, the same icon view
 * gets a 300 ms shrink, and a listener built from this object is attached to that shrink.
 */
package net.melronex.ordernow.ui.scenes.menu;

import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

class IconFlyListener implements Animation.AnimationListener
{
    final ImageView view;
    final FrameLayout layout;

    IconFlyListener(ImageView view, FrameLayout layout)
    {
        this.view = view;
        this.layout = layout;
    }

    @Override
    public void onAnimationStart(Animation animation)
    {}

    @Override
    public void onAnimationEnd(android.view.animation.Animation animation)
    {
        // The shrink reads its view through this listener, so both steps act on the same image
        // view.
        Animation secondAnim = new ShrinkAnimation(this);
        secondAnim.setDuration(300);
        secondAnim.setAnimationListener(new RemoveViewListener(IconFlyListener.this));
        view.startAnimation(secondAnim);
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {}
}
