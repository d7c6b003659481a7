/*
 * The start: Robolectric plays the phone. Not one of the tests (surefire's default names skip it):
 *   mvn -B test -Dtest=Phone -Dscene=<jpeg> -Dfaces=x,y,eyes;... -Dtaps=id,id,...
 * It launches the app from its launcher intent as Android does, gives the camera stand-in the
 * scene and the face finder stand-in the faces (midpoint and eye distance in the detection
 * bitmap's pixels), feeds a few preview frames, then presses the views named in -Dtaps in order,
 * following each activity that starts and going back when one finishes. Each screen is printed
 * and left as a PNG in target/phone/, beside a copy of the files that the app wrote.
 */
package com.valreren.cmfacedetect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.Deque;

@RunWith(RobolectricTestRunner.class)
public class Phone {
	private static final File OUT = new File("target/phone");

	private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<ActivityController<? extends Activity>>();
	private int mScreens = 0;

	@Test
	public void run() throws Exception {
		OUT.mkdirs();
		for (File old : OUT.listFiles()) {
			old.delete();
		}
		String scene = System.getProperty("scene", "");
		ShadowSceneCamera.setScene(scene.isEmpty() ? null : Files.readAllBytes(Paths.get(scene)));
		ShadowFaceDetector.clearFaces();
		for (String face : System.getProperty("faces", "").split(";")) {
			if (!face.trim().isEmpty()) {
				String[] v = face.split(",");
				ShadowFaceDetector.placeFace(Float.parseFloat(v[0].trim()), Float.parseFloat(v[1].trim()), Float.parseFloat(v[2].trim()), 0.9f);
			}
		}

		Context context = RuntimeEnvironment.getApplication();
		this.start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
		this.feedFrames();

		for (String name : System.getProperty("taps", "").split(",")) {
			if (!name.trim().isEmpty()) {
				this.tap(name.trim());
			}
		}

		File[] written = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyFaceDetection").listFiles();
		System.out.println("files written: " + (written == null ? 0 : written.length));
		if (written != null) {
			for (File file : written) {
				Files.copy(file.toPath(), new File(OUT, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				System.out.println("  " + file.getName() + " (" + file.length() + " bytes) -> " + new File(OUT, file.getName()));
			}
		}
	}

	/* Android's part: the surface exists once the screen shows, and the camera sends frames.
	 */
	private void feedFrames() throws IOException {
		Preview preview = (Preview) ((ViewGroup) this.mStack.peek().get().findViewById(R.id.camera_preview)).getChildAt(0);
		SurfaceHolder holder = preview.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		Camera camera = preview.getCamera();
		Camera.Size size = camera.getParameters().getPreviewSize();
		for (int i = 0; i < 3; i++) {
			shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
		}
		this.show();
	}

	private void tap(String name) throws Exception {
		Activity activity = this.mStack.peek().get();
		View view = null;
		try {
			view = activity.findViewById(R.id.class.getField(name).getInt(null));
		} catch (NoSuchFieldException e) {
			System.out.println("tap " + name + ": no view has that id, not pressed");
			return;
		}
		if (view == null) {
			System.out.println("tap " + name + ": not on " + activity.getClass().getSimpleName() + ", not pressed");
		} else if (!view.isShown() || !view.isEnabled()) {
			System.out.println("tap " + name + ": hidden or disabled, not pressed");
		} else {
			System.out.println("tap " + name);
			view.performClick();
			this.follow();
		}
	}

	/* Starts what the tap started, drops a finished screen and goes back to the one below.
	 */
	private void follow() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		ActivityController<? extends Activity> top = this.mStack.peek();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (top.get().isFinishing()) {
			this.mStack.pop();
			top.pause().stop().destroy();
			if ((next == null) && !this.mStack.isEmpty()) {
				this.mStack.peek().restart().resume();
			}
		}
		if (next != null) {
			this.start(next);
		} else if (!this.mStack.isEmpty()) {
			this.show();
		}
	}

	private void start(Intent intent) throws Exception {
		if (!this.mStack.isEmpty()) {
			this.mStack.peek().pause().stop();
		}
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		this.mStack.push(Robolectric.buildActivity(type, intent).setup());
		this.show();
	}

	private void show() throws IOException {
		shadowOf(Looper.getMainLooper()).idle();
		Activity activity = this.mStack.peek().get();
		View root = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		File png = new File(OUT, String.format("%02d-%s.png", ++this.mScreens, activity.getClass().getSimpleName()));
		FileOutputStream out = new FileOutputStream(png);
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen " + this.mScreens + ": " + activity.getClass().getSimpleName() + " -> " + png);
	}
}
