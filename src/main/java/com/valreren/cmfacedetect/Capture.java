/*
 * Turns a camera JPEG into a cropped, portrait face image and hands it on. When the camera
 * delivers a picture, onPictureTaken asks the shared FaceCropping for its selected face and
 * converts that face to a crop rectangle in capture pixels. It then crops and rotates the picture
 * by 90 degrees, writes it as a JPEG under the public Pictures folder, and starts CaptureImage
 * with the file name, a face point and a distance. With no selected face, no usable file name or a
 * failed write, it clears the selection and starts FacePreview again. setFaceCropping must be
 * called before a picture arrives.
 */
package com.valreren.cmfacedetect;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Capture implements Camera.PictureCallback {
	/* debug stuff */
    private static final String TAG = "cmFaceDetect";
    private final Context context;
    
    /**
     * Shared with the code that selects the target face; onPictureTaken reads the target from it
     * and calls initCapture on every handled path before starting an activity.
     */
    public FaceCropping faceCropping = null;
    
    public void setFaceCropping(FaceCropping fc) {
    	faceCropping = fc;
    }
    
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    public Capture(Context context) {
        this.context = context;
    }
    
    /** Create a file name for saving an image or video */
	private static String getOutputMediaName(int type) {
        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
	  	// Returns a path string, not a File. The name has one-second resolution, so two captures
	  	// within the same second get the same path and the later write replaces the earlier file.
	  	// Returns null when the folder is missing and cannot be created, or for an unknown type.
	  	File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
	                Environment.DIRECTORY_PICTURES), "MyFaceDetection");

	      // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
	            if (! mediaStorageDir.mkdirs()){
	                Log.d("MyCameraApp", "failed to create directory");
	                return null;
	            }
	      }

          String mediaFile;
          if (type == MEDIA_TYPE_IMAGE){
              mediaFile = mediaStorageDir.getPath() + File.separator +
                  "IMG_"+ timeStamp + ".jpg";
          } else if(type == MEDIA_TYPE_VIDEO) {
              mediaFile = mediaStorageDir.getPath() + File.separator +
               "VID_"+ timeStamp + ".mp4";
          } else {
              return null;
          }

          return mediaFile;
    }
	
    
    /** Create a File for saving an image */
    private static File getOutputMediaFile(int type){
        // Same naming as getOutputMediaName but in a different folder under Pictures, returning a
        // File object; the file itself is not created here.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                  Environment.DIRECTORY_PICTURES), "MyCameraApp");

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                "IMG_"+ timeStamp + ".jpg");
        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
             "VID_"+ timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }
	
	/**
	 * Each handled path ends by calling initCapture and starting either FacePreview or
	 * CaptureImage.
	 */
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		Log.d(TAG, "onPictureTaken");

			// rotate picture to portrait
			String file_rotated = this.getOutputMediaName(MEDIA_TYPE_IMAGE);
			Log.v(TAG, " rotated file name " + file_rotated);
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			Matrix mat = new Matrix();
			// The rotation is applied by createBitmap below, so the crop rectangle is chosen in
			// the unrotated picture and the saved image has its sides swapped: a 400 by 300 crop
			// is written as 300 by 400.
			mat.postRotate(90);
    	
	    	FaceDetector.Face target = this.faceCropping.getTargetFace();
	    	// Both checks come after decoding, so the decoded bitmap is recycled here before
	    	// leaving, to free its pixels at once.
	    	if ((target == null) || (file_rotated == null)) {
	    		bitmap.recycle();
	    	
	    		this.faceCropping.initCapture();
	            // no face selected or no picture folder: go back to the preview activity
	            Intent mIntent = new Intent(this.context, FacePreview.class);
	            this.context.startActivity(mIntent);
	    	} else {
	    		// get token rectangle
	    		int x = this.faceCropping.getCaptureTokenX(target);
	    		int y = this.faceCropping.getCaptureTokenY(target);
	    		
	    		PointF midPoint = new PointF();
	    		target.getMidPoint(midPoint);
	    		
	    		// The picture's x runs along the portrait token's height, its y along the token's width.
	    		int width = this.faceCropping.getCaptureTokenHeight(target, x);
	    		// Passing x and y crosswise matches the axis swap: the height getter cuts x +
	    		// width against the capture height, and the width getter cuts y + height against
	    		// the capture width.
	    		int height = this.faceCropping.getCaptureTokenWidth(target, y);

	    		// A second clamp against the decoded bitmap itself keeps createBitmap inside the
	    		// source; for example, x 2400 with width 300 on a 2592-pixel-wide bitmap becomes
	    		// width 192.
	    		if (x + width > bitmap.getWidth()) {
	    			Log.e(TAG, "x + width is larger then image width x " + Integer.toString(x) + " width " + Integer.toString(width) + " image width " + Integer.toString(bitmap.getWidth()));
	    			width = bitmap.getWidth() - x;
	    		}
	    		if (y + height > bitmap.getHeight()) {
	    			Log.e(TAG, "y + height is larger then image height y " + Integer.toString(y) + " height " + Integer.toString(height) + " image height " + Integer.toString(bitmap.getHeight()));
	    			height = bitmap.getHeight() - y;
	    		}
	    		
	    		// Computed after clamping, so the point and distance scale with the crop actually
	    		// saved.
	    		PointF midPointCropped = this.faceCropping.getCaptureTokenTranslatedPoint(midPoint, width, height);
	    		float distanceCropped = this.faceCropping.getCaptureTokenTranslatedDistance(width, height);
	    		
	    		Bitmap bitmapCropped = Bitmap.createBitmap(bitmap, x, y, width, height, mat, true);
	    		// Only the cropped copy is needed from here on, so the full-size picture is
	    		// released before the JPEG write.
	    		bitmap.recycle();
	    		
                // FileNotFoundException must be caught before IOException because it is a
                // subclass; both handlers do the same reset and leave without showing the capture.
                try {
                    OutputStream fOut = new FileOutputStream(file_rotated);
                    bitmapCropped.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
                    fOut.close();
                    
    			} catch (FileNotFoundException e1) {
    				// A failed write goes back to the preview, as without a face.
    				Log.v(TAG, "exception  " + e1.getMessage());
    				this.faceCropping.initCapture();
    				this.context.startActivity(new Intent(this.context, FacePreview.class));
    				return;
    			} catch (IOException e1) {
    				Log.v(TAG, "exception  " + e1.getMessage());           	
    				this.faceCropping.initCapture();
    				this.context.startActivity(new Intent(this.context, FacePreview.class));
    				return;
    			}
    	    	
		        // show the cropped capture
		        Intent mIntent = new Intent(this.context, CaptureImage.class);
		        // CaptureImage reads these extras by the same keys and forwards them to
		        // BiometricFormat.
		        mIntent.putExtra("jpg", file_rotated);
		        mIntent.putExtra("midpointx", midPointCropped.x);
		        mIntent.putExtra("midpointy", midPointCropped.y);
		        mIntent.putExtra("distance", distanceCropped);
		        
	            // Clearing the selection before leaving means the next picture has a face only
	            // after a fresh selectTarget call.
	            this.faceCropping.initCapture();
		        this.context.startActivity(mIntent);
	    	}
	}
}
