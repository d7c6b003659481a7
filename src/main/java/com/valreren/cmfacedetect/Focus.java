/*
 * Wires a button to Camera.autoFocus on whichever camera was last set; setCamera(null) turns the
 * button into a no-op, and startFocus triggers the same path from code. Exceptions from autoFocus
 * are logged and swallowed.
 */
package com.valreren.cmfacedetect;

import android.hardware.Camera;
import android.util.Log;
import android.view.View;
import android.widget.Button;

/* Gives direct access to Camera.autoFocus().
 * 
 */
public class Focus {
    private static final String TAG = "FacePreview";          /* debug stuff */
 
	private Button  bFocus = null;
	private Camera mCamera = null;   

	/* initialization
	 */
	Focus (Button button) {
		this.bFocus = button;
		
		this.bFocus.setOnClickListener(new View.OnClickListener() {
     		public void onClick(View v) {
     			focusButtonPress();
     		}
        });
	}

    public void setCamera (Camera c) {
    	this.mCamera = c;
    }

    public void startFocus() {
    	this.focusButtonPress();
    }

    /* internal stuff
     */
    private void focusButtonPress() {
    	// A click can arrive while the activity is paused and the camera is null, so the camera
    	// check is needed.
    	if ((this.bFocus != null) && (this.mCamera != null)) {
       		try {
       			this.mCamera.autoFocus(this.callback());
       		} catch (Exception e) {
       			Log.e(TAG, "auto focus exception " + e.getMessage().toString());
       		}
       	}
    }

	private Camera.AutoFocusCallback callback() {
		Log.v(TAG, "Autofocus Callback");

    	if (this.bFocus != null) {
    	}

		return null;
	}
}
