package com.valreren.cmfacedetect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import java.io.IOException;

/**
 * Camera preview surface. Each preview frame goes to FaceDetector, FaceCropping picks the target
 * face, the capture button shows once a face is targeted, and the face's interest and token boxes
 * are drawn over the preview. takePicture hands the picture to Capture.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private static final String TAG = "cmFaceDetect";
	private static final int MAX_FACES = 5;

	/** Set while paused: frames are not searched for faces. */
	public boolean SleepMode = true;

	private SurfaceHolder mHolder;
	private Camera mCamera = null;
	private Button bCapture = null;
	private boolean mSurfaceReady = false;
	private int mPreviewWidth = 0;
	private int mPreviewHeight = 0;
	private FaceCropping mFaceCropping = new FaceCropping(MAX_FACES);
	private Paint mInterestPaint = new Paint();
	private Paint mTokenPaint = new Paint();

	Preview (Context context) {
		super(context);
		this.mHolder = this.getHolder();
		this.mHolder.addCallback(this);
		// SurfaceView skips onDraw unless told otherwise.
		this.setWillNotDraw(false);

		this.mInterestPaint.setColor(Color.GREEN);
		this.mInterestPaint.setStyle(Paint.Style.STROKE);
		this.mInterestPaint.setStrokeWidth(3);
		this.mTokenPaint.setColor(Color.YELLOW);
		this.mTokenPaint.setStyle(Paint.Style.STROKE);
		this.mTokenPaint.setStrokeWidth(3);
	}

	public void setCaptureButton(Button button) {
		this.bCapture = button;
	}

	public Camera getCamera() {
		return this.mCamera;
	}

	public void openCamera() {
		this.mCamera = Camera.open();
		// The app runs in portrait, the sensor in landscape.
		this.mCamera.setDisplayOrientation(90);
		this.mCamera.setPreviewCallback(this);

		Camera.Parameters parameters = this.mCamera.getParameters();
		Camera.Size previewSize = parameters.getPreviewSize();
		Camera.Size pictureSize = parameters.getPictureSize();
		this.mPreviewWidth = previewSize.width;
		this.mPreviewHeight = previewSize.height;
		this.mFaceCropping.setPreviewSize(previewSize.width, previewSize.height);
		// FaceCropping takes the capture in portrait, like the display.
		this.mFaceCropping.setCaptureSize(pictureSize.height, pictureSize.width);

		this.startPreview();
		this.SleepMode = false;
	}

	public void closeCamera() {
		if (this.mCamera != null) {
			this.mCamera.stopPreview();
			this.mCamera.setPreviewCallback(null);
			this.mCamera.release();
			this.mCamera = null;
		}
	}

	public void takePicture() {
		Capture capture = new Capture(this.getContext());
		capture.setFaceCropping(this.mFaceCropping);
		this.mCamera.takePicture(null, null, capture);
	}

	/* The preview starts once both the camera and the surface exist, whichever comes last.
	 */
	private void startPreview() {
		if (this.mSurfaceReady && (this.mCamera != null)) {
			try {
				this.mCamera.setPreviewDisplay(this.mHolder);
				this.mCamera.startPreview();
			} catch (IOException e) {
				Log.e(TAG, "preview display exception " + e.getMessage());
			}
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		this.mSurfaceReady = true;
		this.startPreview();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		this.mSurfaceReady = false;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		this.mFaceCropping.setDisplaySize(w, h);
	}

	public void onPreviewFrame(byte[] data, Camera camera) {
		if (this.SleepMode) {
			return;
		}
		int w = this.mPreviewWidth;
		int h = this.mPreviewHeight;

		// The NV21 luminance (the first w x h bytes) turned clockwise to portrait: sensor pixel
		// (x, y) lands at (h - 1 - y, x) of a bitmap h wide and w high.
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int lum = data[y * w + x] & 0xFF;
				pixels[x * h + (h - 1 - y)] = Color.rgb(lum, lum, lum);
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(pixels, h, w, Bitmap.Config.RGB_565);

		FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
		FaceDetector detector = new FaceDetector(h, w, MAX_FACES);
		int found = detector.findFaces(bitmap, faces);
		bitmap.recycle();
		Log.v(TAG, "faces found " + Integer.toString(found));

		this.mFaceCropping.setFaceArray(faces);
		this.mFaceCropping.selectTarget();

		if ((this.mFaceCropping.getTargetFace() != null) && (this.bCapture != null)) {
			this.bCapture.setVisibility(View.VISIBLE);
			this.bCapture.setEnabled(true);
		}
		this.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		FaceDetector.Face face = this.mFaceCropping.getTargetFace();
		if (face == null) {
			return;
		}
		PointF midpoint = new PointF();
		face.getMidPoint(midpoint);
		float dist = face.eyesDistance();
		float xratio = this.mFaceCropping.getDisplayToPreviewXratio();
		float yratio = this.mFaceCropping.getDisplayToPreviewYratio();

		canvas.drawRect(this.mFaceCropping.getInterestLeft(midpoint, dist, xratio),
				this.mFaceCropping.getInterestTop(midpoint, dist, yratio),
				this.mFaceCropping.getInterestRight(midpoint, dist, xratio),
				this.mFaceCropping.getInterestBottom(midpoint, dist, yratio), this.mInterestPaint);
		canvas.drawRect(this.mFaceCropping.getTokenLeft(midpoint, dist, xratio),
				this.mFaceCropping.getTokenTop(midpoint, dist, yratio),
				this.mFaceCropping.getTokenRight(midpoint, dist, xratio),
				this.mFaceCropping.getTokenBottom(midpoint, dist, yratio), this.mTokenPaint);
	}
}
