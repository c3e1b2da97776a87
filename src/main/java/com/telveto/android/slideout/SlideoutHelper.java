package com.telveto.android.slideout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Shows the picture SlideoutActivity.prepare kept in slidedout_cover and slides it aside by the
 * screen less the kept width, revealing the slid-out screen in slideout_placeholder. close()
 * slides it back and ends the activity.
 */
public class SlideoutHelper {

	private static final int DURATION = 300;

	private final Activity activity;
	private ImageView cover;
	private int offset;

	public SlideoutHelper(Activity activity) {
		this.activity = activity;
	}

	/** Sets the slide-out layout as the activity's content; the caller then fills the placeholder. */
	public void activate() {
		activity.setContentView(R.layout.slideout);
		cover = (ImageView) activity.findViewById(R.id.slidedout_cover);
		cover.setImageBitmap(SlideoutActivity.sCoverBitmap);
		cover.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});
		int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) activity.findViewById(
				R.id.slideout_placeholder).getLayoutParams();
		if (SlideoutActivity.sSide == 1) {
			offset = screenWidth - SlideoutActivity.sWidth;
			params.rightMargin = SlideoutActivity.sWidth;
		} else {
			offset = SlideoutActivity.sWidth - screenWidth;
			params.leftMargin = SlideoutActivity.sWidth;
		}
	}

	public void open() {
		slide(0, offset, null);
	}

	public void close() {
		slide(offset, 0, new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				activity.finish();
				activity.overridePendingTransition(0, 0);
			}
		});
	}

	private void slide(int from, int to, AnimatorListenerAdapter listener) {
		ObjectAnimator animator = ObjectAnimator.ofFloat(cover, "translationX", from, to);
		animator.setDuration(DURATION);
		if (listener != null) {
			animator.addListener(listener);
		}
		animator.start();
	}
}
