/*
 * Drives the settings screen end to end under Robolectric. Each test opens the screen through the
 * launcher's settings button, then reads and changes its rows through the list adapter. Helpers
 * build fresh row views, fetch the preference behind a row, and slide, tap or type into the prefix
 * dialog. Stored values are read back by building a new PrefManager from the activity at each
 * check. The last test saves an edited picture to show that the chosen settings reach the output
 * file.
 */
package com.zallatia.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zallatia.Editors;
import com.zallatia.activities.MainActivity;
import com.zallatia.activities.SettingsActivity;
import com.zallatia.opticalflares_demo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** The settings screen as the launcher's settings button opens it. Rows: quality, size, upscale, gallery, prefix, remove ads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Rebuilt before each test from the intent the launcher fired, so every test starts on a new
	 * settings screen.
	 */
	private SettingsActivity settings;
	private ListView list;

	@Before
	public void openSettings() {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		launcher.findViewById(R.id.buttonSettings).performClick();
		// The click only records the intent; it is checked to target the settings screen before it
		// is used to start that activity.
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
		settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
		list = settings.getListView();
	}

	/**
	 * Passes no view to reuse, so each call builds a row bound from current values. A view a test
	 * keeps changes only if the preference updates it in place.
	 */
	private View row(int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private Preference preference(int position) {
		return (Preference) list.getAdapter().getItem(position);
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Reads which drawable resource the check image was built from, through its Robolectric
	 * shadow, to tell checked from unchecked.
	 */
	private int checkBoxImage(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.imageViewX)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Clicks with a just-built row view, so a later check must fetch the row again to see the
	 * change.
	 */
	private void tap(int position) {
		list.performItemClick(row(position), position, position);
	}

	@Test
	public void rowsShowTitlesSummariesAndCurrentValues() {
		// Six rows in order: quality, size, upscale, gallery, prefix, remove ads. Size slider 12
		// shows as 1200, one step being 100.
		assertEquals(6, list.getAdapter().getCount());
		View quality = row(0);
		assertEquals(settings.getString(R.string.pref_saveImageQuality_title), text(quality, R.id.header));
		assertEquals(settings.getString(R.string.pref_saveImageQuality_summary), text(quality, R.id.summary));
		assertEquals("85", text(quality, R.id.result));
		assertEquals(85, ((SeekBar) quality.findViewById(R.id.slider)).getProgress());
		assertEquals(12, ((SeekBar) row(1).findViewById(R.id.slider)).getProgress());
		assertEquals("1200", text(row(1), R.id.result));
		assertEquals(R.drawable.ckb_unselected, checkBoxImage(row(2)));
		assertEquals(settings.getString(R.string.pref_upscaleSmallerImages_title), text(row(2), R.id.header));
		assertEquals(R.drawable.ckb_selected, checkBoxImage(row(3)));
		assertEquals("opticalFlares_", text(row(4), R.id.summary));
		// The remove-ads row uses the platform title and summary ids, unlike the other rows.
		assertEquals(settings.getString(R.string.pref_removeAds_title), text(row(5), android.R.id.title));
		assertEquals(settings.getString(R.string.pref_removeAds_summary), text(row(5), android.R.id.summary));
	}

	/**
	 * setProgress alone does not end a touch. The preference, which is the slider's listener, is
	 * told directly that tracking stopped, and that call is what saves.
	 */
	private void slide(int position, int progress) {
		SeekBar slider = (SeekBar) row(position).findViewById(R.id.slider);
		slider.setProgress(progress);
		((SeekBar.OnSeekBarChangeListener) preference(position)).onStopTrackingTouch(slider);
	}

	@Test
	public void slidersSaveTheValueShown() {
		// a row rebound in its old view, then touched without moving, keeps the size
		View size = row(1);
		// Binds the preference into the view it already has, as a list does when recycling, then
		// stops tracking without moving the slider.
		preference(1).getView(size, list);
		((SeekBar.OnSeekBarChangeListener) preference(1)).onStopTrackingTouch((SeekBar) size.findViewById(R.id.slider));
		assertEquals(1200, new PrefManager(settings).saveImageSize);
		slide(0, 40);
		assertEquals(40, new PrefManager(settings).saveImageQuality);
		// Progress 0 saves as 1 for quality and as 100 for size, while size 7 gives 700, so the
		// lowest stop never stores zero.
		slide(0, 0);
		assertEquals(1, new PrefManager(settings).saveImageQuality);
		slide(1, 7);
		assertEquals(700, new PrefManager(settings).saveImageSize);
		slide(1, 0);
		assertEquals(100, new PrefManager(settings).saveImageSize);
		// A freshly built quality row shows the saved 1, not the slider's 0.
		assertEquals("1", text(row(0), R.id.result));
	}

	@Test
	public void tappingACheckBoxRowFlipsAndSavesIt() {
		View upscale = row(2);
		// Clicks with a kept view whose image must flip in place. Upscale starts off, so it
		// becomes true; gallery starts on, so it becomes false.
		list.performItemClick(upscale, 2, 2);
		assertTrue(new PrefManager(settings).upscaleSmallerImages);
		assertEquals(R.drawable.ckb_selected, checkBoxImage(upscale));
		tap(3);
		assertFalse(new PrefManager(settings).saveImageToGallery);
		assertEquals(R.drawable.ckb_unselected, checkBoxImage(row(3)));
	}

	private void type(View row, String text) {
		// Opens the prefix editor. The dialog is the latest one shown, and its first EditText gets
		// the text before OK is pressed.
		list.performItemClick(row, 4, 4);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		Editors.find(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Editors.idle(100);
	}

	@Test
	public void prefixDialogSavesWhatWasTyped() {
		View prefix = row(4);
		type(prefix, "trip_");
		// The summary of the kept view is updated in place.
		assertEquals("trip_", text(prefix, R.id.summary));
		assertEquals("trip_", new PrefManager(settings).saveFileNamePrefix);
		// Reopening the dialog shows the saved prefix as its starting text. An empty entry is then
		// stored as an empty string.
		list.performItemClick(prefix, 4, 4);
		assertEquals("trip_", Editors.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).get(0).getText().toString());
		type(prefix, "");
		assertEquals("", new PrefManager(settings).saveFileNamePrefix);
	}

	@Test
	public void removeAdsOpensTheFullVersion() {
		row(5).findViewById(R.id.removeAds).performClick();
		Intent view = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The expected address is taken from PrefManager, so the test follows whatever URL it
		// holds.
		assertEquals(Uri.parse(new PrefManager(settings).fullVersionURL), view.getData());
	}

	@Test
	public void settingsReachTheSavedPicture() throws Exception {
		// Storage is reported as mounted first, since the saved file is expected under the
		// external storage directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Gallery goes off (it starts on), size step 8 means 800, and the prefix is trip_, so a
		// 1600 by 1200 picture is expected to come out 800 wide.
		tap(3);
		slide(1, 8);
		type(row(4), "trip_");
		File picture = Editors.writeJpeg(new File(settings.getCacheDir(), "big.jpg"), 1600, 1200, 0xFF202020);
		File saved = new File(Editors.save(Editors.startEditor(picture)));
		assertEquals(new File(Environment.getExternalStorageDirectory(), "opticalFlares"), saved.getParentFile());
		assertTrue(saved.getName().startsWith("trip_"));
		assertEquals(800, BitmapFactory.decodeFile(saved.getPath()).getWidth());
	}
}
