/*
 * Removes a finished animated view from its FrameLayout when the animation it listens to ends.
 * Each constructor sets one of the two listener fields; onAnimationEnd uses the
 * FlyAnimationListener's view and layout when present, otherwise the IconFlyListener's.
 */
package net.melronex.ordernow.ui.scenes.menu;

import android.view.animation.Animation;

class RemoveViewListener implements Animation.AnimationListener {
	final FlyAnimationListener listener;
	final IconFlyListener iconFlyListener;
	
	RemoveViewListener(FlyAnimationListener listener) {
		this.listener = listener;
		this.iconFlyListener = null;
	}

	RemoveViewListener(IconFlyListener iconFlyListener) {
		this.listener = null;
		this.iconFlyListener = iconFlyListener;
	}
	
	@Override
	public void onAnimationStart(Animation animation) {
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		if (listener != null) {
			listener.layout.removeView(listener.imageView);
		} else {
			iconFlyListener.layout.removeView(iconFlyListener.view);
		}
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
