/*
 * Hosts the live camera screen: onCreate places a Preview in the layout and wires a hidden,
 * disabled shutter button plus torch and focus buttons. The camera is opened in onResume and
 * handed to the torch and focus helpers. In onPause they drop it before the Preview closes it.
 */
package com.valreren.cmfacedetect;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

public class FacePreview extends Activity {
    private Preview mPreview;
    private Button bCapture;
    private Torch torch = null;
    private Focus focus = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep the screen on while previewing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.facepreview);

        // Create our Preview view and add it to the layout.
        mPreview = new Preview(this);

        FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
        preview.addView(mPreview);

        bCapture = (Button)findViewById(R.id.capture);
        bCapture.setBackgroundResource(R.drawable.btn_camera_shutter_holo);
        // Starts hidden and disabled; nothing in this class shows it again, and the Preview
        // receives it below.
        bCapture.setVisibility(View.INVISIBLE);
        bCapture.setEnabled(false);
        
        bCapture.setOnClickListener(new View.OnClickListener() {
     		public void onClick(View v) {
                mPreview.takePicture();
                // Hiding and disabling after each tap stops a second takePicture before the
                // current one is handled.
                bCapture.setEnabled(false);
                bCapture.setVisibility(View.INVISIBLE);
            }
        });
   
        mPreview.setCaptureButton(bCapture);

    	Button bTorch = (Button)findViewById(R.id.torch);
        torch = new Torch (bTorch);

        Button bFocus = (Button)findViewById(R.id.focus);
        focus = new Focus (bFocus);

     }
    
    @Override
    protected void onResume() {
      super.onResume();  // Always call the superclass method first
  
      mPreview.openCamera();
      
      // Both helpers get the camera only after openCamera, so they see the one just opened.
      torch.setCamera(mPreview.getCamera());
      focus.setCamera(mPreview.getCamera());
    }
    
    @Override
    protected void onPause() {
      super.onPause();  // Always call the superclass method first
  
      // The helpers are detached first, so neither holds the camera once closeCamera runs.
      torch.setCamera(null);
      focus.setCamera(null);
      mPreview.closeCamera();
      mPreview.SleepMode = true;
    }
}
