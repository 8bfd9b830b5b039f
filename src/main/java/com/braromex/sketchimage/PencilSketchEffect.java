/*
 * Turns a bitmap into a grey pencil-style sketch and shrinks it to fit the bounds given at
 * construction. getSketchBitmap derives grey and inverted planes from the source's pixels, blurs
 * the inverse with two boxBlur passes, blends the planes and hands the result to ScaleImage.
 * Nothing changes between calls, so one instance can make sketches at several radii.
 */
package com.braromex.sketchimage;

import android.graphics.Bitmap;
import android.graphics.Color;

public class PencilSketchEffect {

	private final Bitmap source;
	private final int width, height;

	/**
	 * width and height bound the sketch; the source bitmap is only read, so every sketch starts
	 * from the same picture.
	 */
	public PencilSketchEffect(Bitmap source, int width, int height) {
		this.source = source;
		this.width = width;
		this.height = height;
	}

	/**
	 * A grey copy, its inverse blurred with the given radius, and the two blended by colour
	 * dodge: grey * 255 / (255 - blurred inverse), clamped. Flat areas turn near white, edges
	 * stay as dark lines, and a larger radius gives broader strokes.
	 */
	public Bitmap getSketchBitmap(int radius) {
		int w = source.getWidth();
		int h = source.getHeight();
		int[] pixels = new int[w * h];
		source.getPixels(pixels, 0, w, 0, 0, w, h);

		int[] grey = new int[w * h];
		int[] inverse = new int[w * h];
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			// The weights sum to 1000, so the result stays in 0..255; pure red gives 299*255/1000
			// = 76.
			grey[i] = (299 * Color.red(p) + 587 * Color.green(p) + 114 * Color.blue(p)) / 1000;
			inverse[i] = 255 - grey[i];
		}
		// The first pass blurs rows (length w, step 1, rows w apart) and the second blurs columns
		// (length h, step w, columns 1 apart), which together give a square box blur.
		int[] blurred = boxBlur(boxBlur(inverse, w, h, radius, 1, w), h, w, radius, w, 1);

		for (int i = 0; i < pixels.length; i++) {
			// The first branch keeps the divisor from reaching zero. In flat red the result is
			// 76*255/(255-179) = 255, which is white. Near an edge, where the inverse averages
			// down to about 100, it is 76*255/155 = 125.
			int dodge = blurred[i] >= 255 ? 255 : Math.min(255, grey[i] * 255 / (255 - blurred[i]));
			pixels[i] = Color.rgb(dodge, dodge, dodge);
		}
		Bitmap sketch = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
		Bitmap fitted = ScaleImage.createScaledBitmap(sketch, width, height,
				ScaleImage.ScalingLogic.FIT);
		sketch.recycle();
		return fitted;
	}

	/**
	 * Averages each line of length values over a window of radius on each side, the window
	 * clamped at the ends. step is the distance between neighbours on a line and lineStep the
	 * distance between lines, so one pass blurs rows and the other columns.
	 */
	private static int[] boxBlur(int[] in, int length, int lines, int radius, int step, int lineStep) {
		int[] out = new int[in.length];
		for (int line = 0; line < lines; line++) {
			int start = line * lineStep;
			int sum = 0;
			for (int k = -radius; k <= radius; k++) {
				sum += in[start + step * Math.max(0, Math.min(length - 1, k))];
			}
			for (int x = 0; x < length; x++) {
				out[start + step * x] = sum / (2 * radius + 1);
				// This slides the window one step by adding the clamped value that enters and
				// dropping the clamped one that leaves. For 10,20,30 at radius 1, the sums 40, 60
				// and 80 give 13, 20 and 26.
				sum += in[start + step * Math.min(length - 1, x + radius + 1)]
						- in[start + step * Math.max(0, x - radius)];
			}
		}
		return out;
	}
}
