/*
 * Shrinks the FlyAnimationListener's image view from full size to zero on both axes as the
 * animation runs, e.g. half size at interpolated time 0.5.
 */
package net.melronex.ordernow.ui.scenes.menu;

import android.view.animation.Animation;
import android.view.animation.Transformation;

class ScaleOutAnimation extends Animation {
	final FlyAnimationListener listener;
	
	ScaleOutAnimation(final FlyAnimationListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		listener.imageView.setScaleX(1.0f - interpolatedTime);
		listener.imageView.setScaleY(1.0f - interpolatedTime);
		listener.imageView.requestLayout();
	}
}
