package net.melronex.ordernow.ui.scenes.menu;

import android.view.animation.Animation;

/**
 * Removes the icon from its container once the shrink ends, so each flight leaves no views behind.
 */
class RemoveViewListener implements Animation.AnimationListener {
	final FlyAnimationListener listener;
	
	RemoveViewListener(FlyAnimationListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onAnimationStart(Animation animation) {
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		listener.layout.removeView(listener.imageView);
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
