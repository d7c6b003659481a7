/*
 * Shows the saved face crop and lets the user accept or discard it. onCreate reads the file name,
 * face point and distance from the starting intent, decodes and shows the file, and wires two
 * buttons. Use passes the same four extras on to BiometricFormat and closes this screen; Return
 * deletes the file and closes it.
 */
package com.valreren.cmfacedetect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class CaptureImage extends Activity {
	private Context mContext;
	private Button bUse;
	private Button bReturn;
	private TextView tFileName;
	
    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
    	// Called while setContentView inflates the layout, so mContext is set before any button
    	// can be clicked; the Use handler starts the next activity through it.
    	mContext = context;
        return super.onCreateView(name, context, attrs);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
	    setContentView(R.layout.capture);

        Intent mIntent = getIntent();
        final String fileName = mIntent.getStringExtra("jpg");
        // Missing float extras read as 0 and are passed on as 0.
        final float midpointx = mIntent.getFloatExtra("midpointx", 0);
        final float midpointy = mIntent.getFloatExtra("midpointy", 0);
        final float distance = mIntent.getFloatExtra("distance", 0);
        
        ImageView image = (ImageView)findViewById(R.id.captureImage);
        Bitmap mBitmap = BitmapFactory.decodeFile(fileName);
        image.setImageBitmap(mBitmap);
        
        tFileName = (TextView)findViewById(R.id.captureTextFilename);
        tFileName.setText(fileName);
        
        bUse = (Button)findViewById(R.id.captureButtonUse);
        bUse.setOnClickListener(new View.OnClickListener() {
     		public void onClick(View v) {
     			Intent mIntent = new Intent(mContext, BiometricFormat.class);
     			mIntent.putExtra("jpg", fileName);
     			mIntent.putExtra("midpointx", midpointx);
     			mIntent.putExtra("midpointy", midpointy);
     			mIntent.putExtra("distance", distance);
     			mContext.startActivity(mIntent);
     			finish();
           }

        });
        
        bReturn = (Button)findViewById(R.id.captureButtonReturn);
        bReturn.setOnClickListener(new View.OnClickListener() {
     		public void onClick(View v) {
     			// discard the captured image
     			File file = new File(fileName);
     			file.delete();

     			finish();
           }
        });
	}

}
