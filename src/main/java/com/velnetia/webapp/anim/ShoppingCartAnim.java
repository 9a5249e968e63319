package com.velnetia.webapp.anim;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.velnetia.webapp.R;
import com.velnetia.webapp.ui.SecondActivity;

/**
 * The "added to cart" effect of the second page: the cart_anim_icon TextView shows the number
 * added and plays R.anim.cart_anim, then hides again.
 */
public class ShoppingCartAnim {
	private SecondActivity activity;

	public ShoppingCartAnim(SecondActivity activity) {
		this.activity = activity;
	}

	public void show(int num) {
		final TextView icon = (TextView) activity.findViewById(R.id.cart_anim_icon);
		icon.setText("+" + num);
		Animation animation = AnimationUtils.loadAnimation(activity,
				R.anim.cart_anim);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				icon.setVisibility(View.GONE);
			}
		});
		icon.setVisibility(View.VISIBLE);
		icon.startAnimation(animation);
	}
}
