/*
 * When a flying icon's movement ends, starts a second stage on the same view: a 300 ms
 * ScaleOutAnimation that shrinks it to nothing, followed by a RemoveViewListener that takes it out
 * of layout.
 */
package net.melronex.ordernow.ui.scenes.menu;

import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

class FlyAnimationListener implements Animation.AnimationListener {
	final ImageView imageView;
	final FrameLayout layout;
	
	FlyAnimationListener(final ImageView imageView, final FrameLayout layout) {
		this.imageView = imageView;
		this.layout = layout;
	}
	
	@Override
	public void onAnimationStart(Animation animation) {
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		// Scale out and remove
		Animation anim = new ScaleOutAnimation(this);
		anim.setDuration(300);
		anim.setAnimationListener(new RemoveViewListener(this));
		imageView.startAnimation(anim);
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
