/*
 * Tests the preset editor. Each element of preset01 gets a thumbnail that selects it, and the
 * attribute buttons set the seek bar's range and value. Typed values and toggles change the
 * element in the overlay, and the image library swaps its picture. A long press can remove an
 * element, and saving writes XML that a new BaseFlare reads back equal. The static
 * ShadowEditPresets.on flag is off while editing and is turned on only to read the saved file.
 */
package com.zallatia.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zallatia.Editors;
import com.zallatia.activities.FlareEditorActivity;
import com.zallatia.lensflare.BaseFlare;
import com.zallatia.opticalflares_demo.R;
import com.zallatia.preferences.ShadowEditPresets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The preset editor on preset01 (disc, ring, bar), opened as the edit-preset toggle opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEditPresets.class, instrumentedPackages = "com.zallatia.preferences")
public class EditPresetTest {

	private FlareEditorActivity editor;
	private LinearLayout elements;
	private SeekBar seekBar;

	@Before
	public void openPresetEditor() throws Exception {
		// on is static, so it is reset here; otherwise a test that turned it on would leave it on
		// for the next.
		ShadowEditPresets.on = false;
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
		editor = Editors.startEditor(Editors.writeJpeg(picture, 200, 150, 0xFF202020));
		Editors.choose(editor, 0);
		ToggleButton edit = (ToggleButton) editor.findViewById(R.id.buttonEditPreset);
		// The checked state is set first and the handler is then called directly, so onClick sees
		// the toggle already on.
		edit.setChecked(true);
		editor.onClick(edit);
		Editors.idle(500);
		elements = (LinearLayout) editor.findViewById(R.id.elementHolder);
		seekBar = (SeekBar) editor.findViewById(R.id.seekBar);
	}

	private BaseFlare.Flare inOverlay(int index) {
		return editor.imageOverlay.getBaseFlare().flares.get(index);
	}

	private void select(int element) {
		// Children 0 and 1 of the holder are not element thumbnails. preset01's three elements sit
		// at 2, 3 and 4, so select(1) taps child 3, the ring.
		elements.getChildAt(2 + element).performClick();
	}

	private void click(int id) {
		editor.findViewById(id).performClick();
	}

	/** Drags the seek bar's thumb to its right end, as a finger does. */
	private void slideToEnd() {
		Editors.idle(50);
		long now = SystemClock.uptimeMillis();
		float y = seekBar.getHeight() / 2f;
		// Down and up at x = width - 1, the bar's right end; the tests below expect this to leave
		// the progress at the bar's max.
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, seekBar.getWidth() - 1, y, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, seekBar.getWidth() - 1, y, 0));
	}

	/** Types a value into the textResult dialog. */
	private void type(String value) {
		click(R.id.textResult);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The first EditText in the dialog's tree receives the value before the positive button
		// applies it.
		Editors.find(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(value);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Editors.idle(100);
	}

	private int redPixels() {
		Bitmap drawn = Editors.draw(editor.imageOverlay, 200, 150);
		int count = 0;
		for (int x = 0; x < 200; x++) {
			for (int y = 0; y < 150; y++) {
				int pixel = drawn.getPixel(x, y);
				// A pixel counts when red is over 200 and green and blue are under 60. The count
				// is 0 with nothing selected and over 20 once an element is selected.
				if ((pixel >> 16 & 0xFF) > 200 && (pixel >> 8 & 0xFF) < 60 && (pixel & 0xFF) < 60) count++;
			}
		}
		return count;
	}

	private boolean lit(int x, int y) {
		return Editors.lit(Editors.draw(editor.imageOverlay, 200, 150), x, y);
	}

	@Test
	public void oneThumbnailPerElementAndTappingOneSelectsIt() {
		assertEquals(5, elements.getChildCount());
		assertEquals(200, elements.getChildAt(2).getLayoutParams().width);
		assertEquals(200, elements.getChildAt(4).getLayoutParams().height);
		assertEquals(View.GONE, editor.findViewById(R.id.toolBar).getVisibility());
		// Nothing is selected yet, so the toolbar is hidden and no red pixels show.
		assertEquals(0, redPixels());

		select(1);
		assertEquals(View.VISIBLE, editor.findViewById(R.id.toolBar).getVisibility());
		// The selected thumbnail, child 3, gets the aqua background.
		assertEquals(editor.getResources().getColor(R.color.ofaqua), ((ColorDrawable) elements.getChildAt(3).getBackground()).getColor());
		assertTrue(redPixels() > 20);
		assertTrue(((ToggleButton) editor.findViewById(R.id.editButtonAlpha)).isChecked());
		assertEquals(255, seekBar.getMax());
		assertEquals(180, seekBar.getProgress());
		assertEquals(200, ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.buttonDrawable)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void attributeButtonsSetTheRangeAndTheBarTheTogglesAndTheTypedValueChangeTheElement() {
		select(1);
		int[] buttons = {R.id.editButtonAlpha, R.id.editButtonSize, R.id.editButtonsAspect, R.id.editButtonPosition, R.id.editButtonScale, R.id.editButtonRotation};
		// For each button, the bar's max and the element's starting value; sliding each bar to its
		// end yields the line checked below.
		int[] max = {255, 7, 1000, 400, 800, 360};
		int[] progress = {180, 4, 80, 260, 120, 45};
		for (int i = 0; i < buttons.length; i++) {
			click(buttons[i]);
			assertEquals(max[i], seekBar.getMax());
			assertEquals(progress[i], seekBar.getProgress());
			slideToEnd();
		}
		BaseFlare.Flare ring = inOverlay(1);
		// The later asserts fit position = (p - 200) / 100, so 400 gives 2.0 and 150 gives -0.5.
		// They also fit size = 2 to the power p + 3, so 7 gives 1024 and 2 gives 32.
		assertEquals("255 1024 10.0 2.0 8.0 360", ring.alpha + " " + ring.size + " " + ring.aspect + " " + ring.position + " " + ring.scale + " " + ring.rotation);

		click(R.id.editButtonPosition);
		type("150");
		assertEquals(-0.5f, ring.position, 0.001f);
		click(R.id.editButtonSize);
		type("2");
		assertEquals(32, ring.size);
		// An empty entry leaves size at 32.
		type("");
		assertEquals(32, ring.size);

		assertEquals("true true false true false", ring.x_move + " " + ring.y_move + " " + ring.tintable + " " + ring.screenMode + " " + ring.lookAtBase);
		// Each of the five toggles flips one flag, so the line below is the line above negated.
		for (int id : new int[] {R.id.editButtonXmove, R.id.editButtonYmove, R.id.editButtonTintable, R.id.editScreenMode, R.id.editlookAtBase}) click(id);
		assertEquals("false false true false true", ring.x_move + " " + ring.y_move + " " + ring.tintable + " " + ring.screenMode + " " + ring.lookAtBase);
	}

	@Test
	public void imageLibraryChangesTheElementsImage() {
		select(1);
		click(R.id.buttonDrawable);
		ImageLib library = (ImageLib) ShadowDialog.getLatestDialog();
		GridView grid = Editors.find(library.getWindow().getDecorView(), GridView.class).get(0);
		// The library lists three images, each 128 px, and frames only ring.png, the selected
		// element's current picture.
		assertEquals(3, grid.getAdapter().getCount());
		int bar = -1;
		for (int i = 0; i < 3; i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			String name = ((TextView) cell.findViewById(R.id.textView1)).getText().toString();
			assertEquals("128px", ((TextView) cell.findViewById(R.id.textView2)).getText().toString());
			assertEquals(name.equals("ring.png"), cell.findViewById(R.id.frame).getBackground() != null);
			if (name.equals("bar.png")) bar = i;
		}

		// Tapping the bar's cell closes the library and gives element 1 bar.png, which its
		// thumbnail then shows.
		grid.performItemClick(grid.getAdapter().getView(bar, null, grid), bar, bar);
		assertFalse(library.isShowing());
		assertEquals("bar.png", inOverlay(1).drawable);
		Bitmap thumbnail = ((BitmapDrawable) ((ImageView) elements.getChildAt(3)).getDrawable()).getBitmap();
		assertEquals(0xFFFF46C8, thumbnail.getPixel(100, 100), 0x0A0A0A);
	}

	private static String describe(BaseFlare.Flare f) {
		return f.drawable + " " + f.alpha + " " + f.size + " " + f.aspect + " " + f.position + " " + f.scale + " " + f.rotation
				+ " " + f.x_move + " " + f.y_move + " " + f.tintable + " " + f.screenMode + " " + f.lookAtBase;
	}

	@Test
	public void savePresetWritesXmlThatBaseFlareReadsBack() {
		File folder = new File(Environment.getExternalStorageDirectory(), "opticalFlares/editPresets");
		// Before the editPresets folder exists, the save must fail with a toast naming the file.
		click(R.id.buttonSavePreset);
		assertEquals("xml not saved: preset01.xml", ShadowToast.getTextOfLatestToast());
		folder.mkdirs();
		// Element 2 is the bar. Scale typed as 250 becomes 2.5 and y_move turns on, both seen in
		// the last line below.
		select(2);
		click(R.id.editButtonScale);
		type("250");
		click(R.id.editButtonYmove);
		click(R.id.buttonSavePreset);
		assertTrue(new File(folder, "preset01.xml").isFile());
		assertEquals("xml saved to: preset01.xml", ShadowToast.getTextOfLatestToast());

		ShadowEditPresets.on = true;
		// The flag is set only now, just before the saved preset is read back into a new
		// BaseFlare.
		BaseFlare saved = new BaseFlare(editor, "preset01.xml", 1);
		BaseFlare shown = editor.imageOverlay.getBaseFlare();
		// The base fields and all three elements of the read-back preset must match what the
		// overlay shows.
		assertEquals(shown.drawable + shown.alpha + shown.scale + shown.size, saved.drawable + saved.alpha + saved.scale + saved.size);
		assertEquals(3, saved.flares.size());
		for (int i = 0; i < 3; i++) assertEquals(describe(shown.flares.get(i)), describe(saved.flares.get(i)));
		assertEquals("bar.png 230 256 1.5 0.75 2.5 0 true true false false true", describe(saved.flares.get(2)));
	}

	@Test
	public void okInTheLongPressDialogRemovesTheElementCancelKeepsIt() {
		// Child 2 is element 0. Cancel in the "really?" dialog keeps all five children and the lit
		// point at (160, 120).
		elements.getChildAt(2).performLongClick();
		AlertDialog really = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("really?", shadowOf(really).getTitle().toString());
		really.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Editors.idle(100);
		assertEquals(5, elements.getChildCount());
		assertTrue(lit(160, 120));

		elements.getChildAt(2).performLongClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Editors.idle(100);
		// After OK, one thumbnail and one flare are gone, (160, 120) and (112, 84) go dark, and
		// the bar at (108, 30) stays lit.
		assertEquals(4, elements.getChildCount());
		assertEquals(2, editor.imageOverlay.getBaseFlare().flares.size());
		assertFalse(lit(160, 120));
		assertFalse(lit(112, 84));
		assertTrue(lit(108, 30));

		// The bar has moved up to element 1, so the bar shows its alpha of 230. Sliding to the end
		// changes only the bar, and the ring at element 0 keeps 180.
		select(1);
		assertEquals(230, seekBar.getProgress());
		slideToEnd();
		assertEquals("bar.png", inOverlay(1).drawable);
		assertEquals(255, inOverlay(1).alpha);
		assertEquals(180, inOverlay(0).alpha);

		// the saved picture keeps the removal
		Editors.cameraFolder().mkdirs();
		assertFalse(Editors.lit(BitmapFactory.decodeFile(Editors.save(editor)), 160, 120));
	}

	@Test
	public void editedPresetsAreListedByName() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "opticalFlares/editPresets");
		// With no editPresets folder the list is empty. Once files exist they come back sorted by
		// name, whatever order they were made in.
		assertEquals(0, editor.getTmpPresetList().length);
		folder.mkdirs();
		new File(folder, "mine02.xml").createNewFile();
		new File(folder, "mine01.xml").createNewFile();
		assertArrayEquals(new String[] {"mine01.xml", "mine02.xml"}, editor.getTmpPresetList());
	}
}
