/*
 * Builds the flare element editor by loading the preset into a BaseFlare, putting one 200-pixel
 * thumbnail per flare into the element strip, and wiring the toolbar. Tapping a thumbnail makes
 * its flare currentFlare, highlights its index in the ImageOverlay instance and selects the alpha
 * slider. Each attribute toggle then sets currentAttribute and maps the flare's value onto the one
 * shared SeekBar. Slider moves by the user, or from the number dialog, are mapped back and written
 * both to currentFlare and to the overlay. currentFlare is null and the toolbar hidden until an
 * element has been tapped.
 */
package com.zallatia.editor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zallatia.activities.FlareEditorActivity;
import com.zallatia.lensflare.BaseFlare;
import com.zallatia.lensflare.BaseFlare.Flare;
import com.zallatia.lensflare.ImageOverlay;
import com.zallatia.opticalflares_demo.R;
import com.zallatia.preferences.PrefManager;

import java.io.IOException;
import java.io.InputStream;

public class EditPreset {
	
	/**
	 * These are the values of currentAttribute, by which onProgressChanged picks how slider
	 * progress maps to a flare value; currentAttribute starts at 0, which matches none, so slider
	 * moves do nothing until a toggle is chosen.
	 */
	private static final int EDIT_TYPE_ALPHA = 1;
	private static final int EDIT_TYPE_SIZE = 2;
	private static final int EDIT_TYPE_POSITION = 3;
	private static final int EDIT_TYPE_ASPECT = 4;
	private static final int EDIT_TYPE_SCALE = 5;
	private static final int EDIT_TYPE_ROTATION = 6;
	private FlareEditorActivity activity;
	private Context context;
	private PrefManager prefs;
	private String preset;
	/**
	 * Lets the anonymous listeners hand this editor to ImageLib, where a bare this would be the
	 * listener itself.
	 */
	private EditPreset editPreset = this;
	private BaseFlare baseFlare;
	private Button textView;
	private Button buttonAppendNewElement;
	private Button buttonSavePreset;
	private SeekBar seekBar;
	private ToggleButton editButtonAlpha;
	private ToggleButton editButtonSize;
	private ToggleButton editButtonsAspect;
	private ToggleButton editButtonPosition;
	private ToggleButton editButtonScale;
	private ToggleButton editButtonRotation;
	private ToggleButton editButtonXmove;
	private ToggleButton editButtonYmove;
	private ToggleButton editScreenMode;
	private ToggleButton editButtonTintable;
	private ToggleButton editLookAtBase;
	private ImageButton buttonDrawable;
	private int currentAttribute;
	private Flare currentFlare;
	private LinearLayout elementScrollView;
	private Bitmap[] flareBitmaps;
	private LinearLayout toolBar;
	/**
	 * Thumbnail view of currentFlare in the strip; setDrawable updates its image, so it has to be
	 * assigned before that call.
	 */
	private ElementImageView currentImageButt;
	/**
	 * Value table for the size slider, filled when the size toggle is clicked; slider progress is
	 * an index into it.
	 */
	private int[] sliderElements;
	/**
	 * Set just before a programmatic setProgress so onProgressChanged applies the value as if the
	 * user had dragged; the handler clears it again.
	 */
	private boolean forceUpdateSeekBar;
	/**
	 * The six toggles that share the SeekBar; unselectAllButtons leaves only one of them checked.
	 */
	private ToggleButton[] sliderButts;

	public EditPreset(FlareEditorActivity a,String presetPath){
		activity = a;
		preset = presetPath;
		context = activity.getApplicationContext();
		prefs = new PrefManager(context);
		elementScrollView = (LinearLayout) activity.findViewById(R.id.elementHolder);
		toolBar = (LinearLayout) activity.findViewById(R.id.toolBar);
		textView = (Button) activity.findViewById(R.id.textResult);
		buttonSavePreset = (Button) activity.findViewById(R.id.buttonSavePreset);
		buttonAppendNewElement = (Button) activity.findViewById(R.id.buttonAppendNewElement);
		buttonDrawable = (ImageButton) activity.findViewById(R.id.buttonDrawable);
		// Stays hidden until an element is tapped, which is also when currentFlare is set.
		toolBar.setVisibility(View.GONE);
		editButtonAlpha=(ToggleButton)activity.findViewById(R.id.editButtonAlpha);
		editButtonSize = (ToggleButton)activity.findViewById(R.id.editButtonSize);
		editButtonsAspect =(ToggleButton) activity.findViewById(R.id.editButtonsAspect);
		editButtonPosition =(ToggleButton) activity.findViewById(R.id.editButtonPosition);
		editButtonScale =(ToggleButton) activity.findViewById(R.id.editButtonScale);
		editButtonRotation = (ToggleButton)activity.findViewById(R.id.editButtonRotation);
		editButtonXmove = (ToggleButton) activity.findViewById(R.id.editButtonXmove);
		editButtonYmove = (ToggleButton) activity.findViewById(R.id.editButtonYmove);
		editScreenMode = (ToggleButton) activity.findViewById(R.id.editScreenMode);
		editButtonTintable = (ToggleButton) activity.findViewById(R.id.editButtonTintable);
		editLookAtBase = (ToggleButton) activity.findViewById(R.id.editlookAtBase);
		seekBar = (SeekBar)activity.findViewById(R.id.seekBar);
		sliderButts = new ToggleButton[6];
		sliderButts[0] = editButtonAlpha;
		sliderButts[1] = editButtonSize;
		sliderButts[2] = editButtonsAspect;
		sliderButts[3] = editButtonPosition;
		sliderButts[4] = editButtonScale;
		sliderButts[5] = editButtonRotation;
		init();
	}
	
	private void init(){

		baseFlare = new BaseFlare(context, preset, 1);

		// The array index matches the element's position in baseFlare.flares when it is built.
		flareBitmaps = new Bitmap[baseFlare.flares.size()];
		
		int i=0; 
		for (Flare f : baseFlare.flares){
			// The loop index becomes the id, which is the element's slot in flareBitmaps.
			createElementObject(f,i);
			i++;
		}
		
		textView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);
				alert.setMessage("position x 100 + 200\naspect x 100\nscale x 100");
				// Set an EditText view to get user input 
				final EditText input = new EditText(activity);
				// Prefills the raw slider progress, not the flare value, so a position of 0.5
				// shows as 250.
				input.setText(seekBar.getProgress()+"");
				input.setInputType(InputType.TYPE_CLASS_NUMBER);
				alert.setView(input);
				
				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					forceUpdateSeekBar = true;
					try {
						// SeekBar clamps the number to 0..max, and the flag makes
						// onProgressChanged treat this non-user change as an edit; for position,
						// typing 130 gives (130 - 200) / 100 = -0.7.
						seekBar.setProgress(Integer.parseInt(input.getText().toString()));
					} catch (NumberFormatException e) {
						// an empty or too large number leaves the value as it was
						forceUpdateSeekBar = false;
					}
				  }
				});

				alert.show();
			}
		});
		
		buttonDrawable.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the grid of flare images with the current drawable marked; a pick comes
				// back through setDrawable.
				ImageLib imageLib = new ImageLib(activity,currentFlare.drawable,editPreset);
				imageLib.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.action_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								imageLib.cancel();
							}
						});
				imageLib.show();
			}
		});
		
		buttonAppendNewElement.setVisibility(View.GONE);
		buttonAppendNewElement.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		
		buttonSavePreset.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saving goes through the overlay, which is given the preset path.
				ImageOverlay.getInstance().savePreset(preset);
			}
		});
		
		editButtonAlpha.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				currentAttribute = EDIT_TYPE_ALPHA;
				unselectAllButtons(v);
				textView.setText(currentFlare.alpha+"");
				// Alpha maps one to one onto 0..255.
				seekBar.setMax(255);
				seekBar.setProgress(currentFlare.alpha);
				
			}
		});
		
		editButtonSize.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				unselectAllButtons(v);
				currentAttribute = EDIT_TYPE_SIZE;
				
				// Size only takes these values, and the progress is an index into this array.
				// currentFlare.size must be one of them, or indexOf returns 8 and the lookup
				// below reads past the end.
				sliderElements = new int[] {8,16,32,64,128,256,512,1024};
				int index = indexOf(currentFlare.size,sliderElements);
				seekBar.setMax(sliderElements.length-1);
				seekBar.setProgress(index);
				// Example: size 64 is index 3, so the slider sits at 3 of 7.
				textView.setText(Integer.toString(sliderElements[index]));
			}
		});
		
		editButtonsAspect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				currentAttribute = EDIT_TYPE_ASPECT;
				unselectAllButtons(v);
				// Aspect is progress / 100, so the slider covers 0 to 10.0; an aspect of 1.25 sits
				// at 125.
				seekBar.setMax(1000);
				
				textView.setText(currentFlare.aspect+"");
				seekBar.setProgress((int) (currentFlare.aspect * 100));
			}
		});
		
		editButtonPosition.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				currentAttribute = EDIT_TYPE_POSITION;
				unselectAllButtons(v);
				// Position is (progress - 200) / 100, so 0..400 covers -2.0 to 2.0; a position of
				// 0.5 sits at 250.
				seekBar.setMax(400);
				textView.setText(currentFlare.position+"");
				seekBar.setProgress((int) (currentFlare.position * 100) + 200);
			}
		});
		
		editButtonScale.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				currentAttribute = EDIT_TYPE_SCALE;
				unselectAllButtons(v);
				// Scale is progress / 100 over 0 to 8.0, and the label shows it times 100, so a
				// scale of 1.5 shows 150.0 at progress 150.
				seekBar.setMax(800);
				textView.setText((currentFlare.scale*100)+"");
				seekBar.setProgress( (int) (currentFlare.scale * 100));
			}
		});
		
		editButtonRotation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				currentAttribute = EDIT_TYPE_ROTATION;
				unselectAllButtons(v);
				textView.setText(currentFlare.rotation+"");
				// Rotation is in whole degrees from 0 to 360.
				seekBar.setMax(360);
				seekBar.setProgress(currentFlare.rotation);
			}
		});
		
		editButtonXmove.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// These five flag toggles send their checked state straight to the overlay and
				// leave the shared slider alone.
				ImageOverlay.getInstance().setXmovementForElement(((ToggleButton) v).isChecked());
			}
		});
		
		editButtonYmove.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageOverlay.getInstance().setYmovementForElement(((ToggleButton) v).isChecked());
			}
		});
		
		editButtonTintable.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageOverlay.getInstance().setTintableForElement(((ToggleButton) v).isChecked());
			}
		});
		
		editScreenMode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageOverlay.getInstance().setScreenModeForElement(((ToggleButton) v).isChecked());
			}
		});
		
		editLookAtBase.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageOverlay.getInstance().setLookAtBaseForElement(((ToggleButton) v).isChecked());
			}
		});
		
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				// The toggle handlers' own setProgress calls arrive with fromUser false and are
				// ignored, so only a drag or the number dialog writes values back.
				if (fromUser || forceUpdateSeekBar){
					forceUpdateSeekBar = false;
					if (currentAttribute == EDIT_TYPE_ALPHA){
						ImageOverlay.getInstance().setAlphaForElement(progress);
						currentFlare.alpha = progress;
						textView.setText(Integer.toString(progress));
					}
					else if (currentAttribute == EDIT_TYPE_POSITION){
						float pos = (progress-200)/100f;
						ImageOverlay.getInstance().setPositionForElement(pos);
						currentFlare.position = pos;
						textView.setText(currentFlare.position+"");
					}
					else if (currentAttribute == EDIT_TYPE_SCALE){
						ImageOverlay.getInstance().setScaleForElement(progress/100f);
						currentFlare.scale = progress / 100f;
						textView.setText((currentFlare.scale * 100)+"");
					}
					else if (currentAttribute == EDIT_TYPE_ASPECT){
						// Progress 0 would give an aspect of 0, so it is raised to 10, which gives
						// 0.1.
						if (progress == 0)progress = 10;
						ImageOverlay.getInstance().setAspectForElement(progress/100f);
						currentFlare.aspect = progress / 100f;
						textView.setText(currentFlare.aspect+"");
					}
					else if (currentAttribute == EDIT_TYPE_ROTATION){
						currentFlare.rotation = progress;
						ImageOverlay.getInstance().setRotationForElement(progress);
						textView.setText(Float.toString(currentFlare.rotation));
					}
					else if (currentAttribute == EDIT_TYPE_SIZE){
						// progress stays within 0..7 because the size toggle set max to length -
						// 1, so this lookup stays in range.
						currentFlare.size = sliderElements[progress];
						ImageOverlay.getInstance().setSizeForElement(sliderElements[progress] );
						textView.setText(Integer.toString( sliderElements[progress]));
					}
				}
			}
		});
		
	}
	
	/**
	 * returns the index of the given value in the array,
	 * or the array length if it is not found
	 * @param value
	 * @param array
	 * @return
	 */
	private int indexOf (int value, int[] array){
		// Stops at the first match, so a duplicate value yields its earliest index.
		int i = 0;
		for (int o : array){
			if (o == value) break;
			i++;
		}
		return i;
	}
	
	/**
	 * Leaves exactly one slider toggle checked: v itself, or alpha when v is null, through a
	 * simulated click that runs the alpha handler and comes back here with that button.
	 */
	private void unselectAllButtons(View v){
		// unselect all buttons
		for (ToggleButton button : sliderButts)
			button.setChecked(false);
		
		if (v == null)editButtonAlpha.performClick();
		else ((ToggleButton) v).setChecked(true);
	
	}
	
	public void setDrawable(String drawable){
		try {
			
			// flareFolder is joined directly to the file name; any IOException is raised before
			// the first assignment below, so on failure the flare keeps its old drawable.
			InputStream in = context.getAssets().open(prefs.flareFolder+drawable);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			// Center-crops to 200 by 200, and that one thumbnail is used for both the toolbar
			// button and the element's strip view.
			Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, 200, 200);		
			buttonDrawable.setImageBitmap(thumbnail);
			currentFlare.drawable = drawable;
			currentImageButt.setImageBitmap(thumbnail);
			ImageOverlay.getInstance().setDrawableForElement(drawable);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * removes a element (flare) from the list
	 * @param id
	 * @return void
	 */
	private void removeElement(int id){
		// id is the current list index, not the creation id; replaceFlares hands the shortened
		// list to the overlay.
		baseFlare.flares.remove(id);
		ImageOverlay.getInstance().replaceFlares(baseFlare);
	}
	
	private void createElementObject(final BaseFlare.Flare flare, final int id){
		flareBitmaps[id] = flare.getDrawable();
		final ElementImageView imageButt = new ElementImageView(context);
		// Copies the flare's attributes onto the view; the click handler reads the five flags back
		// from here to set the toggles.
		imageButt.alpha = flare.alpha;
		imageButt.size = flare.size;
		imageButt.position = flare.position;
		imageButt.rotation = flare.rotation;
		imageButt.aspect = flare.aspect;
		imageButt.scale = flare.scale;
		imageButt.drawable = flare.drawable;
		imageButt.x_move = flare.x_move;
		imageButt.y_move = flare.y_move;
		imageButt.tintable = flare.tintable;
		imageButt.screenMode = flare.screenMode;
		imageButt.lookAtBase = flare.lookAtBase;
		
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		// Fixed at 200 by 200 pixels, replacing the wrap and match values given above.
		lp.height = 200;
		lp.width = 200;
		imageButt.setLayoutParams(lp);
		
		imageButt.setImageBitmap(flareBitmaps[id]);
		imageButt.setPadding(2, 2, 2, 2);
		imageButt.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(activity); 
				dialog.setTitle("really?");
				dialog.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The index is looked up when the removal is confirmed, since earlier
						// removals may have shifted it.
						removeElement(baseFlare.flares.indexOf(flare));
						elementScrollView.removeView(imageButt);
						// the indices have moved: nothing stays selected
						toolBar.setVisibility(View.GONE);
						ImageOverlay.getInstance().setHighlight(-1);
					}
				});

				dialog.setNegativeButton(R.string.action_cancel, null);
				dialog.create().show();
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});
		
		imageButt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toolBar.setVisibility(View.VISIBLE);
				LinearLayout parent = ((LinearLayout)v.getParent()); 
				
				// Clears the background of every strip child from index 2 onward before marking
				// the tapped one.
				for (int i=2; i<parent.getChildCount(); i++)parent.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
				v.setBackgroundColor(context.getResources().getColor(R.color.ofaqua));
				
				// The element's current index in baseFlare.flares, which the overlay highlights and
				// edits; it moves when an element before it is removed.
				ImageOverlay.getInstance().setHighlight(baseFlare.flares.indexOf(flare));
				editButtonXmove.setChecked(imageButt.x_move);
				editButtonYmove.setChecked(imageButt.y_move);
				editButtonTintable.setChecked(imageButt.tintable);
				editScreenMode.setChecked(imageButt.screenMode);
				editLookAtBase.setChecked(imageButt.lookAtBase);
				// Must be set before unselectAllButtons(null), whose simulated alpha click reads
				// currentFlare.alpha.
				currentFlare = flare;
				unselectAllButtons(null);
				currentImageButt = imageButt;
				// Reloads the flare's own image to refresh the toolbar thumbnail and send the
				// drawable to the overlay again.
				setDrawable(currentFlare.drawable);
			}
		});
		elementScrollView.addView(imageButt);
	}
	
	private void showToast (String message){
		// Short toast shown on the application context.
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
