/*
 * Holds the camera sizes and detected faces and converts a chosen face into rectangles in other
 * coordinate spaces. Sizes come in through the three setters and faces through setFaceArray.
 * selectTarget picks the face nearest the preview center, and initCapture clears that choice. The
 * capture getters scale a face's midpoint and eye distance by a capture-to-preview ratio into a
 * crop rectangle in capture pixels, while the Interest and Token methods give box edges for any
 * point, distance and ratio. All sizes start at 0, so every ratio and crop depends on the setters
 * having run.
 */
package com.valreren.cmfacedetect;

import android.graphics.PointF;
import android.media.FaceDetector;
import android.util.Log;

public class FaceCropping {
    private static final String TAG = "cmFaceDetect";
    
    private int mPreviewWidth = 0;
	private int mPreviewHeight = 0;
    private int mCaptureWidth = 0;
	private int mCaptureHeight = 0;
    private int mDisplayWidth = 0;
	private int mDisplayHeight = 0;
	
	/**
	 * Holds maxfaces empty slots until setFaceArray replaces it; selectTarget skips null entries.
	 */
	private FaceDetector.Face []mFaces;
	private FaceDetector.Face targetFace = null;
	/**
	 * -1 together with a null targetFace means no face is selected; selectTarget sets both and
	 * initCapture clears both.
	 */
	private int targetFaceIndex = -1;
	
	/**
	 * Reused as the output of getMidPoint for each face, so selectTarget allocates nothing per
	 * face.
	 */
	private PointF mMidpoint = new PointF();  // tmp point thru the detected face array

	FaceCropping(int maxfaces) {
	    
    	this.mFaces = new FaceDetector.Face[maxfaces];
	}

	
	public void initCapture() {
		targetFaceIndex = -1;
		targetFace = null;
	}
	
    public void setPreviewSize(int w, int h) {
    	this.mPreviewWidth = w;
    	this.mPreviewHeight = h;
    }
    public void setCaptureSize(int w, int h) {
    	this.mCaptureWidth = w;
    	this.mCaptureHeight = h;
    }
    public void setDisplaySize(int w, int h) {
    	this.mDisplayWidth = w;
    	this.mDisplayHeight = h;
    }
    
    /**
     * Each ratio pairs its axis with the preview's other axis; while the preview sizes are still
     * 0, float division gives infinity or NaN instead of throwing.
     */
    public float getDisplayToPreviewXratio() {
		return mDisplayWidth * 1.0f / mPreviewHeight;
    }
    public float getDisplayToPreviewYratio() {
		return mDisplayHeight * 1.0f / mPreviewWidth;
    }
    public float getCaptureToPreviewXratio() {
		// For example, capture 1944x2592 (portrait) and preview 1280x720 give 1944 / 720 = 2.7.
		return mCaptureWidth * 1.0f / mPreviewHeight;
    }
    /**
     * With the example sizes, 2592 / 1280 gives 2.025.
     */
    public float getCaptureToPreviewYratio() {
		return mCaptureHeight * 1.0f / mPreviewWidth;
    }
    
    /**
     * Left edge of the crop: the midpoint's y scaled by the X ratio, minus 0.6 of the scaled
     * target width. With ratio 2.7, eye distance 40 and midpoint y 360, the width is 4 × 40 × 2.7
     * = 432 and the result is round(972 − 259.2) = 713. A null face or a negative result gives 0.
     */
    public int getCaptureTokenX(FaceDetector.Face f) {
    	int result;

    	float ratio = getCaptureToPreviewXratio();
    	if (f == null) {
    		result = 0;
    	} else {
    		PointF midpoint = new PointF();
        	f.getMidPoint(midpoint);
    		float dist = getTargetWidth(f.eyesDistance(), ratio);
    		result = Math.round(midpoint.y * ratio - 0.6f * dist);
    		if (result < 0) {
    			Log.e(TAG, "getCaptureTokenX: result less then 0 " + Integer.toString(result));
    			result = 0;
    		}
    	}
    	return result;
    }
    /**
     * Top edge of the crop, centered on the face: the flipped midpoint x scaled by the Y ratio,
     * minus half the scaled target width. With preview height 720, midpoint x 400, ratio 2.025 and
     * eye distance 40, that is round(320 × 2.025 − 324 / 2) = 486.
     */
    public int getCaptureTokenY(FaceDetector.Face f) {
    	int result;

    	float ratio = getCaptureToPreviewYratio();
    	if (f == null) {
    		result = 0;
    	} else {
    		PointF midpoint = new PointF();
        	f.getMidPoint(midpoint);
    		float dist = getTargetWidth(f.eyesDistance(), ratio);
    		// Capture y is measured from the far preview edge.
    		result = Math.round ((mPreviewHeight - midpoint.x) * ratio - dist / 2.0f);
    		if (result < 0) {
    			Log.e(TAG, "getCaptureTokenY: result less then 0 " + Integer.toString(result));
    			result = 0;
    		}
    	}
    	return result;
    }
    /**
     * One scaled target width, truncated to int and cut so that the start plus the result stays
     * within the capture width; a null face gives 0.
     */
    public int getCaptureTokenWidth(FaceDetector.Face f, int x) {
    	int result;
    	float ratio = getCaptureToPreviewXratio();
    	if (f == null) {
    		result = 0;
    	} else {
        	result = (int) getTargetWidth(f.eyesDistance(), ratio);
    		if (x + result > mCaptureWidth) {
    			result = mCaptureWidth - x;
    		}

    	}
    	return result;
    }
    /**
     * 1.3 target widths, truncated and cut against the capture height. With eye distance 40 and
     * ratio 2.025, 1.3 × 324 = 421.2 gives 421; with a start of 2300 on a 2592-high capture, it is
     * cut to 292.
     */
    public int getCaptureTokenHeight(FaceDetector.Face f, int y) {
    	int result;
    	float ratio = getCaptureToPreviewYratio();
    	if (f == null) {
    		result = 0;
    	} else {
        	result = (int) (1.3 * getTargetWidth(f.eyesDistance(), ratio));
    		if (y + result > mCaptureHeight) {
    			result = mCaptureHeight - y;
    		}
     	}
    	return result;
    }
    
    /**
     * The point depends only on height: a crop height of 400 gives (200, 240).
     */
    public PointF getCaptureTokenTranslatedPoint(PointF midPoint, float width, float height) {
    	PointF translated = new PointF();
    	
    	// point offset in the cropped rectangle [0.5 x height, 0.6 x height]
    	translated.x = height * 0.5f;
    	translated.y = height * 0.6f;

    	return translated;
    }
    
    /**
     * A quarter of the crop height, for example 100 for a height of 400; width is not used.
     */
    public float getCaptureTokenTranslatedDistance(float width, float height) {
    	return 0.25f * height;
    } 
    
    /**
     * Stores the caller's array itself, so later changes to its entries are seen by selectTarget.
     */
    public void setFaceArray(FaceDetector.Face [] fa) {
    	this.mFaces = fa;
    }
    
    public int getTargetFaceIndex() {
    	return this.targetFaceIndex;
    }
    public FaceDetector.Face getTargetFace() {
    	return this.targetFace;
    }

    // picks the detected face closest to the preview center
    public void selectTarget() {
    	Log.v(TAG, "selectTarget");

    	int target = -1;
	    // The starting bound is the squared distance from the center to a corner, so only faces
	    // strictly closer than a corner count; integer halving drops the half pixel for odd sizes.
	    float min_distance = (mPreviewWidth / 2) * (mPreviewWidth / 2) + (mPreviewHeight / 2) * (mPreviewHeight / 2);
	    	
	    for(int i = 0 ; i < mFaces.length ; i++){
		      FaceDetector.Face face = mFaces[i];
		      if(face != null) {
		          face.getMidPoint(this.mMidpoint);
		          if(this.mMidpoint != null) {
		        	 float cdx;
		        	 float cdy;
		        	 float distance;
		        	  
		        	 // Midpoint x is measured against half the preview height and y against half
		        	 // the width, the same axis pairing as the ratio methods.
		        	 cdx = Math.abs(mMidpoint.x - mPreviewHeight / 2);
		        	 cdy = Math.abs(mMidpoint.y - mPreviewWidth / 2);
		        	 distance = cdx * cdx + cdy * cdy; // squared distance
		        	 // Strict less-than keeps the earlier index on ties.
		        	 if (distance < min_distance) {
	        			 min_distance = distance;
	        			 target = i;	        		  
	        		 }
		         }
	          }
	    }
	    // When no face qualifies, the previous selection is left in place rather than cleared.
	    if (target != -1) {
	    	this.targetFace = this.mFaces[target];
	    	this.targetFaceIndex = target;
		}
    }

    // common internal methods
    private float getTargetWidth(float eyesdistance, float ratio) {
    	// Every crop and box size is a multiple of this: four eye distances scaled into the target
    	// space.
    	return 4.0f * eyesdistance * ratio;
    }

    
    // face position in scaled bitmap coordinates
    public float getInterestLeft(PointF mPoint, float mDist, float ratio) {
    	// The Interest box spans 0.7 target widths across and 0.9 down around the point, 0.4 above
    	// and 0.5 below. The Token box spans 1.0 across and 1.35 down, 0.6 above and 0.75 below.
    	float wid = this.getTargetWidth(mDist, ratio);
  		return mPoint.x * ratio - 0.35f * wid;
    }
    public float getInterestRight(PointF mPoint, float mDist, float ratio) {
    	float wid = this.getTargetWidth(mDist, ratio);
   		return mPoint.x * ratio + 0.35f * wid;
    }
    public float getInterestTop(PointF mPoint, float mDist, float ratio) {
    	float wid = this.getTargetWidth(mDist, ratio);
 		return mPoint.y * ratio - 0.4f * wid;
    }
    public float getInterestBottom(PointF mPoint, float mDist, float ratio) {
    	float wid = this.getTargetWidth(mDist, ratio);
		return mPoint.y * ratio + 0.5f * wid;
    }
    public float getTokenLeft(PointF mPoint, float mDist, float ratio) {
    	float wid = this.getTargetWidth(mDist, ratio);
  		return mPoint.x* ratio - 0.5f * wid;
    }
    public float getTokenRight(PointF mPoint, float mDist, float ratio) {
    	float wid = this.getTargetWidth(mDist, ratio);
   		return mPoint.x* ratio + 0.5f * wid;
    }
    public float getTokenTop(PointF mPoint, float mDist, float ratio) {
    	float wid = this.getTargetWidth(mDist, ratio);
 		return mPoint.y* ratio - 0.6f * wid;
    }
    public float getTokenBottom(PointF mPoint, float mDist, float ratio) {
    	float wid = this.getTargetWidth(mDist, ratio);
		return mPoint.y* ratio + 0.75f * wid;
    }
    
    /**
     * Non-static, so an instance needs an enclosing FaceCropping; the edges are boxed Float fields
     * starting at 0.
     */
    public class TargetRectangle {
    	public Float mLeft = 0.0f;
    	public Float mRight = 0.0f;
    	public Float mTop = 0.0f;
    	public Float mBottom = 0.0f;
    }
}
