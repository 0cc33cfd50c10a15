/*
 * A dialog for choosing an opaque RGB colour with three 0..255 bars under a preview swatch. Every
 * bar move rebuilds currentColor from all three bars and repaints the swatch, and getCurrentColor
 * returns the latest value.
 */
package com.zallatia.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Dialog with a colour swatch over red, green and blue seek bars, starting at the given colour.
 */
public class ColorPicker extends AlertDialog implements SeekBar.OnSeekBarChangeListener {

	private View swatch;
	private SeekBar[] channels = new SeekBar[3];
	private int currentColor;

	public ColorPicker(Context context, int color) {
		super(context);
		currentColor = color;

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		swatch = new View(context);
		swatch.setBackgroundColor(color);
		layout.addView(swatch, LinearLayout.LayoutParams.MATCH_PARENT, 120);
		// red, green and blue, each 0..255
		for (int i = 0; i < channels.length; i++) {
			channels[i] = new SeekBar(context);
			channels[i].setMax(255);
			// For i = 0, 1, 2 the shift is 16, 8, 0, giving red, green and blue: 0xFF336699 sets
			// the bars to 51, 102 and 153. The listener is attached only after this, so
			// currentColor keeps the given colour, alpha included, until a bar moves.
			channels[i].setProgress((color >> (16 - 8 * i)) & 0xFF);
			channels[i].setOnSeekBarChangeListener(this);
			layout.addView(channels[i]);
		}
		setView(layout);
	}

	public int getCurrentColor() {
		return currentColor;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		currentColor = Color.rgb(channels[0].getProgress(), channels[1].getProgress(), channels[2].getProgress());
		swatch.setBackgroundColor(currentColor);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
