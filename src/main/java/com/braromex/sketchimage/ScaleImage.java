/*
 * Scales a bitmap uniformly to fit a bounding box by drawing it through a Canvas onto a fresh
 * ARGB_8888 bitmap, with bilinear filtering.
 */
package com.braromex.sketchimage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class ScaleImage {

	public enum ScalingLogic {
		FIT
	}

	/**
	 * Returns a new bitmap that fits inside dstWidth by dstHeight with the source's aspect kept.
	 * For example, 500x375 into 310x370 gives 310x233. The source is left as it is.
	 */
	public static Bitmap createScaledBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight,
			ScalingLogic scalingLogic) {
		int srcWidth = unscaledBitmap.getWidth();
		int srcHeight = unscaledBitmap.getHeight();
		// The smaller ratio belongs to the limiting side, so 400x100 into 200x200 takes 0.5 and
		// gives 200x50.
		float ratio = Math.min((float) dstWidth / srcWidth, (float) dstHeight / srcHeight);
		// This keeps a tiny ratio from producing a zero size, which createBitmap rejects.
		int width = Math.max(1, Math.round(srcWidth * ratio));
		int height = Math.max(1, Math.round(srcHeight * ratio));

		Bitmap scaledBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(scaledBitmap);
		canvas.drawBitmap(unscaledBitmap, new Rect(0, 0, srcWidth, srcHeight),
				new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
		return scaledBitmap;
	}
}
