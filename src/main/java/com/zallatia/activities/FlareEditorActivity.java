/*
 * Hosts the lens-flare editor screen. It shows one image with an ImageOverlay on top, a row of
 * preset thumbnails, and slide-in panels for scale, rotation, opacity, centre moving and tint.
 * onCreate builds the preset strip and wires the listeners, then a short delay starts
 * renderTexture to load the image named in the intent extra "fileURL". When loading finishes, the
 * overlay is created and the preset library opens. The options panel is shared by all toggle
 * buttons: currentButton, currentOptionLayout and setOptionIsOpen track which panel is showing,
 * and openOptions closes the old panel before opening the next.
 */
package com.zallatia.activities;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zallatia.editor.EditPreset;
import com.zallatia.lensflare.ImageOverlay;
import com.zallatia.opticalflares_demo.R;
import com.zallatia.preferences.PrefManager;
import com.zallatia.tools.BitmapTools;
import com.zallatia.tools.ColorPicker;
import com.zallatia.tools.File_IO;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class FlareEditorActivity extends Activity implements SeekBar.OnSeekBarChangeListener, Animation.AnimationListener, View.OnClickListener {

	
	
	/**
	 * Name of the preset last tapped in the strip, taken from presetList; it stays null until a
	 * thumbnail is tapped and is then passed to EditPreset.
	 */
	private String currentPreset;
	
	private LinearLayout imageHolder;
	private FrameLayout optionsLayout;
	private FrameLayout menuLayout;
	private LinearLayout scaleSeekBarLayout;
	private LinearLayout rotationSeekBarLayout;
	private LinearLayout opacitySeekBarLayout;
	private LinearLayout previewLayout;
	private ToggleButton buttonLib;
	private ToggleButton buttonScale;
	private ToggleButton buttonRotate;
	private ToggleButton buttonTint;
	private ToggleButton buttonOpacity;
	private ToggleButton buttonToggleCenter;
	private ToggleButton buttonEditPreset;
	private Button buttonGetFull;
	/**
	 * Toggle whose panel is currently open, or the centre toggle while move-centre mode is on;
	 * openOptions unchecks it when another toggle is used.
	 */
	private ToggleButton currentButton;
	
	private SeekBar opacitySeekBar;
	private SeekBar scaleSeekBar;
	private SeekBar rotationSeekBar;
	
	private LinearLayout editorHolder;
	private LinearLayout horizontalScrollLayout;
	
	private ProgressDialog thumbDialog;
	
	private Point screenResolution; 
	
	private Context context;
	public ImageOverlay imageOverlay;
	

	
	/**
	 * Seek-bar or preview layout currently made visible inside optionsLayout, hidden again before
	 * the next one is shown.
	 */
	private LinearLayout currentOptionLayout;
	/**
	 * True while optionsLayout is slid in, so the next openOptions call slides it out first.
	 */
	private boolean setOptionIsOpen;
	
	private Bitmap scaledBitmap; 

	/**
	 * Starting downward translation of optionsLayout, in pixels; it is also subtracted when
	 * menuAnimationDistance is measured.
	 */
	private int optionMenuOffset = 350;
	private FlareEditorActivity self;

	private String[] presetList;
	private String fileURL;

	private BitmapTools bmpTools;

	private float screenDensity;

	/**
	 * Factor handed to saveImageToFile; set in onPostExecute from the screen height, so it is
	 * still 0 if the image has not finished loading.
	 */
	private float origSizeFactor;

	private PrefManager prefs;

	private EditPreset editPreset;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
 		
		getActionBar().setDisplayShowHomeEnabled(false); 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.activity_flareeditor);
		
		self = this;
		context = this;

		prefs =  new PrefManager(context);		

		
		getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bg_blue));
		getActionBar().setTitle(context.getString(R.string.app_name_free));
			
		screenDensity = context.getResources().getDisplayMetrics().density;
		
		Display display = getWindowManager().getDefaultDisplay(); 
		screenResolution = new Point(); 
		display.getSize(screenResolution);
		
		
		imageHolder = (LinearLayout)findViewById(R.id.imageHolder);// this is the holder
	
		optionsLayout = (FrameLayout)findViewById(R.id.optionsLayout);
		horizontalScrollLayout = (LinearLayout)findViewById(R.id.horizontalScrollLayout);
		
		opacitySeekBarLayout = (LinearLayout)findViewById(R.id.opacitySeekBarLayout);
		scaleSeekBarLayout = (LinearLayout)findViewById(R.id.scaleSeekBarLayout);
		rotationSeekBarLayout = (LinearLayout)findViewById(R.id.rotationSeekBarLayout);
		previewLayout = (LinearLayout)findViewById(R.id.previewLayout);
		
		menuLayout = (FrameLayout)findViewById(R.id.menuLayout);
		
		buttonToggleCenter = (ToggleButton)findViewById(R.id.buttonToggleCenter);
		buttonLib = (ToggleButton)findViewById(R.id.buttonLib);
		buttonScale = (ToggleButton)findViewById(R.id.buttonScale);
		buttonRotate = (ToggleButton)findViewById(R.id.buttonRotate);
		buttonOpacity = (ToggleButton)findViewById(R.id.buttonOpacity);
		buttonTint = (ToggleButton)findViewById(R.id.buttonTint);
		buttonGetFull = (Button)findViewById(R.id.buttonGetFull);
		buttonEditPreset = (ToggleButton)findViewById(R.id.buttonEditPreset);
		
		// Without preset editing, the edit button is kept in the layout but shrunk to 1x1 px, made
		// almost transparent and disabled, and it never gets a click listener.
		if(!prefs.editPresets){
			FrameLayout.LayoutParams editB = new FrameLayout.LayoutParams(1, 1);
			buttonEditPreset.setLayoutParams(editB);
			buttonEditPreset.setAlpha(0.01f);
			buttonEditPreset.setEnabled(false);
		}
		
		opacitySeekBar = (SeekBar)findViewById(R.id.opacitySeekBar);
		scaleSeekBar = (SeekBar)findViewById(R.id.scaleSeekBar);
		rotationSeekBar = (SeekBar)findViewById(R.id.rotationSeekBar);
		
		editorHolder =(LinearLayout)findViewById(R.id.editorHolder);
		// Parks the editor panel 150 dp below its resting place; the edit-preset toggle slides it
		// between 0 and this offset.
		editorHolder.setTranslationY(150*screenDensity);
		// The full version drops the strip's children from the layout XML; the demo keeps them,
		// and the preset thumbnails are inserted ahead of them.
		if(prefs.isFullVersion)horizontalScrollLayout.removeAllViews();
		
		
		
		AssetManager assetManager = getAssets();
		  
		 try {
			 
			 // Preset names come from the external editPresets folder when editing is on,
			 // otherwise from the asset folder named in prefs.
			 presetList = prefs.editPresets ? getTmpPresetList() : assetManager.list(prefs.presetFolder);
			 // The demo shows only the first countDemoPresets entries, so the list must hold at
			 // least that many names.
			 int max = prefs.isFullVersion ? presetList.length : prefs.countDemoPresets;
			 for(int i=0; i < max; i++){  
				 final int presetIndex = i;
				 ImageView imageButt = new ImageView(context);
				 // Takes the two characters before the last four of the name as the thumbnail
				 // suffix. For "star_B2.xyz" (length 11) that is substring(5,7) = "B2", which
				 // gives drawable "presetb2". Every name needs at least 6 characters.
				 String img = presetList[i].substring(presetList[i].length()-6, presetList[i].length()-4).toLowerCase();
				 imageButt.setImageResource(context.getResources().getIdentifier("preset"+img, "drawable",context.getPackageName()));
				 LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
				 // Square thumbnails at 1/4.5 of the screen width, for example 240 px on a 1080 px
				 // screen.
				 lp.height = lp.width = (int) (screenResolution.x/4.5);
				 imageButt.setLayoutParams(lp);
				 imageButt.setPadding(2, 2, 2, 2);
				 imageButt.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						currentPreset = presetList[presetIndex];
						imageOverlay.setPresetURL(currentPreset);
						LinearLayout l = (LinearLayout) v.getParent();
						// Clears the highlight from every thumbnail. In the demo the last child
						// (from the XML) is skipped so its background is left as it is.
						for(int i= 0; i< l.getChildCount() - (prefs.isFullVersion ? 0 : 1); i++ )
						{
							l.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
						}
						 v.setBackgroundColor(context.getResources().getColor(R.color.ofaqua)); 
					}
				});
				 horizontalScrollLayout.addView(imageButt, i);
			 }
		 } catch (IOException e) {
			e.printStackTrace();
		}

		
		 buttonGetFull.setOnClickListener(this);
		opacitySeekBar.setOnSeekBarChangeListener(this);
		scaleSeekBar.setOnSeekBarChangeListener(this);
		rotationSeekBar.setOnSeekBarChangeListener(this);
		buttonLib.setOnClickListener(this);
		buttonToggleCenter.setOnClickListener(this);
		buttonRotate.setOnClickListener(this);
		buttonTint.setOnClickListener(this);
		buttonOpacity.setOnClickListener(this);
		buttonScale.setOnClickListener(this);
		if(prefs.editPresets)buttonEditPreset.setOnClickListener(this);

		// optionsLayout starts pushed down by optionMenuOffset; openOptions later animates its
		// translationY.
		optionsLayout.setTranslationY(optionMenuOffset);
		// Runs after 100 ms so the layouts have been measured before their positions are read for
		// menuAnimationDistance.
		optionsLayout.postDelayed(new Runnable() { 
			
			@Override
			public void run() {
				Bundle extras = getIntent().getExtras();

				fileURL = extras.getString("fileURL");
				
				new renderTexture().execute(fileURL);
				// Distance the options panel travels, from the gap between optionsLayout and
				// menuLayout plus the panel height, minus the initial offset. openOptions slides
				// to +distance to close and -distance to open.
				menuAnimationDistance = (int) Math.abs(optionsLayout.getY() - menuLayout.getY() + optionsLayout.getHeight()) - optionMenuOffset;
			}
		}, 100);
		

		previewLayout.setVisibility(View.GONE);
		opacitySeekBarLayout.setVisibility(View.GONE);
		scaleSeekBarLayout.setVisibility(View.GONE);
		rotationSeekBarLayout.setVisibility(View.GONE);
		 
	} 
 
	/**
	 * @return PresetList
	 */
	public String[] getTmpPresetList() {
		
		// Reads the editPresets folder under the external storage save folder. This relies on
		// GetFileList keying its entries 0..n-1, each holding a "fileName" value.
		File_IO fio = new File_IO();
		File external = Environment.getExternalStorageDirectory();
		HashMap<Integer, HashMap>  pf = fio.GetFileList(external+ "/" + prefs.saveFolder + "/editPresets");
		
		String[] filteredList = new String[pf.size()];
		for (int i = 0; i < pf.values().size(); i++) {
			filteredList[i] = (String) pf.get(i).get("fileName");
		}
		return filteredList;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}
 	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_cancelEdit:
			cancelEditing();
			break;
		case R.id.action_saveImage:
			// Requests a garbage collection before saving, then passes the source path and
			// origSizeFactor to the overlay singleton, which writes the file.
			System.gc();
			ImageOverlay.getInstance().saveImageToFile(fileURL, origSizeFactor);
			break;
		}        
		return super.onOptionsItemSelected(item);
	}
	
	
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Passes the raw seek-bar progress straight to the overlay; the valid range is whatever
		// each SeekBar's max allows.
		switch(seekBar.getId()){
		case R.id.scaleSeekBar:
			ImageOverlay.getInstance().setEffectFactor(progress);
			break;
		case R.id.opacitySeekBar:
			ImageOverlay.getInstance().setMainAlpha(progress);
			break;
		case R.id.rotationSeekBar:
			ImageOverlay.getInstance().setMainRotation(progress);
			break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}
	

	@Override
	protected void onDestroy() {
		Log.d("lensflare","FlareEditorActivity: onDestroy() called");
		// Frees the pixel memory of the scaled image and drops the overlay reference when the
		// activity goes away.
		if(null !=  scaledBitmap){ 
			scaledBitmap.recycle();
			scaledBitmap = null;
		}
		imageOverlay = null;
 		super.onDestroy(); 
	}
	
	/**
	 * Is called on backpressed
	 */
	@Override
	public void onBackPressed() {
		// Back is routed through the same confirmation dialog as the cancel menu item, so leaving
		// always needs a confirm.
		cancelEditing();
	}
	
	/**
	 * Alert dialog for canceling the editing
	 */
	private void cancelEditing() {
		
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(R.string.cancel_title);
		dialog.setMessage(R.string.cancel_message);
		dialog.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
            	// Confirming drops the image references and finishes with the backward slide; the
            	// negative button has no listener and only closes the dialog.
            	imageOverlay= null;
        		scaledBitmap= null;
        		finish();
        		overridePendingTransition(R.anim.slide_in_back, R.anim.slide_out_back);
            }
        });
		dialog.setNegativeButton(R.string.action_cancel, null);

		dialog.create().show();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.buttonGetFull:
			// Opens the full-version URL from prefs in whatever app handles ACTION_VIEW.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(prefs.fullVersionURL));
		    startActivity(intent);
			break;
		case R.id.buttonEditPreset:
			// Checked: inflate the editor layout, bind a new EditPreset to the current preset and
			// slide the panel up to 0 over 350 ms.
			if(buttonEditPreset.isChecked()){
				editorHolder.setVisibility(View.VISIBLE);
				
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View editorLayout =  inflater.inflate(R.layout.editor, null);
				editorHolder.addView(editorLayout);
				editPreset = new EditPreset(this,currentPreset);
				ObjectAnimator mSlidInAnimator = ObjectAnimator.ofFloat(editorHolder, "translationY", 0);
				mSlidInAnimator.setInterpolator( new AccelerateDecelerateInterpolator());
				mSlidInAnimator.setDuration(350);
				mSlidInAnimator.start();
				
			}else{
				// Unchecked: slide the panel back down, clear the overlay highlight with -1, and
				// empty and hide the holder at 355 ms, just after the 350 ms slide ends.
				ObjectAnimator mSlidInAnimator = ObjectAnimator.ofFloat(editorHolder, "translationY", 150*screenDensity);
				mSlidInAnimator.setInterpolator( new AccelerateDecelerateInterpolator());
				mSlidInAnimator.setDuration(350);
				mSlidInAnimator.start();
				ImageOverlay.getInstance().setHighlight(-1);
				editorHolder.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						editorHolder.removeAllViews();
						editorHolder.setVisibility(View.GONE);
					}
				}, 355);
			}
			
			break;
		case R.id.buttonLib:
			toggleLibrary(v);
			break;
		case R.id.buttonToggleCenter:
			toggleCenter(v);
			break;
		case R.id.buttonScale:
			toggleScale(v); 
			break;
		case R.id.buttonRotate:
			toggleRotate(v);
			break;
		case R.id.buttonOpacity:
			toggleOpacity(v);
			break;
		case R.id.buttonTint:
			toggleColorPicker(v);
			break;
					
		}
		
		
	}

	//animation: damit zieht sich das menü zusammen
	private int menuAnimationDistance;

	/**
	 * Shared open/close logic for the option toggles. For example, tapping Scale while the Rotate
	 * panel is open unchecks Rotate, slides the panel out over 400 ms, then after 410 ms swaps in
	 * the scale layout and slides it back in.
	 */
	private void openOptions(final LinearLayout layoutToShow, final ToggleButton button){
		
		 int delay = 1;
		// Unchecks the previous toggle first; if that was the centre toggle, move-centre mode on
		// the overlay is switched off.
		if(null != currentButton){
			currentButton.setChecked(false);
			if(currentButton.getId() == R.id.buttonToggleCenter){
				ImageOverlay.getInstance().setMoveCenter(false);
			}
			
			currentButton = null;
		}
		// The centre toggle has no panel, so it becomes the current button here and turns
		// move-centre mode on at once.
		if(button.getId() == R.id.buttonToggleCenter && button.isChecked() ){
			
			currentButton = button;	
			ImageOverlay.getInstance().setMoveCenter(true);
		}
		if(setOptionIsOpen){
			 // Waits 410 ms before reopening so the 400 ms close animation has finished.
			 delay = 410;	
			ObjectAnimator mSlidInAnimator = ObjectAnimator.ofFloat(optionsLayout, "translationY", menuAnimationDistance);
			mSlidInAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
			mSlidInAnimator.setDuration(400);
			mSlidInAnimator.start();
			
			ObjectAnimator mSlidInAnimator2 = ObjectAnimator.ofFloat(optionsLayout, "alpha", 1f, 0f);
			mSlidInAnimator2.setInterpolator(new AccelerateDecelerateInterpolator());
			mSlidInAnimator2.setDuration(200);
			mSlidInAnimator2.start();
			setOptionIsOpen = false;
		}
		
		// A null layout (centre, tint) or a toggle that was just unchecked only closes the panel,
		// which also closes the panel when its own button is tapped again.
		if(null == layoutToShow || !button.isChecked()){
			return;
		}
		
		optionsLayout.postDelayed(new Runnable() {
			
			@Override
			public void run() {
	
				// The runnable runs after the close delay, so the visible layout and currentButton
				// change only once the panel is out of view.
				if(null != currentOptionLayout)currentOptionLayout.setVisibility(View.GONE);
				layoutToShow.setVisibility(View.VISIBLE);
				currentOptionLayout = layoutToShow;
				currentButton = button;
				ObjectAnimator mSlidInAnimator = ObjectAnimator.ofFloat(optionsLayout, "translationY", -menuAnimationDistance);
				mSlidInAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
				mSlidInAnimator.setDuration(400);
				mSlidInAnimator.start();
	
				ObjectAnimator mSlidInAnimator2 = ObjectAnimator.ofFloat(optionsLayout, "alpha", 0f, 1f);
				mSlidInAnimator2.setInterpolator(new AccelerateDecelerateInterpolator());
				mSlidInAnimator2.setDuration(500);
				mSlidInAnimator2.start();
				setOptionIsOpen = true;
			}
		}, delay);
	}
	
	
	private void toggleLibrary(View v) {
		openOptions(previewLayout, (ToggleButton)v);	
	}
	
	
	private void toggleScale(View v) {
		openOptions(scaleSeekBarLayout, (ToggleButton)v);
	}
	
	private void toggleRotate(View v) {
		openOptions(rotationSeekBarLayout, (ToggleButton)v);
	}
	
	private void toggleOpacity(View v) {
		openOptions(opacitySeekBarLayout, (ToggleButton)v);
	}
	
	private void toggleCenter(View v) {
		openOptions(null, (ToggleButton)v);
	}
	
	/**
	 * Closes any open panel first, then opens a ColorPicker seeded with the overlay's tint. The
	 * tint toggle never becomes currentButton, so both dialog buttons uncheck it themselves.
	 */
	private void toggleColorPicker(final View v) {
		
		openOptions(null, (ToggleButton)v);
		
		final ColorPicker colorPicker = new ColorPicker(context,imageOverlay.getTintColor());
		
		colorPicker.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.action_ok), 
				new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	// Applies the picked colour only on OK; cancel leaves the tint unchanged.
		    	imageOverlay.setTintColor(colorPicker.getCurrentColor());
		    	((ToggleButton)v).setChecked(false);
		    }
		});
		
		colorPicker.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.action_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((ToggleButton)v).setChecked(false);
			}
		});
		
		colorPicker.show();
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}

	@Override
	public void onAnimationEnd(Animation animation) {

	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}
	
	/**
	 * show result in an new activity
	 * @param fileName
	 */
	public void showResult(String fileName){
		// Opens GoSocialActivity with the result file path and finishes this editor with the
		// forward slide.
		Intent i = new Intent(context, GoSocialActivity.class);
		i.putExtra("fileURL", fileName);
		context.startActivity(i);
		finish();
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}
	
	/**
	 * Loads and scales the image in the background,
	 * then shows it together with the flare overlay.
	 */
	private class renderTexture extends AsyncTask<String, Integer, Void> {
		
		
		BitmapFactory.Options options2;
		BitmapFactory.Options options;
		private Bitmap bitmap1;
		String fileName;
		float aspect;
		
		
		@Override
		protected Void doInBackground(String... params) {
			// Runs off the UI thread. Any failure is only logged and leaves scaledBitmap null,
			// which onPostExecute reports with a toast.
			fileName =  params[0];
			
			
			try{
				bmpTools = new BitmapTools(fileName);
				
				float aspect = 1.0f;
				// The aspect is clamped to at least 1, so the target width is never below the
				// screen width. For example, aspect 1.5 on a 1080 px screen asks for 1620 px.
				if(bmpTools.getAspect() > 1.0f) aspect = bmpTools.getAspect();
				
				scaledBitmap = bmpTools.getScaledBitmap((int) (screenResolution.x  * aspect), prefs.upscaleSmallerImages);
				bmpTools.getScaleFactor(screenResolution.x );
				
			} catch (Exception e) {
				Log.d("lensflare", e.toString());
			}				
			
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Closes the spinner opened in onPreExecute, whether or not loading succeeded.
			thumbDialog.cancel();
			if(scaledBitmap != null){
				// Sizes the holder to the bitmap exactly, so the overlay view matches the image
				// pixels.
				LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(scaledBitmap.getWidth(), scaledBitmap.getHeight());
				imageHolder.setLayoutParams(parms);
 				imageOverlay = new ImageOverlay(self.context,scaledBitmap, new Point(scaledBitmap.getWidth(), scaledBitmap.getHeight()),self);
	 			imageHolder.addView(imageOverlay);
	 			// The save factor is computed against the screen height.
	 			origSizeFactor = bmpTools.getScaleFactor(screenResolution.y);
	 			
 				Log.d("lensflare","scaledBitmap width: "+imageHolder.getWidth());
 				Log.d("lensflare","origSizeFactor: "+origSizeFactor);
 				
 				 // Fades the image in over 2 s. 750 ms in, the library button is clicked, which
 				 // toggles it checked and opens the preset panel through openOptions.
 				 ObjectAnimator mSlidInAnimator = ObjectAnimator.ofFloat(imageHolder, "alpha", 0f, 1f);
	 			mSlidInAnimator.setInterpolator( new AccelerateDecelerateInterpolator ());
	 			mSlidInAnimator.setDuration(2000);
	 			mSlidInAnimator.start();
	 			
	 			imageHolder.postDelayed(new Runnable() {
					@Override
					public void run() {
						// open the preset library
						buttonLib.performClick();
					}
				}, 750);
			}else{
				Toast.makeText(context, "bitmap is null", Toast.LENGTH_SHORT).show();
			}
		}
		@Override
		protected void onPreExecute() {
	 		super.onPreExecute();
			// Spinner shown on the UI thread while doInBackground loads the image.
			thumbDialog = new ProgressDialog(context);
			thumbDialog.setMessage(context.getString(R.string.info_loading_image));
			thumbDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			thumbDialog.show();
		}
	}
	/**
	 * Shows a long toast with the given text, using the activity context.
	 */
	private void showToast(String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
	
}
