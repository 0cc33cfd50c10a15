package com.zallatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.zallatia.activities.FlareEditorActivity;
import com.zallatia.activities.GoSocialActivity;
import com.zallatia.opticalflares_demo.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Helpers shared by the tests: pictures, the started editor, the main looper. */
public class Editors {

	public static File writeJpeg(File file, int width, int height, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return writeJpeg(file, bitmap);
	}

	public static File writeJpeg(File file, Bitmap bitmap) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		return file;
	}

	/** Starts the editor on a picture and waits until the picture is shown and the preset panel is open. */
	public static FlareEditorActivity startEditor(File picture) {
		Intent intent = new Intent().putExtra("fileURL", picture.getPath());
		FlareEditorActivity editor = Robolectric.buildActivity(FlareEditorActivity.class, intent).setup().get();
		idle(150);
		waitUntil(() -> editor.imageOverlay != null);
		idle(1000);
		return editor;
	}

	/** Taps a preset's thumbnail and waits for it to load; returns the loading dialog's message. */
	public static String choose(FlareEditorActivity editor, int index) {
		((ViewGroup) editor.findViewById(R.id.horizontalScrollLayout)).getChildAt(index).performClick();
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		Editors.waitUntil(() -> !loading.isShowing());
		return shadowOf(loading).getMessage().toString();
	}

	/** Saves through the menu's save item; returns the path that the result screen is opened with. */
	public static String save(FlareEditorActivity editor) {
		shadowOf(editor).clickMenuItem(R.id.action_saveImage);
		waitUntil(() -> shadowOf(editor).peekNextStartedActivity() != null);
		Intent result = shadowOf(editor).getNextStartedActivity();
		assertEquals(GoSocialActivity.class.getName(), result.getComponent().getClassName());
		return result.getStringExtra("fileURL");
	}

	/** Where saves go while saveImageToGallery is on; the tests make it when a save is to succeed. */
	public static File cameraFolder() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParent(), "DCIM/Camera");
	}

	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds; AsyncTasks work on a real thread meanwhile. */
	public static void waitUntil(BooleanSupplier condition) {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** What the view draws, at the given size. */
	public static Bitmap draw(View view, int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Red, green and blue added up. */
	public static int brightness(Bitmap bitmap, int x, int y) {
		int pixel = bitmap.getPixel(x, y);
		return (pixel >> 16 & 0xFF) + (pixel >> 8 & 0xFF) + (pixel & 0xFF);
	}

	/** Whether a flare brightens the pixel of a 0x202020 picture. */
	public static boolean lit(Bitmap drawn, int x, int y) {
		return brightness(drawn, x, y) > 3 * 0x20 + 150;
	}

	public static <T extends View> List<T> find(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) found.add(type.cast(root));
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(find(((ViewGroup) root).getChildAt(i), type));
		}
		return found;
	}
}
