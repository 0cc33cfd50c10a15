/*
 * Shows the picture whose path arrives in the "fileURL" extra and offers to send it; onCreate
 * stores that path in fileURL, and share reads it back, so share depends on onCreate having run
 * first.
 */
package com.zallatia.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.zallatia.opticalflares_demo.R;

import java.io.File;

/**
 * Result screen: shows the saved picture named by the "fileURL" extra and shares it.
 */
public class GoSocialActivity extends Activity {

	private String fileURL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gosocial);

		fileURL = getIntent().getStringExtra("fileURL");
		((ImageView) findViewById(R.id.imageView)).setImageBitmap(BitmapFactory.decodeFile(fileURL));
	}

	public void share(View v) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/jpeg");
		// The stream extra is a file Uri built from the same path that onCreate decoded, so the
		// file sent is the one on screen.
		share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileURL)));
		startActivity(Intent.createChooser(share, getText(R.string.share)));
	}
}
