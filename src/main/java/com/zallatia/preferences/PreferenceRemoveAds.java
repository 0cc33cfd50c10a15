package com.zallatia.preferences;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zallatia.opticalflares_demo.R;

/**
 * A Preference with a button that opens the full version in the market.
 */
public class PreferenceRemoveAds extends Preference implements View.OnClickListener {
	/**
	 * Only used to start the market activity.
	 */
	private final Context c;

	// content variables
	private Button removeAds;

	// sharedPreferences
	private PrefManager prefs;

	public PreferenceRemoveAds(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.pref_remove_ad);

		c = context;

		// set the application preferences
		prefs = new PrefManager(c);
	}

	@Override
	public View getView(View convertView, ViewGroup parent) {
		// The listener is attached again each time the row view is built.
		View v = super.getView(convertView, parent);

		// init Layout components > be carefull this is global
		removeAds = (Button) v.findViewById(R.id.removeAds);

		// attach listener
		removeAds.setOnClickListener(this);

		return v;
	}

	@Override
	public void onClick(View v) {
		// Opens fullVersionURL, a market: URI. startActivity throws ActivityNotFoundException if
		// no installed app handles it.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(prefs.fullVersionURL));
		c.startActivity(i);
	}
}
