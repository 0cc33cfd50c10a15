/*
 * Checks the result screen end to end. The decoded picture must be shown at its written width, and
 * the share button must start a chooser whose wrapped send intent carries the JPEG type and the
 * picture's file Uri.
 */
package com.zallatia.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.zallatia.Editors;
import com.zallatia.opticalflares_demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GoSocialActivityTest {

	@Test
	public void showsTheSavedPictureAndSharesIt() throws Exception {
		File picture = Editors.writeJpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "saved.jpg"), 120, 90, 0xFF808080);
		GoSocialActivity result = Robolectric.buildActivity(GoSocialActivity.class, new Intent().putExtra("fileURL", picture.getPath())).setup().get();
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) result.findViewById(R.id.imageView)).getDrawable();
		// 120 is the width written above, so the shown bitmap is the file at its own size.
		assertEquals(120, shown.getBitmap().getWidth());

		result.findViewById(R.id.buttonShare).performClick();
		Intent chooser = shadowOf(result).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// ACTION_CHOOSER wraps the real request in EXTRA_INTENT, so the send details are read from
		// there.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.fromFile(picture), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
