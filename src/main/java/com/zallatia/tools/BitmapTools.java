/*
 * Loads an image file as a bitmap that fits a size bound and is turned upright by its EXIF
 * orientation. The constructor reads only the picture size into options, keeps a copy of that size
 * and builds the rotation matrix. getScaledBitmap then reuses options to decode a subsampled
 * bitmap, rotates it and scales it so its longer side equals maxSize. Since that decode replaces
 * the size in options, getAspect and getScaleFactor see the sampled size afterwards, while
 * getOriginalWidth and getOriginalHeight keep the first size.
 */
package com.zallatia.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

public class BitmapTools {

	

	private final static String TAG = "BitmapTools"; 

	private Bitmap 				decodedBitmap;
	private String 				bitmapURL;
	private BitmapFactory.Options options, origOptions;
	private Matrix 				matrix;
	private boolean 			needsRotation=false;

	public Bitmap getScaledBitmap(int maxSize, boolean upScaleImage){ 

		Bitmap bitmap = null;
		// This is integer division: a 4000 px wide file with maxSize 1000 is sampled by 4, while a
		// file narrower than maxSize gets 0, which is raised to 1; maxSize must be above zero.
		options.inSampleSize = (int) Math.ceil(options.outWidth / maxSize) == 0 ? 1 : (int) Math.ceil(options.outWidth / maxSize); 
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888; 


		bitmap = BitmapFactory.decodeFile(bitmapURL, options); 
		// a missing or unreadable picture gives no bitmap
		if (bitmap == null) return null;

		float scale = getAspect();
		int h, w;

		// Any EXIF turn, a half turn too; needsRotation only marks the quarter turns that swap the aspect.
		if (!matrix.isIdentity()){
			Log.d(TAG, "bitmap is rotated : w="+bitmap.getWidth()+ " h:"+bitmap.getHeight() );
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		} 

		// upScaleImage forces this branch for small images too. Scale is height over width, so
		// with maxSize 1000 a 3000x4000 portrait gives 1.33 and becomes 750x1000, and a 4000x3000
		// landscape gives 0.75 and becomes 1000x750.
		if((bitmap.getWidth() > maxSize || bitmap.getHeight() > maxSize) || upScaleImage){
			if (scale > 1.0){ 
				h = maxSize;
				w = (int) (maxSize  / scale);
			} else {
				w = maxSize;
				h = (int) (maxSize  * scale);
			}
			Log.d(TAG, "image size changed from: "+bitmap.getWidth()+"x"+bitmap.getHeight() +"px to: " +w+"x"+h+"px!"); 
		} else {  
			Log.d(TAG, "image size ok: "+bitmap.getWidth()+"x"+bitmap.getHeight() +"px!"); 
			w = bitmap.getWidth();
			h = bitmap.getHeight();
		}  

		return Bitmap.createScaledBitmap(bitmap, w, h, true);  

	}



	public BitmapTools(String imageUrl) 
	{ 
		this.bitmapURL = imageUrl; 

		options = new BitmapFactory.Options(); 
		options.inMutable = true;
		options.inJustDecodeBounds = true; 
		try {
			// With inJustDecodeBounds set, the decode fills only outWidth and outHeight, so no
			// pixels are loaded here.
			decodedBitmap = BitmapFactory.decodeFile(imageUrl, options);
		} catch (Exception e) {
			Log.d(TAG, imageUrl +" not found!");
		}
		// A copy of the size read here, since decoding with a sample size overwrites options.
		this.origOptions = new BitmapFactory.Options();
		origOptions.outWidth = options.outWidth;
		origOptions.outHeight = options.outHeight;
		
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(imageUrl);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// fall back to normal orientation when the EXIF data could not be read
		int orientation = exif == null ? ExifInterface.ORIENTATION_NORMAL : exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

		matrix = new Matrix();
		
		if (orientation == ExifInterface.ORIENTATION_ROTATE_90){
			matrix.postRotate(90);
			needsRotation = true;
		}else if (orientation == ExifInterface.ORIENTATION_ROTATE_180){
			matrix.postRotate(180);  
		}else if (orientation == ExifInterface.ORIENTATION_ROTATE_270){
			matrix.postRotate(270);
			needsRotation = true;
		}
	} 

	public float getScaleFactor(int largestWidth){ 
		float scale = (float) options.outWidth / largestWidth; 
		Log.d(TAG, "getScaleFactor = "+scale);
		return scale;
	}
	
	public float getAspect(){
		float aspect = (float) options.outHeight / (float) options.outWidth;
		if (needsRotation){
			// A quarter turn swaps width and height, so a 4000x3000 file gives 0.75 and then 1.33.
			aspect = 1 / aspect;
		}
		Log.d(TAG, "getAspect = "+aspect);
		return aspect;
	}

	public int getOriginalWidth(){
		return origOptions.outWidth;
	}
	
	public int getOriginalHeight(){
		return origOptions.outHeight;
	}

}
