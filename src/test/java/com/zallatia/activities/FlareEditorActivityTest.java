/*
 * Tests the editor screen on a plain 200x150 grey picture. They cover which panel each toggle
 * opens, how OK and Cancel in the tint dialog reach the overlay, and the confirm dialog before
 * leaving. They also check that a picture is turned back by its EXIF orientation.
 */
package com.zallatia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.view.View;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.zallatia.Editors;
import com.zallatia.opticalflares_demo.R;
import com.zallatia.tools.ColorPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

/**
 * A fresh editor is started before each test, so state set by one test does not carry into the
 * next.
 */
@RunWith(RobolectricTestRunner.class)
public class FlareEditorActivityTest {

	private FlareEditorActivity editor;

	@Before
	public void startEditor() throws Exception {
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
		editor = Editors.startEditor(Editors.writeJpeg(picture, 200, 150, 0xFF404040));
	}

	@Test
	public void eachToggleOpensItsOwnPanelAndUnchecksTheOneBefore() {
		// Each row pairs a toggle with its panel. The last row returns to the library toggle,
		// which starts checked, so every toggle is also seen being unchecked by the next one.
		int[][] panels = {{R.id.buttonScale, R.id.scaleSeekBarLayout}, {R.id.buttonRotate, R.id.rotationSeekBarLayout},
				{R.id.buttonOpacity, R.id.opacitySeekBarLayout}, {R.id.buttonLib, R.id.previewLayout}};
		ToggleButton before = (ToggleButton) editor.findViewById(R.id.buttonLib);
		for (int[] panel : panels) {
			ToggleButton button = (ToggleButton) editor.findViewById(panel[0]);
			button.performClick();
			Editors.idle(500);
			assertTrue(button.isChecked());
			assertFalse(before.isChecked());
			for (int[] other : panels) {
				// Only the current row's panel may be visible; the other three must be GONE.
				assertEquals(other == panel ? View.VISIBLE : View.GONE, editor.findViewById(other[1]).getVisibility());
			}
			before = button;
		}
	}

	private ColorPicker openColorPicker(int channel) {
		editor.findViewById(R.id.buttonTint).performClick();
		ColorPicker picker = (ColorPicker) ShadowDialog.getLatestDialog();
		// The bars come back in tree order, red, green, blue, as the picker adds them. Each starts
		// at 255, so the tint starts white.
		List<SeekBar> channels = Editors.find(picker.getWindow().getDecorView(), SeekBar.class);
		assertEquals(255, channels.get(channel).getProgress());
		channels.get(channel).setProgress(0);
		return picker;
	}

	@Test
	public void tintOkHandsTheChosenColourToTheOverlayCancelLeavesIt() {
		ToggleButton tint = (ToggleButton) editor.findViewById(R.id.buttonTint);
		openColorPicker(0).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Editors.idle(100);
		// Cancel after red was set to 0 leaves the white tint.
		assertEquals(0xFFFFFFFF, editor.imageOverlay.getTintColor());
		assertFalse(tint.isChecked());

		ColorPicker picker = openColorPicker(1);
		// Green at 0 with red and blue at 255 gives 0xFFFF00FF.
		assertEquals(0xFFFF00FF, picker.getCurrentColor());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Editors.idle(100);
		assertEquals(0xFFFF00FF, editor.imageOverlay.getTintColor());
		assertFalse(tint.isChecked());
		assertFalse(((ToggleButton) editor.findViewById(R.id.buttonLib)).isChecked());
	}

	@Test
	public void cancelItemAndBackKeyAskBeforeFinishing() {
		shadowOf(editor).clickMenuItem(R.id.action_cancelEdit);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(editor.getString(R.string.cancel_message), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Editors.idle(100);
		assertFalse(editor.isFinishing());

		// The back key brings up the same confirm dialog, and its positive button finishes the
		// editor.
		editor.onBackPressed();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Editors.idle(100);
		assertTrue(editor.isFinishing());
	}

	@Test
	public void aPictureTakenUpsideDownIsShownTurnedBack() throws Exception {
		Bitmap upsideDown = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
		// White fills the lower half, y 75 to 150, before the EXIF tag marks the picture as
		// rotated by 180 degrees.
		new Canvas(upsideDown).drawRect(0, 75, 200, 150, new Paint() {{ setColor(0xFFFFFFFF); }});
		File picture = Editors.writeJpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "turned.jpg"), upsideDown);
		ExifInterface exif = new ExifInterface(picture.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_180));
		exif.saveAttributes();

		Bitmap shown = Editors.draw(Editors.startEditor(picture).imageOverlay, 200, 150);
		// Turned back, the white half is on top: near the maximum of 765 at y 20 and near 0 at y
		// 130.
		assertTrue(Editors.brightness(shown, 100, 20) > 700);
		assertTrue(Editors.brightness(shown, 100, 130) < 60);
	}
}
