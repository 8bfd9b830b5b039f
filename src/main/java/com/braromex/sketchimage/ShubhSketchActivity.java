/*
 * Lets the user pick a photo from the gallery or camera, decodes it downsampled to fit a box whose
 * longest side is 500, rotates it by its EXIF tag and shows it. Five buttons run a pencil-sketch
 * effect at different radii on a background thread, and the result is posted back through a
 * Handler. The field scaledBitmap holds the current picture; while it is null, the sketch, rotate,
 * save and share buttons open the picker instead. Image_Path records the last chosen file so
 * refresh can decode the original again. Save writes a JPEG into a "Photo Sketch" folder on
 * external storage, and share saves first and then offers that file through a chooser.
 */
package com.braromex.sketchimage;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aerserv.sdk.AerServConfig;
import com.aerserv.sdk.AerServInterstitial;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class ShubhSketchActivity extends Activity {

	
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult to tell a
	 * gallery pick from a camera shot.
	 */
	private static final int PICK_FROM_CAMERA = 1;
	private static final int PICK_FROM_GALLERY = 2;
	private ImageView pic_image;
	private ImageView btn_show;
	private PencilSketchEffect mPencilSketchEffect;
	/**
	 * The picture on screen: null until an image loads, then replaced by each sketch, rotation or
	 * refresh, and read by save and share.
	 */
	private Bitmap scaledBitmap = null;
	private ImageView save, left, right, refresh, share;
	/**
	 * Absolute path of the last chosen image; it stays empty until a pick, and refresh uses that
	 * to choose between decoding again and opening the picker.
	 */
	private String Image_Path = "";
	/**
	 * Display size less margins, computed in onCreate and handed to PencilSketchEffect.
	 */
	int width,height;
	/**
	 * Target size from getAspectRatio, with the longest side 500; used only to choose the decode
	 * sample size.
	 */
	private int imageWidth,imageHeight;
	
	/**
	 * Radius passed to getSketchBitmap; the sketch buttons set 4, 8, 12, 16 or 20 before each run.
	 */
	private int radius = 4;
	
	private Button Sketch_Btn1, Sketch_Btn2, Sketch_Btn3,
	Sketch_Btn4, Sketch_Btn5;
	AerServInterstitial interstitial;
	
	/**
	 * Created during construction on the main thread, so handleMessage runs there and the worker
	 * thread never touches the view itself.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			pic_image.setImageBitmap(scaledBitmap);

		}
	};

	
	/**
	 * If getSketchBitmap throws, the exception is swallowed, scaledBitmap keeps its old value and
	 * the handler just shows that again.
	 */
	private void ExecuteSketches() {
		final ProgressDialog dialog = ProgressDialog.show(this, "Please wait ...",
				"Processing image", true);
		dialog.setCancelable(true);
		
		new Thread() {
			public void run() {
				try {
					scaledBitmap = mPencilSketchEffect
							.getSketchBitmap(radius);
				} catch (Exception e) {
					

				}
				// The message carries no data; the handler reads scaledBitmap directly.
				handler.sendEmptyMessage(0);
				dialog.dismiss();
			}
		}.start();
	}
	
  /**
   * Returns the smaller of the rounded height and width ratios, so neither decoded side drops far
   * below the request. Example: 1000 wide by 800 high with a 500 by 300 request gives widthRatio 2
   * and heightRatio round(2.67) = 3, so 2 is chosen and the decode is 500 by 400.
   */
  public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
    // Raw height and width of image
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    // An image that already fits gets 1, so it is never decoded smaller and never enlarged.
    if (height > reqHeight || width > reqWidth) {
      final int heightRatio = Math.round((float) height / reqHeight);
      final int widthRatio = Math.round((float) width / reqWidth);
      inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
    }

    return inSampleSize;
}

	/**
	 * The camera path writes to the fixed temp file, which onActivityResult later reads back by
	 * the same name.
	 */
	private void captureImage() {
		final Dialog dialog = new Dialog(this);
		dialog.setTitle("Select Photo for Sketch");
		LinearLayout buttons = new LinearLayout(this);
		buttons.setOrientation(LinearLayout.VERTICAL);
		
		Button galleryItem = new Button(this); 
    galleryItem.setText("From Gallery");
    galleryItem.setOnClickListener(new View.OnClickListener() {
	public void onClick(View v) {
	  dialog.dismiss();

		/* gallery code */
	  Intent intent = new Intent(
			  Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	  startActivityForResult(intent,
				PICK_FROM_GALLERY);
	}
    });
    buttons.addView(galleryItem);

		Button cameraItem = new Button(this);
    cameraItem.setPadding(0, 0, 0, 10);
		cameraItem.setText("From Camera");
		cameraItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				/* camera code */
				Uri selectedPictureUri = Uri
						.fromFile(getTempFile(getApplicationContext()));
				Intent intent = createIntentForCamera(selectedPictureUri);
				startActivityForResult(intent,
						PICK_FROM_CAMERA);
			}
		});
		buttons.addView(cameraItem);

		// Empty fixed-height text view used as a spacer below the two buttons.
		TextView info = new TextView(this);
		info.setText("");
		info.setHeight(50);
    info.setPadding(4, 0, 4, 10);
		buttons.addView(info);
		dialog.setContentView(buttons);
		dialog.show();

	}

	/**
	 * EXTRA_OUTPUT tells the camera app to write the photo into the given file.
	 */
	private Intent createIntentForCamera(Uri selectedPictureUri) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, selectedPictureUri);
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		return intent;
	}

	/**
	 * Reads only the stored bounds, before any EXIF rotation, and fits them to a 500 box keeping
	 * the ratio. Example: 4000 by 3000 gives ratio 1.333, so 500 by 375; 3000 by 4000 gives 0.75,
	 * so 375 by 500; a square takes the else branch and becomes 500 by 500.
	 */
	private void getAspectRatio()
	{
		int targetHeight = 500;
		 BitmapFactory.Options opts = new BitmapFactory.Options();

		    opts.inJustDecodeBounds = true;
		    BitmapFactory.decodeFile(Image_Path,opts);
		    int height = opts.outHeight;
		    int width = opts.outWidth;
		    int targetWidth = 0;
		    float imgRatio = ((float) width/height);
		    if(imgRatio>1){
		      float newHeight = 500/imgRatio;
		      targetHeight = (int)newHeight;
		      imageWidth = 500;
		      imageHeight = targetHeight;
		    }else{
		      float newWidth = targetHeight * imgRatio;
		      targetWidth = (int)newWidth;
            imageWidth = targetWidth;
		      imageHeight = 500;
		    }
		    

		    // The target size must be set before this call, because the decode reads it.
		    getGalPic();

	}
	
	/**
	 * The sketch effect is built only here, so refresh and rotations do not give it a new source
	 * bitmap. Any exception is swallowed.
	 */
	private void getGalPic() {
				
				try
				{
				scaledBitmap = getResizedOriginalBitmap();
				pic_image.setImageBitmap(scaledBitmap);
				 mPencilSketchEffect = new PencilSketchEffect(scaledBitmap,width,height);
				}catch (Exception e) {
				}
				
	}


	/**
	 * Maps the EXIF orientation tag to degrees for postRotate; mirrored or other tags, a missing
	 * tag or an unreadable file give 0.
	 */
	private float getImageOrientation(String imagePath) {
		int rotate = 0;
		try {
			ExifInterface exif = new ExifInterface(imagePath);
			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);

			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			}

		} catch (IOException e) {
		}
		return rotate;
	}

	// decode the original image to show in image view and pass to pencil sketch effect
	private Bitmap getResizedOriginalBitmap() {
		// Reads the file twice: a bounds-only pass to pick the sample size, then a full decode
		// rotated through createBitmap. Any failure yields null.
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
		    options.inJustDecodeBounds = true;
		    FileInputStream stream = new FileInputStream(Image_Path);
		    BitmapFactory.decodeStream(stream, null, options);
		    stream.close();
		   
		    // Must be cleared, or the second decode would again return bounds only and no pixels.
		    options.inJustDecodeBounds = false;
		    options.inDither = false;
		    options.inSampleSize = calculateInSampleSize(options, imageWidth, imageHeight);
		    
		    // With density scaling off, only inSampleSize sets the decoded size, and ARGB_8888
		    // keeps full colour for the effect.
		    options.inScaled = false;
		    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		    Bitmap sampledSrcBitmap = null;
		    Matrix matrix = null;
		    int newwidth = 0;
		    int newheight = 0;
		    try {
		      // Reopened because the bounds pass has already consumed the first stream.
		      stream = new FileInputStream(Image_Path);
		      sampledSrcBitmap = BitmapFactory.decodeStream(stream, null, options);
		      stream.close();
		      try {
		        matrix = new Matrix();
		       
		        matrix.postRotate(getImageOrientation(Image_Path));
		        // The unrotated sampled size is passed to createBitmap, and the matrix swaps the
		        // sides for 90 and 270.
		        newwidth = sampledSrcBitmap.getWidth();
		        newheight = sampledSrcBitmap.getHeight();
		      } catch (Exception e) {
		      }
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
		    // If the decode failed, sampledSrcBitmap is null, createBitmap throws, and the catch
		    // leaves bitmap null.
		    try {
		      bitmap = Bitmap.createBitmap(sampledSrcBitmap, 0, 0, newwidth,
		          newheight, matrix, true);
		    } catch (Exception e) {
		      e.printStackTrace();
		    }

		} catch (Exception e) {
		}
		return bitmap;
	}

	/**
	 * A fixed name under a package-named folder, so captureImage and onActivityResult resolve to
	 * the same file; each new shot overwrites the last.
	 */
	private File getTempFile(Context context) {
		final File path = new File(
				Environment.getExternalStorageDirectory(), context.getPackageName());
		if (!path.exists()) {
			path.mkdir();
		}
		return new File(path, "raw_photo.jpg");
	}

	/**
	 * The millisecond timestamp gives each save a distinct name. showToast controls the toast: share
	 * passes false so the toast is skipped. If the write fails, a toast says so and null is returned.
	 */
	private File saveImageToSdCard(Bitmap bmp,boolean showToast) {
		File pictureFile = null;
		try
		{
			File mediaStorageDir = new File(Environment
					.getExternalStorageDirectory().toString()
					+ "/Photo Sketch");
			mediaStorageDir.mkdirs();

			long dateTaken = new Date().getTime();
			pictureFile = new File(mediaStorageDir, "/photo" + dateTaken + ".jpg");

			if (pictureFile.exists())
				pictureFile.delete();
			FileOutputStream fos = new FileOutputStream(pictureFile);
			try
			{
				boolean written = bmp.compress(Bitmap.CompressFormat.JPEG, 100,
						fos);
				// The stream is flushed and closed before written is checked; a false result is
				// thrown to the outer catch, which shows the failure toast and returns null.
				fos.flush();
				fos.close();	
				if (!written)
					throw new IOException("JPEG not written");
				if(showToast)
				{
				Toast.makeText(this, "Image Saved Successfully in Photo Sketch Folder",
						Toast.LENGTH_SHORT).show();
				}
			}
			catch (NullPointerException e)
			{
				bmp.compress(Bitmap.CompressFormat.JPEG, 100,
						fos);
			}
			
		}catch (Exception e) {
			Toast.makeText(this, "Image could not be saved", Toast.LENGTH_SHORT).show();
			pictureFile = null;
		}
		return pictureFile;

	}

	/**
	 * The input is recycled after scaling, so callers must use only the returned bitmap. Height is
	 * reduced by 60 before scaling.
	 */
	protected Bitmap fitButtonPressed(Bitmap bitmap, int w, int h) {
		Bitmap scaledBitmap = ScaleImage.createScaledBitmap(bitmap, w, h-60,
				ScaleImage.ScalingLogic.FIT);
		bitmap.recycle();
		return scaledBitmap;
	}

	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_FROM_GALLERY && resultCode == RESULT_OK
				&& null != data) {
			// Frees the old pixels before the new load; until that load succeeds, scaledBitmap
			// stays null and the buttons fall back to the picker.
			if (scaledBitmap != null) {
				scaledBitmap.recycle();
				scaledBitmap = null;
			}
			Uri selectedImage = data.getData();
			// The content URI is resolved to a file path through the DATA column, because the
			// decoding code opens files by path.
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			String picturePath = cursor.getString(columnIndex);
			cursor.close();
			BitmapFactory.decodeFile(picturePath);
			Image_Path = picturePath;
			getAspectRatio();
						
		}
		// The photo was written to the temp file named in the capture intent, so the path is
		// rebuilt from getTempFile rather than read from data.
		if (requestCode == PICK_FROM_CAMERA && resultCode == RESULT_OK) {
			Uri selectedPictureUri = Uri
					.fromFile(getTempFile(getApplicationContext()));
			Image_Path = selectedPictureUri.getPath();
			getAspectRatio();
		}
		

	}

	@Override
	protected void onResume() {	
		
		super.onResume();
	}

	@Override
	public void onBackPressed() {
	
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sketch_activity);
		
		// Builds the interstitial from the placement string in resources and shows it at once,
		// before the views are wired.
		AerServConfig config = new AerServConfig(this,
                getResources().getString(R.string.aerserv_PLC_interstitial));
		
		interstitial = new AerServInterstitial(config);
		interstitial.show();
		
		
		scaledBitmap = null;
		
		final Display display =  getWindowManager().getDefaultDisplay();
		   final float scale = getResources().getDisplayMetrics().density;
		    
		  // Margins of 10 dp across and 100 dp down are converted to pixels, and the 0.5 rounds
		  // them. Example: density 2 on a 1080 by 1920 display gives 1060 by 1720.
		  width = display.getWidth() - (int) (10 * scale + 0.5f);
		  
		  height = (int) (display.getHeight() - (100 * scale + 0.5f));
		
		
		

		pic_image = (ImageView) findViewById(R.id.image_view);
		

		Sketch_Btn1 = (Button) findViewById(R.id.sketch1);
		Sketch_Btn2 = (Button) findViewById(R.id.sketch2);
		Sketch_Btn3 = (Button) findViewById(R.id.sketch3);
		Sketch_Btn4 = (Button) findViewById(R.id.sketch4);
		Sketch_Btn5 = (Button) findViewById(R.id.sketch5);

		Sketch_Btn1.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				// Until an image is loaded, each sketch button opens the picker instead. Each
				// button differs only in the radius it passes.
				if(scaledBitmap != null)
				{
				radius = 4;
				ExecuteSketches();
				}
				else
				{
				
					captureImage();
				}

			}

		});

		Sketch_Btn2.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				if(scaledBitmap != null)
				{
				radius = 8;
				ExecuteSketches();
				}
				else
				{
					
					captureImage();
				}

			}

		});

		Sketch_Btn3.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				if(scaledBitmap != null)
				{
				radius = 12;
				ExecuteSketches();
				}
				else
				{
					
					captureImage();
				}

			}

		});

		Sketch_Btn4.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				if(scaledBitmap != null)
				{
				radius = 16;
				ExecuteSketches();
				}
				else
				{
			
					captureImage();
				}

			}

		});

		Sketch_Btn5.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				if(scaledBitmap != null)
				{
				radius = 20;
				ExecuteSketches();
				}
				else
				{
					
					captureImage();
				}

			}

		});
		left = (ImageView) findViewById(R.id.left_rotate);
		right = (ImageView) findViewById(R.id.right_rotate);
		save = (ImageView) findViewById(R.id.btn_save);
		share = (ImageView) findViewById(R.id.btn_share);
		refresh = (ImageView) findViewById(R.id.refreshImage);
		btn_show  = (ImageView) findViewById(R.id.btn_pick);
		
		left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onRotateLeft(pic_image);
			}

		});
		right.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onRotateRight(pic_image);
			}

		});
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				if(scaledBitmap != null)
				{
				saveImageToSdCard(scaledBitmap,true);
				}
				else
				{
					
					captureImage();
				}
			}

		});
		
		share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(scaledBitmap != null)
				{
				shareImage(scaledBitmap);
				}
				else
				{
					
					captureImage();
				}
			}

		});
		refresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
					// Decodes the original file again, dropping sketches and rotations; it neither
					// recycles the old bitmap nor rebuilds the sketch effect.
					if(Image_Path.length() > 0)
					{
				scaledBitmap = getResizedOriginalBitmap();
				pic_image.setImageBitmap(scaledBitmap);
					}
					else
					{
						
						captureImage();
					}
			}
			});
		
		
		btn_show.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				captureImage();
			}
			});
		

	}
	
	/**
	 * Rotates 90 degrees clockwise into a new bitmap that replaces scaledBitmap; the old one is
	 * not recycled. onRotateLeft mirrors this with -90.
	 */
	public void onRotateRight(View v)
	{
		
		if(scaledBitmap == null)
		{
			captureImage();
		}
		else
		{
			try
			{
		Matrix mat = new Matrix();
		mat.postRotate(90);
		scaledBitmap = Bitmap.createBitmap(scaledBitmap,0,0,scaledBitmap.getWidth(),scaledBitmap.getHeight(),mat,true);
		((ImageView)v).setImageBitmap(scaledBitmap);
		v.invalidate();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			
			}
		}
		
	}
	
	public void onRotateLeft(View v)
	{
		if(scaledBitmap == null)
		{
			captureImage();
		}
		else
		{
			try
			{
		Matrix mat = new Matrix();
		mat.postRotate(-90);
		scaledBitmap = Bitmap.createBitmap(scaledBitmap,0,0,scaledBitmap.getWidth(),scaledBitmap.getHeight(),mat,true);
		((ImageView)v).setImageBitmap(scaledBitmap);
		v.invalidate();
			}
		catch(Exception e)
		{
			e.printStackTrace();
					}
		}
		
	}

	
	/**
	 * Saves a fresh copy without the success toast and shares it as a file URI. If the save fails,
	 * only the save's failure toast appears and nothing is shared.
	 */
	void shareImage(Bitmap bmp) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/jpg");
		File pictureFile = saveImageToSdCard(bmp,false);
		if (pictureFile == null)
			return;
		Uri uri = Uri.fromFile(pictureFile);
		share.putExtra(Intent.EXTRA_STREAM, uri);
		startActivity(Intent.createChooser(share, "Share image"));
	}
	
}
