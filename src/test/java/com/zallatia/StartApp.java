/*
 * Tests the launch path. The launcher is found through the package manager and its pick button is
 * pressed. The recorded pick request is then answered either with a picture, which must lead to
 * the editor, or with a cancel, which must lead nowhere. The editor is built by hand from the
 * recorded intent and checked for the picture's size and colour.
 */
package com.zallatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ToggleButton;

import com.zallatia.activities.FlareEditorActivity;
import com.zallatia.opticalflares_demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/** Starts the app as Android does, from the manifest's launcher, and writes target/start.png of its window. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	private Activity startLauncher() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The launcher class comes from the launch intent's component, not from a fixed class, so
		// the test follows whatever the manifest names.
		Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity launcher = Robolectric.buildActivity(type, launch).setup().get();
		launcher.findViewById(R.id.buttonPick).performClick();
		return launcher;
	}

	@Test
	public void pickedPictureOpensInTheEditor() throws Exception {
		Activity launcher = startLauncher();
		View window = launcher.getWindow().getDecorView();
		FileOutputStream png = new FileOutputStream("target/start.png");
		Editors.draw(window, window.getWidth(), window.getHeight()).compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();

		ShadowActivity shadow = shadowOf(launcher);
		// getNextStartedActivity consumes the pick request, so the next call below sees only what
		// the result handler started.
		Intent pick = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		// 0x33 + 0x66 + 0x99 = 306, the brightness checked once the editor loads, with 15 allowed
		// for JPEG loss.
		File picture = Editors.writeJpeg(new File(launcher.getExternalFilesDir(null), "photo.jpg"), 200, 150, 0xFF336699);
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

		Intent started = shadow.getNextStartedActivity();
		assertEquals(FlareEditorActivity.class.getName(), started.getComponent().getClassName());
		// Robolectric only records started intents, so the editor is built from the path in the
		// recorded one.
		FlareEditorActivity editor = Editors.startEditor(new File(started.getStringExtra("fileURL")));
		assertEquals(200, editor.findViewById(R.id.imageHolder).getLayoutParams().width);
		assertEquals(150, editor.imageOverlay.getHeight());
		assertEquals(306, Editors.brightness(Editors.draw(editor.imageOverlay, 200, 150), 100, 75), 15);
		assertTrue(((ToggleButton) editor.findViewById(R.id.buttonLib)).isChecked());
		assertEquals(View.VISIBLE, editor.findViewById(R.id.previewLayout).getVisibility());
	}

	@Test
	public void cancelledPickStartsNothing() throws Exception {
		Activity launcher = startLauncher();
		ShadowActivity shadow = shadowOf(launcher);
		// The pick request is taken first, so a null afterwards means the cancelled result started
		// nothing.
		shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertNull(shadow.getNextStartedActivity());
		assertTrue(!launcher.isFinishing());
	}
}
