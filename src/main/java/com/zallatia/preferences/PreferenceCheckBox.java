/*
 * Shows a boolean setting as a title, a summary and a checkbox image, and flips and saves it on
 * each click. getView reads the current value from its own PrefManager, draws the image, and
 * installs a click listener that toggles isChecked, saves it under the preference key and redraws
 * the image.
 */
package com.zallatia.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallatia.opticalflares_demo.R;

/**
 * A Preference with an image check box inside. Depends on the layout:
 * res/layout/pref_checkbox.xml
 */
public class PreferenceCheckBox extends Preference {
	private final Context c;
	private ImageView icon;
	private TextView header;
	private TextView summary;
	private ImageView checkBox;
	private Preference thisPref = this;
	private String key;
	String myKey;
	/**
	 * Holds the state between getView and clicks; it stays false for any key other than the two
	 * handled in getView.
	 */
	private boolean isChecked;

	// sharedPreferences
	private PrefManager prefs;

	public PreferenceCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		c = context;

		// set the application preferences
		prefs = new PrefManager(c);

		setLayoutResource(R.layout.pref_checkbox);
	}

	@Override
	public View getView(View convertView, ViewGroup parent) {
		View v = super.getView(convertView, parent);
		myKey = getKey();
		icon = (ImageView) v.findViewById(R.id.imageView1);
		header = (TextView) v.findViewById(R.id.header);
		summary = (TextView) v.findViewById(R.id.summary);
		checkBox = (ImageView) v.findViewById(R.id.imageViewX);

		// configure checkBoxes keys > init
		if (getKey().equals("upscaleSmallerImages")) {
			// Only these two keys are read; any other key leaves isChecked at its last value.
			isChecked = prefs.upscaleSmallerImages;
		} else if (getKey().equals("saveImageToGallery")) {
			isChecked = prefs.saveImageToGallery;
		}

		checkBox.setImageResource(isChecked ? R.drawable.ckb_selected : R.drawable.ckb_unselected);

		// set the view
		header.setText(getTitle());
		summary.setText(getSummary());
		checkBox.setImageResource(!isChecked ? R.drawable.ckb_unselected : R.drawable.ckb_selected);

		// click listener
		thisPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// check the variable
				isChecked = !isChecked;

				// persist the setting
				prefs.savePref(getKey(), isChecked);

				// graphics
				checkBox.setImageResource(isChecked ? R.drawable.ckb_selected
						: R.drawable.ckb_unselected);
				// Returning false lets the Preference's default click handling go on after the
				// toggle.
				return false;
			}
		});

		return v;
	}
}
