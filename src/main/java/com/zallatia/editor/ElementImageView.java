/*
 * ImageView that carries a copy of one flare element's attributes, filled in by EditPreset when it
 * builds the element strip and read back when the element is tapped.
 */
package com.zallatia.editor;

import android.content.Context;
import android.widget.ImageView;

/**
 * extended ImageView class which holds all flare info
 * @package com.zallatia.editor
 *
 */
public class ElementImageView extends ImageView{
	
	public float alpha;
	public float size;
	public float position;
	public float rotation;
	public float aspect;
	public float scale;
	public String drawable;
	public boolean x_move;
	public boolean y_move;
	public boolean tintable;
	public boolean screenMode;
	public boolean lookAtBase;
	
	public ElementImageView(Context context) {
		super(context);
	}

}
