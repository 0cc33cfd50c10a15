/*
 * Tests the flare drawn over a dark 200x150 picture. They cover choosing presets, dragging the
 * flare or its center, and the scale, rotation and opacity bars. They also cover tinting, saving
 * onto a large picture, and failing to save. Each check draws the overlay into a bitmap and
 * compares a pixel's brightness with the bare picture.
 */
package com.zallatia.lensflare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.zallatia.Editors;
import com.zallatia.activities.FlareEditorActivity;
import com.zallatia.opticalflares_demo.R;
import com.zallatia.tools.ColorPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The flare of preset01 on a 200x150 picture: the base flare starts at (40, 30), the center point is (100, 75), so the
 * element at position 1 lies at (160, 120) and the bar (y_move off) reaches from x 100 to 160 at y 30.
 */
@RunWith(RobolectricTestRunner.class)
public class FlareTest {

	/**
	 * Brightness of the bare 0x202020 picture: 3 * 32 = 96.
	 */
	private static final int BARE = 3 * 0x20;

	private FlareEditorActivity editor;

	@Before
	public void startEditor() throws Exception {
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
		editor = Editors.startEditor(Editors.writeJpeg(picture, 200, 150, 0xFF202020));
	}

	private String choose(int index) {
		return Editors.choose(editor, index);
	}

	private Bitmap drawn() {
		return Editors.draw(editor.imageOverlay, 200, 150);
	}

	private void drag(int dx, int dy) {
		long now = SystemClock.uptimeMillis();
		editor.imageOverlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
		editor.imageOverlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 50 + dx, 50 + dy, 0));
		editor.imageOverlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50 + dx, 50 + dy, 0));
	}

	@Test
	public void choosingAPresetHighlightsItAndDrawsItsFlare() {
		ViewGroup row = (ViewGroup) editor.findViewById(R.id.horizontalScrollLayout);
		assertEquals(3, row.getChildCount());
		// Before any preset is chosen, the base point is dark.
		assertTrue(!Editors.lit(drawn(), 40, 30));

		assertEquals(editor.getString(R.string.info_loading_preset) + " preset01", choose(0));
		int aqua = editor.getResources().getColor(R.color.ofaqua);
		assertEquals(aqua, ((ColorDrawable) row.getChildAt(0).getBackground()).getColor());
		assertEquals("disc.png", editor.imageOverlay.getBaseFlare().drawable);
		Bitmap drawn = drawn();
		// All three parts of preset01 light up: the base, the element at position 1 and the bar.
		assertTrue(Editors.lit(drawn, 40, 30));
		assertTrue(Editors.lit(drawn, 160, 120));
		assertTrue(Editors.lit(drawn, 150, 30));

		assertEquals(editor.getString(R.string.info_loading_preset) + " preset02", choose(1));
		// Choosing another preset clears the first thumbnail's highlight to colour 0 and
		// highlights the new one.
		assertEquals(0, ((ColorDrawable) row.getChildAt(0).getBackground()).getColor());
		assertEquals(aqua, ((ColorDrawable) row.getChildAt(1).getBackground()).getColor());
		assertEquals("ring.png", editor.imageOverlay.getBaseFlare().drawable);
		assertEquals(4, editor.imageOverlay.getBaseFlare().flares.size());
	}

	@Test
	public void aDragMovesTheFlareOrWithTheCenterToggleTheCenterPoint() {
		choose(0);
		// A drag by (60, 40) moves the base from (40, 30) to (100, 70).
		drag(60, 40);
		Bitmap moved = drawn();
		assertTrue(Editors.lit(moved, 100, 70));
		assertTrue(!Editors.lit(moved, 40, 30));

		// The drag back restores the start before the center toggle makes drags move the center
		// point instead.
		drag(-60, -40);
		editor.findViewById(R.id.buttonToggleCenter).performClick();
		drag(-40, -30);
		Bitmap centered = drawn();
		assertTrue(Editors.lit(centered, 40, 30));
		// The center moves by (-40, -30) to (60, 45). The position-1 element mirrors the base (40,
		// 30) through it to (80, 60), so (160, 120) goes dark.
		assertTrue(Editors.lit(centered, 80, 60));
		assertTrue(!Editors.lit(centered, 160, 120));
	}

	@Test
	public void scaleRotationAndOpacityBarsChangeWhatIsDrawn() {
		choose(0);
		SeekBar scale = (SeekBar) editor.findViewById(R.id.scaleSeekBar);
		// At progress 199 the base reaches 35 px right of its centre, and at 49 it falls short of
		// 20 px. Setting 99 restores the scale for the checks that follow.
		scale.setProgress(199);
		assertTrue(Editors.lit(drawn(), 75, 30));
		scale.setProgress(49);
		assertTrue(!Editors.lit(drawn(), 60, 30));
		scale.setProgress(99);

		((SeekBar) editor.findViewById(R.id.rotationSeekBar)).setProgress(90);
		Bitmap turned = drawn();
		// A 90-degree turn takes the bar off (155, 30) and lights (130, 52) instead.
		assertTrue(!Editors.lit(turned, 155, 30));
		assertTrue(Editors.lit(turned, 130, 52));

		int full = Editors.brightness(turned, 40, 30);
		((SeekBar) editor.findViewById(R.id.opacitySeekBar)).setProgress(50);
		int faded = Editors.brightness(drawn(), 40, 30);
		// Half opacity must lower the base's brightness by over 150, yet keep it more than 150
		// above the bare picture.
		assertTrue(faded < full - 150 && faded > BARE + 150);
	}

	@Test
	public void tintColoursTheTintableElementsOnly() {
		choose(0);
		editor.findViewById(R.id.buttonTint).performClick();
		ColorPicker picker = (ColorPicker) ShadowDialog.getLatestDialog();
		// The picker's last two bars, green and blue, go to 0, leaving a pure red tint.
		for (SeekBar channel : Editors.find(picker.getWindow().getDecorView(), SeekBar.class).subList(1, 3)) channel.setProgress(0);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Editors.idle(100);
		Bitmap tinted = drawn();
		// The element at (160, 120) turns red. The bar at (150, 30) and the base at (40, 30) keep
		// their green, so they are not tinted.
		assertTrue((tinted.getPixel(160, 120) >> 8 & 0xFF) < 0x40);
		assertTrue((tinted.getPixel(160, 120) >> 16 & 0xFF) > 0xF0);
		assertTrue((tinted.getPixel(150, 30) >> 8 & 0xFF) > 0x40);
		assertTrue((tinted.getPixel(40, 30) >> 8 & 0xFF) > 0xF0);
	}

	@Test
	public void saveWritesTheFlareOntoThePictureAtTheSaveSize() throws Exception {
		File camera = Editors.cameraFolder();
		camera.mkdirs();
		// The source sits in DCIM, next to the Camera folder that saves go into.
		File picture = Editors.writeJpeg(new File(camera.getParent(), "big.jpg"), 1600, 1200, 0xFF202020);

		String plain = Editors.save(Editors.startEditor(picture));
		assertEquals(camera.getPath(), new File(plain).getParent());
		// Without a preset, the save is the bare picture, within 12 for JPEG loss.
		assertEquals(BARE, Editors.brightness(BitmapFactory.decodeFile(plain), 240, 180), 12);

		editor = Editors.startEditor(picture);
		choose(0);
		Bitmap saved = BitmapFactory.decodeFile(Editors.save(editor));
		// The 1600x1200 source is saved 1200 wide.
		assertEquals(1200, saved.getWidth());
		assertTrue(Editors.lit(saved, 240, 180));
		// the base flare is 56 px wide in the 320 px preview, so 210 px in the save: lit 80 px right of its centre, bare at 120
		assertTrue(Editors.lit(saved, 320, 180));
		assertEquals(BARE, Editors.brightness(saved, 360, 180), 12);
	}

	private static void saveFails(FlareEditorActivity editor) {
		shadowOf(editor).clickMenuItem(R.id.action_saveImage);
		// A failed save finishes the editor, starts no result screen and shows the error toast.
		Editors.waitUntil(() -> editor.isFinishing());
		assertNull(shadowOf(editor).getNextStartedActivity());
		assertEquals(editor.getString(R.string.error_saving_image), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSaveThatCannotBeWrittenOrReadOpensNoResultAndSaysSo() {
		// no DCIM/Camera folder to write into
		saveFails(editor);

		// With the folder present, deleting the source after the editor has loaded it makes the
		// save fail instead.
		Editors.cameraFolder().mkdirs();
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
		FlareEditorActivity second = Editors.startEditor(picture);
		picture.delete();
		saveFails(second);
	}
}
