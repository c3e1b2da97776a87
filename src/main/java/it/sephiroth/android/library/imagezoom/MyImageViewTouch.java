/*
 * Draws the picture through two matrices multiplied into the image matrix. baseMatrix centres and
 * scales the drawable to the view, and zoomMatrix adds the user's zoom and pan in view
 * coordinates. fit rebuilds baseMatrix and clears zoomMatrix whenever the bitmap, the fit mode or
 * the view size changes, so any zoom is lost then. Touches reach the scale detector first and the
 * gesture detector only when no pinch is in progress. Zoom is read from zoomMatrix's x scale and
 * held between 1 and 3.
 */
package it.sephiroth.android.library.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import it.sephiroth.android.library.imagezoom.easing.MyCubic;
import it.sephiroth.android.library.imagezoom.easing.MyEasing;

/**
 * A zoomable picture. The picture is centred in the view, fitted to it with setFitToScreen(true),
 * otherwise only shrunk to fit. Two fingers zoom it, a double tap zooms in or back out with a
 * cubic ease-out, one finger moves it while zoomed, and a long press is the view's long click.
 */
public class MyImageViewTouch extends ImageView {

	private static final float MAX_ZOOM = 3f;
	private static final float DOUBLE_TAP_ZOOM = 2f;
	private static final long ZOOM_DURATION = 200;

	/**
	 * The fitted placement of the drawable; only fit changes it.
	 */
	private final Matrix baseMatrix = new Matrix();
	/**
	 * The user's zoom and pan, applied after baseMatrix. When it is reset, the zoom is 1.
	 */
	private final Matrix zoomMatrix = new Matrix();
	private final Matrix displayMatrix = new Matrix();
	/**
	 * Scratch array that getZoom fills on each call.
	 */
	private final float[] values = new float[9];
	private final MyEasing easing = new MyCubic();
	private boolean fitToScreen;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;

	public MyImageViewTouch(Context context) {
		this(context, null);
	}

	public MyImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Double tap toggles the zoom. Above 1 it eases back to 1, otherwise it eases to
				// 2, in both cases about the tap point.
				zoomTo(getZoom() > 1f ? 1f : DOUBLE_TAP_ZOOM, e.getX(), e.getY(), ZOOM_DURATION);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Panning works only while zoomed, so at zoom 1 the picture stays centred. The
				// scroll distances are the previous position minus the current one, hence the
				// negated translation.
				if (getZoom() > 1f) {
					zoomMatrix.postTranslate(-distanceX, -distanceY);
					update();
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				performLongClick();
			}
		});
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomTo(getZoom() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	public void setFitToScreen(boolean fitToScreen) {
		this.fitToScreen = fitToScreen;
		fit();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fit();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			fit();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		// Skipping the gesture detector during a pinch keeps a two-finger move from also panning
		// or double-tapping.
		if (!scaleDetector.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}
		// Returning true claims every touch, so both detectors see the whole gesture from its down
		// event onward.
		return true;
	}

	/** The zoom on top of the fitted picture; 1 shows the picture fitted. */
	public float getZoom() {
		zoomMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/** Zooms about the given point, easing from the current zoom over the duration. */
	public void zoomTo(final float zoom, final float centerX, final float centerY, final long duration) {
		final long start = SystemClock.uptimeMillis();
		final float from = getZoom();
		post(new Runnable() {
			public void run() {
				// Elapsed time is capped at the duration, so the last frame lands exactly on the
				// target. Each frame reposts itself until then.
				long time = Math.min(duration, SystemClock.uptimeMillis() - start);
				// The three-argument zoomTo clamps each eased value, so a target above 3 stops at
				// 3.
				zoomTo(from + (float) easing.easeOut(time, 0, zoom - from, duration), centerX, centerY);
				if (time < duration) {
					post(this);
				} else if (zoom <= 1f) {
					zoomMatrix.reset();
					update();
				}
			}
		});
	}

	private void zoomTo(float zoom, float centerX, float centerY) {
		// Turns the absolute zoom into the relative factor that postScale needs. For example,
		// going from zoom 2 to a wanted 3 gives a scale of 1.5 about the focus point.
		float scale = Math.max(1f, Math.min(MAX_ZOOM, zoom)) / getZoom();
		zoomMatrix.postScale(scale, scale, centerX, centerY);
		update();
	}

	private void fit() {
		Drawable drawable = getDrawable();
		baseMatrix.reset();
		zoomMatrix.reset();
		// With no drawable, or before layout gives the view a size, both matrices stay at
		// identity.
		if (drawable != null && getWidth() > 0 && getHeight() > 0) {
			float width = drawable.getIntrinsicWidth();
			float height = drawable.getIntrinsicHeight();
			// The smaller ratio keeps the whole picture in view. A 2000x1000 picture in a
			// 1000x1000 view scales by 0.5 and is moved 250 down.
			float scale = Math.min(getWidth() / width, getHeight() / height);
			if (!fitToScreen) {
				// Without fit-to-screen a small picture is never enlarged; only larger ones
				// shrink.
				scale = Math.min(scale, 1f);
			}
			baseMatrix.postScale(scale, scale);
			baseMatrix.postTranslate((getWidth() - width * scale) / 2, (getHeight() - height * scale) / 2);
		}
		update();
	}

	private void update() {
		// Base first and zoom after it, so the zoom's scale and pan act in view coordinates about
		// the touch point.
		displayMatrix.set(baseMatrix);
		displayMatrix.postConcat(zoomMatrix);
		setImageMatrix(displayMatrix);
	}
}
