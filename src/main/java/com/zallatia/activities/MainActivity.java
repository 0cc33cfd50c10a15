/*
 * Lets the user pick an image through the system's content picker, copies its bytes into one fixed
 * file in the app cache, and starts the editor with that file's path in "fileURL". pickImage sends
 * the request under PICK_IMAGE, and onActivityResult checks that code before copying. An I/O
 * failure shows the exception text and starts nothing.
 */
package com.zallatia.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.zallatia.opticalflares_demo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Launcher: asks the system for a picture, copies it to the cache folder and opens the editor with
 * that copy; also opens the settings.
 */
public class MainActivity extends Activity {

	private static final int PICK_IMAGE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	}

	public void pickImage(View v) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, PICK_IMAGE);
	}

	public void openSettings(View v) {
		startActivity(new Intent(this, SettingsActivity.class));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick leaves the launcher as it was.
		if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null) return;

		// Every pick writes to the same name, so a new pick replaces the previous copy.
		File file = new File(getCacheDir(), "picked_image");
		try {
			InputStream in = getContentResolver().openInputStream(data.getData());
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			// read returns -1 at end of stream, which ends the loop, and each pass writes only the
			// bytes just read.
			int read;
			while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
			in.close();
			out.close();
		} catch (IOException e) {
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			return;
		}

		Intent i = new Intent(this, FlareEditorActivity.class);
		i.putExtra("fileURL", file.getPath());
		startActivity(i);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}
}
