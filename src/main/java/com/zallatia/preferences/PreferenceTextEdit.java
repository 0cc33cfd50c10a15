/*
 * Shows a text setting as a title and a summary of its current value, and edits it in a dialog on
 * click. getView fills the summary from the stored file name prefix and installs a click listener
 * that opens an AlertDialog with a prefilled EditText; pressing Ok copies the text to the summary
 * and saves it under the preference key.
 */
package com.zallatia.preferences;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallatia.opticalflares_demo.R;

/**
 * A Preference that edits its text in a dialog. Depends on the layout:
 * res/layout/pref_text_edit.xml
 */
public class PreferenceTextEdit extends Preference {
	private final Context c;
	private ImageView icon;
	private TextView header;
	private TextView summary;
	private Preference thisPref = this;
	private ProgressDialog codeDialog;
	private String key;
	String myKey;

	private String currentText = "";
	private boolean enabled = true;

	// sharedPreferences
	private PrefManager prefs;

	public PreferenceTextEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
		c = context;

		// set the application preferences
		prefs = new PrefManager(c);

		setLayoutResource(R.layout.pref_text_edit);
	}

	@Override
	public View getView(View convertView, ViewGroup parent) {
		View v = super.getView(convertView, parent);
		myKey = getKey();
		// The text is read from saveFileNamePrefix whatever this preference's key is.
		currentText = prefs.saveFileNamePrefix;

		icon = (ImageView) v.findViewById(R.id.imageView1);
		header = (TextView) v.findViewById(R.id.header);
		summary = (TextView) v.findViewById(R.id.summary);

		// set the view
		header.setText(getTitle());
		summary.setText(currentText);

		// click listener
		thisPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder alert = new AlertDialog.Builder(c);

				alert.setTitle(getTitle());

				// Create EditText
				final EditText input = new EditText(c);
				// Prefilled with the last accepted text; closing the dialog without pressing Ok
				// keeps currentText and the stored value as they were.
				input.setText(currentText);
				alert.setView(input);

				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Empty input is accepted and stored as an empty string.
						currentText = input.getText().toString();
						summary.setText(currentText);
						// persist the setting
						prefs.savePref(getKey(), currentText);
					}
				});
				alert.show();
				return false;
			}
		});

		return v;
	}
}
