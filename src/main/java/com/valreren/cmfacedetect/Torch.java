package com.valreren.cmfacedetect;

import android.hardware.Camera;
import android.util.Log;
import android.view.View;
import android.widget.Button;

/* Switches the camera's torch on and off.
 * 
 */
public class Torch {
    private static final String TAG = "FacePreview";          /* debug stuff */
 
	private Button  bTorch = null;
	private Camera mCamera = null;   
	private boolean mTorchOn = false;

	/* initialization
	 */
	Torch (Button button) {
		this.bTorch = button;
		
		this.bTorch.setOnClickListener(new View.OnClickListener() {
     		public void onClick(View v) {
     			torchButtonPress();
     		}
        });
	}

    /* A camera newly handed in starts with the torch off.
     */
    public void setCamera (Camera c) {
    	this.mCamera = c;
    	this.mTorchOn = false;
    }

    /* internal stuff
     */
    private void torchButtonPress() {
    	// Does nothing without a button or camera, as after onPause.
    	if ((this.bTorch != null) && (this.mCamera != null)) {
       		try {
       			Camera.Parameters parameters = this.mCamera.getParameters();
       			parameters.setFlashMode(this.mTorchOn ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
       			this.mCamera.setParameters(parameters);
       			this.mTorchOn = !this.mTorchOn;
       		} catch (Exception e) {
       			// torch failures are only logged.
       			Log.e(TAG, "torch exception " + e.getMessage());
       		}
       	}
    }
}
