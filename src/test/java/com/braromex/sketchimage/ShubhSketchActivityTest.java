/*
 * Drives ShubhSketchActivity under Robolectric with native graphics, so bitmaps hold real pixels
 * that the assertions can read. Each test starts from a newly resumed activity and loads a
 * synthetic photo through the gallery or camera path by clicking the pick dialog and feeding back
 * a result. It then presses buttons and inspects the bitmap in image_view. The helpers keep one
 * order: click idles the main looper after each click, loadFromCamera writes the JPEG and its EXIF
 * before returning the result, and sketch waits for the progress dialog to close. The last tests
 * call PencilSketchEffect, ScaleImage and the activity's static helpers directly.
 */
package com.braromex.sketchimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShubhSketchActivityTest {

	private ShubhSketchActivity activity;

	@Before
	public void start() {
		// setup() drives the activity to the resumed state, so its views and fields exist before
		// any test touches them.
		activity = Robolectric.buildActivity(ShubhSketchActivity.class).setup().get();
	}

	@Test
	public void startShowsTheSketchScreen() {
		assertTrue(activity.findViewById(R.id.image_view) instanceof ImageView);
		int[] sketches = { R.id.sketch1, R.id.sketch2, R.id.sketch3, R.id.sketch4, R.id.sketch5 };
		for (int id : sketches) {
			assertFalse(((Button) activity.findViewById(id)).getText().toString().isEmpty());
		}
		int[] images = { R.id.left_rotate, R.id.right_rotate, R.id.btn_save, R.id.btn_share,
				R.id.refreshImage, R.id.btn_pick };
		for (int id : images) {
			assertNotNull(((ImageView) activity.findViewById(id)).getDrawable());
		}
		// The interstitial comes from the AerServ stubs here, so checking it only proves the field
		// was assigned.
		assertNotNull(activity.interstitial);
	}

	@Test
	public void pickOpensThePhotoDialog() {
		click(R.id.btn_pick);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Select Photo for Sketch", shadowOf(dialog).getTitle().toString());
		assertNotNull(find(dialog.getWindow().getDecorView(), "From Gallery"));
		assertNotNull(find(dialog.getWindow().getDecorView(), "From Camera"));
	}

	@Test
	public void galleryLoadsThePickedPhotoFittedTo500() throws Exception {
		// A MediaStore row is inserted and a JPEG is written through the resolver, so the picked
		// uri points at real image data the activity can decode.
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.jpg");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		Uri picked = activity.getContentResolver()
				.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		try (OutputStream out = activity.getContentResolver().openOutputStream(picked)) {
			photo(1000, 750).compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		click(R.id.btn_pick);
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "From Gallery").performClick();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

		// The result is delivered against the intent just started, so it reaches the activity
		// under the same request code.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

		Bitmap shown = shown();
		// The 1000x750 photo is fitted to a long side of 500. Its 250x187 red block scales to
		// about 125x93, so (20,20) must still be red.
		assertSize(500, 375, shown);
		assertTrue(isRed(shown, 20, 20));
	}

	@Test
	public void cameraLoadsItsOutputFile() throws Exception {
		Bitmap shown = loadFromCamera(photo(1000, 750), ExifInterface.ORIENTATION_NORMAL);
		File expected = new File(Environment.getExternalStorageDirectory(),
				activity.getPackageName() + "/raw_photo.jpg");
		assertTrue(expected.exists());
		assertSize(500, 375, shown);
	}

	@Test
	public void loadingFitsTheLongSideTo500() throws Exception {
		// A portrait 750x1000 photo gives 375x500, and a square one is capped at 500 on both
		// sides.
		assertSize(375, 500, loadFromCamera(photo(750, 1000), ExifInterface.ORIENTATION_NORMAL));
		assertSize(500, 500, loadFromCamera(photo(1000, 1000), ExifInterface.ORIENTATION_NORMAL));
	}

	@Test
	public void loadingTurnsThePhotoUprightByItsExif() throws Exception {
		// The red block starts top left. A 90 degree turn must move it to the top right and make
		// the picture 375 wide. A 180 degree turn moves it to the bottom right, and 270 moves it
		// to the bottom left. A horizontal flip is expected to leave it where it was.
		Bitmap turned90 = loadFromCamera(photo(1000, 750), ExifInterface.ORIENTATION_ROTATE_90);
		assertEquals(375, turned90.getWidth());
		assertTrue(isRed(turned90, 375 - 20, 20));
		Bitmap turned180 = loadFromCamera(photo(1000, 750), ExifInterface.ORIENTATION_ROTATE_180);
		assertTrue(isRed(turned180, 500 - 20, 375 - 20));
		Bitmap turned270 = loadFromCamera(photo(1000, 750), ExifInterface.ORIENTATION_ROTATE_270);
		assertTrue(isRed(turned270, 20, 500 - 20));
		Bitmap flipped = loadFromCamera(photo(1000, 750), ExifInterface.ORIENTATION_FLIP_HORIZONTAL);
		assertTrue(isRed(flipped, 20, 20));
	}

	@Test
	public void sketchButtonsSketchWithTheirRadius() throws Exception {
		loadFromCamera(photo(1000, 750), ExifInterface.ORIENTATION_NORMAL);
		Bitmap previous = shown();
		for (int id : new int[] { R.id.sketch1, R.id.sketch2, R.id.sketch3, R.id.sketch4, R.id.sketch5 }) {
			Bitmap sketch = sketch(id);
			// Each sketch must fit the activity's width and height, and its pixels must be grey,
			// with red equal to green equal to blue.
			assertTrue(sketch.getWidth() <= activity.width && sketch.getHeight() <= activity.height);
			int[] pixels = new int[sketch.getWidth() * sketch.getHeight()];
			sketch.getPixels(pixels, 0, sketch.getWidth(), 0, 0, sketch.getWidth(), sketch.getHeight());
			for (int p : pixels) {
				assertEquals(Color.red(p), Color.green(p));
				assertEquals(Color.green(p), Color.blue(p));
			}
			// The first sketch is compared with the loaded photo and each later one with the
			// sketch before it, so every radius must change the picture.
			assertFalse(sketch.sameAs(previous));
			previous = sketch;
		}
	}

	@Test
	public void rotateButtonsTurnThePicture() throws Exception {
		loadFromCamera(photo(1000, 750), ExifInterface.ORIENTATION_NORMAL);
		click(R.id.right_rotate);
		// A right turn is clockwise, putting the block top right. The left turn must undo it, size
		// included.
		assertTrue(isRed(shown(), 375 - 20, 20));
		click(R.id.left_rotate);
		assertTrue(isRed(shown(), 20, 20));
		assertSize(500, 375, shown());
	}

	@Test
	public void saveWritesTheJpegAndToasts() throws Exception {
		loadFromCamera(photo(1000, 750), ExifInterface.ORIENTATION_NORMAL);
		click(R.id.btn_save);
		assertEquals("Image Saved Successfully in Photo Sketch Folder",
				ShadowToast.getTextOfLatestToast());
		File[] saved = new File(Environment.getExternalStorageDirectory(), "Photo Sketch").listFiles();
		// Exactly one file is expected, named photo followed by digits, and holding the 500-wide
		// picture as shown.
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("photo\\d+\\.jpg"));
		assertEquals(500, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
	}

	@Test
	public void shareSavesAndOpensTheChooser() throws Exception {
		loadFromCamera(photo(1000, 750), ExifInterface.ORIENTATION_NORMAL);
		click(R.id.btn_share);
		// Sharing must show no toast, unlike saving, while still writing the file that
		// EXTRA_STREAM points to.
		assertNull(ShadowToast.getTextOfLatestToast());
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share image", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpg", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(stream.getPath().startsWith(
				Environment.getExternalStorageDirectory() + "/Photo Sketch/photo"));
		assertTrue(new File(stream.getPath()).exists());
	}

	@Test
	public void refreshReloadsThePhotoFromItsFile() throws Exception {
		Bitmap loaded = loadFromCamera(photo(1000, 750), ExifInterface.ORIENTATION_NORMAL);
		click(R.id.right_rotate);
		sketch(R.id.sketch3);
		click(R.id.refreshImage);
		// sameAs compares pixels, so refresh must decode the camera file again and drop both the
		// rotation and the sketch.
		assertTrue(shown().sameAs(loaded));
	}

	@Test
	public void everyActionOpensThePhotoDialogBeforeAPhotoIsLoaded() {
		int[] guarded = { R.id.sketch1, R.id.sketch2, R.id.sketch3, R.id.sketch4, R.id.sketch5,
				R.id.left_rotate, R.id.right_rotate, R.id.btn_save, R.id.btn_share, R.id.refreshImage };
		for (int id : guarded) {
			Dialog before = ShadowDialog.getLatestDialog();
			click(id);
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Comparing with the dialog seen before the click proves each button opened a new one.
			// Dismissing it keeps the next check independent.
			assertNotEquals(before, dialog);
			assertEquals("Select Photo for Sketch", shadowOf(dialog).getTitle().toString());
			dialog.dismiss();
		}
		// Before a photo is loaded, no button may start an activity or show a toast.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fitScalesInsideTheBoundsAndRecyclesTheInput() {
		Bitmap input = photo(400, 200);
		// The test expects 200x100 from these bounds and a recycled input, so callers must not use
		// the input afterwards.
		Bitmap fitted = activity.fitButtonPressed(input, 400, 160);
		assertSize(200, 100, fitted);
		assertTrue(input.isRecycled());
	}

	@Test
	public void inSampleSizeKeepsBothSidesAtOrAboveTheTarget() {
		// Only outWidth and outHeight are set, so nothing is decoded. 4000x3000 gives 8 because
		// dividing by 8 leaves 500x375, while 16 would fall to 250. 1000x3000 gives 2 because 4
		// would leave 250 across.
		assertEquals(1, sample(400, 300, 500, 375));
		assertEquals(8, sample(4000, 3000, 500, 375));
		assertEquals(2, sample(1000, 3000, 500, 375));
	}

	@Test
	public void sketchIsWhiteOnFlatAreasAndDarkOnEdgesAndKeepsItsSource() {
		Bitmap source = photo(200, 200);
		Bitmap copy = source.copy(Bitmap.Config.ARGB_8888, false);
		Bitmap sketch = new PencilSketchEffect(source, 200, 100).getSketchBitmap(4);
		// Fitting 200x200 into 200x100 takes ratio 0.5, so the red block covers about 0..25 of the
		// sketch.
		assertSize(100, 100, sketch);
		assertTrue(Color.red(sketch.getPixel(75, 75)) > 240);
		assertTrue(Color.red(sketch.getPixel(20, 20)) > 240);
		// (24,10) sits on the red side of the block's right edge, where the blur mixes in white
		// and darkens the dodge.
		assertTrue(Color.red(sketch.getPixel(24, 10)) < 200);
		// The source must come out unchanged, pixel for pixel.
		assertTrue(source.sameAs(copy));
	}

	@Test
	public void scaleFitsTheLimitingSide() {
		Bitmap wide = ScaleImage.createScaledBitmap(photo(400, 100), 200, 200,
				ScaleImage.ScalingLogic.FIT);
		assertSize(200, 50, wide);
		Bitmap tall = ScaleImage.createScaledBitmap(photo(100, 400), 200, 200,
				ScaleImage.ScalingLogic.FIT);
		assertSize(50, 200, tall);
	}

	/** White with a red block over its top-left quarter. */
	private static Bitmap photo(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		Paint red = new Paint();
		red.setColor(Color.RED);
		new Canvas(bitmap).drawRect(0, 0, width / 4, height / 4, red);
		return bitmap;
	}

	private static void assertSize(int width, int height, Bitmap bitmap) {
		// Comparing strings puts both sizes in the failure message.
		assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
	}

	private static boolean isRed(Bitmap bitmap, int x, int y) {
		int p = bitmap.getPixel(x, y);
		// The loose thresholds allow for JPEG compression and filtered scaling.
		return Color.red(p) > 200 && Color.green(p) < 80 && Color.blue(p) < 80;
	}

	private static int sample(int width, int height, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = width;
		options.outHeight = height;
		return ShubhSketchActivity.calculateInSampleSize(options, reqWidth, reqHeight);
	}

	private Bitmap loadFromCamera(Bitmap photo, int orientation) throws Exception {
		click(R.id.btn_pick);
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "From Camera").performClick();
		Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("android.media.action.IMAGE_CAPTURE", capture.getAction());
		// The photo goes where the capture intent's EXTRA_OUTPUT points, and the result intent
		// carries no data, so the activity must read its own file.
		String path = ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		try (FileOutputStream out = new FileOutputStream(path)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		ExifInterface exif = new ExifInterface(path);
		// saveAttributes rewrites the JPEG in place with the chosen orientation tag.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());
		return shown();
	}

	private Bitmap sketch(int button) throws Exception {
		click(button);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Processing image", ((ShadowProgressDialog) shadowOf(progress)).getMessage());
		// Sketching finishes off the main thread, so this polls for up to 500 times 20 ms, idling
		// the main looper so the posted result can dismiss the dialog.
		for (int i = 0; i < 500 && progress.isShowing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(progress.isShowing());
		return shown();
	}

	private Bitmap shown() {
		ImageView image = activity.findViewById(R.id.image_view);
		// This assumes the image view holds a BitmapDrawable; any other drawable fails the cast.
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// Idling runs whatever the click posted, so dialogs and results are in place before the
		// next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Searches depth first for the first TextView whose text matches exactly, and returns null
	 * when none does.
	 */
	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
