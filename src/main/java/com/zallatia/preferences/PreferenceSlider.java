package com.zallatia.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zallatia.opticalflares_demo.R;

/**
 * A Preference with a seek bar inside. Depends on the layout:
 * res/layout/pref_slider.xml
 */
public class PreferenceSlider extends Preference implements SeekBar.OnSeekBarChangeListener {
	private final Context c;
	private TextView header;
	private TextView summary;
	private TextView result;
	private SeekBar slider;
	private String[] textValues;
	private String[] saveTextValues;
	int currentProgress = 0;
	int maxValue = 20;
	int minValue = 1;
	int steps = 10;
	private String suffix = "";
	private String prefix = "";
	int sSaveValues;
	int sTextValues;
	int sTitle;

	// sharedPreferences
	private PrefManager prefs;

	public PreferenceSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.pref_slider);

		c = context;

		// set the application preferences
		prefs = new PrefManager(c);
	}

	@Override
	public View getView(View convertView, ViewGroup parent) {
		View v = super.getView(convertView, parent);

		// init Layout components > be carefull this is global
		header = (TextView) v.findViewById(R.id.header);
		result = (TextView) v.findViewById(R.id.result);
		summary = (TextView) v.findViewById(R.id.summary);
		slider = (SeekBar) v.findViewById(R.id.slider);

		// attach listener
		slider.setOnSeekBarChangeListener(this);

		// config seekbar depending on key
		if (getKey().contains("saveImageQuality")) {
			maxValue = 100;
			currentProgress = prefs.saveImageQuality;
		} else if (getKey().contains("saveImageSize")) {
			maxValue = prefs.saveImageMaxSize / 100;
			currentProgress = prefs.saveImageSize / 100;
		}

		// the value to be stored, as a move of the thumb would show it
		onProgressChanged(slider, currentProgress, false);
		// The max is set before the progress, so the progress is limited by this key's own range.
		slider.setMax(maxValue);
		slider.setProgress(currentProgress);

		// set Layout content
		header.setText(getTitle());
		summary.setText(getSummary());

		return v;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// result holds the value that will be stored. Progress 0 shows as 1 for quality and 100
		// for size, so 0 is never saved.
		if (getKey().contains("saveImageQuality")) result.setText(Integer.toString(progress == 0 ? 1 : progress));
		else
			result.setText(Integer.toString(progress == 0 ? 100 : progress * 100));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The saved value is parsed back from result's text, so that text must stay a plain
		// integer.
		prefs.savePref(getKey(), Integer.parseInt(result.getText().toString()));
	}

}
