package com.telveto.android.slideout;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Prepares a slide-out: keeps a picture of the view that slides aside, the width of it that stays
 * in sight, and the side the next screen comes from (1 slides the picture right, 0 left).
 * SlideoutHelper shows the picture on the screen started next.
 */
public class SlideoutActivity {

	static Bitmap sCoverBitmap;
	static int sWidth;
	static int sSide;

	public static void prepare(Activity activity, int id, int width, int side, View button) {
		View view = activity.findViewById(id);
		sCoverBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.RGB_565);
		view.draw(new Canvas(sCoverBitmap));
		sWidth = width;
		sSide = side;
	}
}
