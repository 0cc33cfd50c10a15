/*
 * Dialog that shows every .png in the flare asset folder as a grid of thumbnails with name and
 * pixel width. The entry matching the current drawable gets a highlighted frame. Tapping an entry
 * passes its file name to EditPreset.setDrawable and then cancels the dialog. Cancel-button wiring
 * is left to the caller.
 */
package com.zallatia.editor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallatia.opticalflares_demo.R;
import com.zallatia.preferences.PrefManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ImageLib extends AlertDialog {
	private AlertDialog al;
	private Context context;
	/**
	 * Protected, so EditPreset in the same package can build it; currentDrawable is compared
	 * against each file name in getView, so it must not be null.
	 */
	protected ImageLib(Context context,String currentDrawable,final EditPreset editPreset) {
		super(context);
		this.context = context;
		// Kept so the anonymous grid listener can cancel this dialog.
		al=this;
		View layout = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.edit_images, null);
		setView(layout);
		GridView gridview=(GridView)layout.findViewById(R.id.gridview);
		final ImageAdapter adapter = new ImageAdapter(context,currentDrawable);
		gridview.setAdapter(adapter);
		
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Grid position and fileList index are the same, because getView fills row n from
				// fileList entry n.
				editPreset.setDrawable(adapter.fileList.get(position));
				al.cancel();
			}
		});
	}

	
	public class ImageAdapter extends BaseAdapter {
		Context context;
		int imageId[];
		private String currentDrawable;
		private Context mContext;
		/**
		 * File names only, without the folder; the folder prefix is added when an image is opened.
		 */
		public ArrayList <String>fileList = new ArrayList<String>();
		private LayoutInflater inflater=null;
		private PrefManager prefs;
	
		public ImageAdapter(Context c, String currentDrawable) {
		    context = c;
		    this.prefs = new PrefManager(c);
		    this.currentDrawable = currentDrawable;
		    inflater = ( LayoutInflater )context.
		            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    AssetManager assetManager = context.getAssets();
		    try {
		    	// Drops the last character of flareFolder, which is otherwise joined directly to
		    	// file names, so the listing gets the bare folder path; if listing fails the list
		    	// stays empty and the grid shows nothing.
		    	String files[] = assetManager.list(prefs.flareFolder.substring(0,prefs.flareFolder.length()-1));
		    	Log.d("lensflare", "files:"+files.length);
		    	for(String f : files){
		    		Log.d("lensflare", "filename:"+f);
		    		// Only .png files are added; any other file is skipped.
		    		if (f.endsWith(".png")){
		    			fileList.add(f);
		    			Log.d("lensflare", "removing file: "+f);
		    		}
		    	}
		    } catch (IOException e) {
				e.printStackTrace();
				
			}
		}
		
		@Override
		public int getCount() {
			return  fileList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than a file name; callers read fileList directly.
			return position;

		}

		@Override
		public long getItemId(int position) {
			return position;

		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Holder holder=new Holder();
			// Inflates a fresh row on each call.
			View rowView = inflater.inflate(R.layout.edit_image_preview, null);
			
			if (currentDrawable.equals(fileList.get(position))){
				FrameLayout frame = (FrameLayout) rowView.findViewById(R.id.frame);
				frame.setBackgroundColor(context.getResources().getColor(R.color.ofaqua));
			}
			
			
			holder.tv=(TextView) rowView.findViewById(R.id.textView1);
			holder.tv2=(TextView) rowView.findViewById(R.id.textView2);
			holder.img=(ImageView) rowView.findViewById(R.id.imageView1);
			holder.tv.setText(fileList.get(position));
			try {     
				InputStream in = context.getAssets().open(prefs.flareFolder+fileList.get(position));
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();
				// The whole image is decoded, then center-cropped to a 100 by 100 grid thumbnail.
				Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, 100, 100);		
				holder.img.setImageBitmap(thumbnail);
				
				InputStream is = context.getAssets().open(prefs.flareFolder+fileList.get(position));
				BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
				boundsOptions.inJustDecodeBounds = true;
				// A second open with inJustDecodeBounds reads only the dimensions, so outWidth is
				// the original pixel width, for example "256px", without decoding the image again.
				BitmapFactory.decodeStream(is, null, boundsOptions);
				is.close();
				holder.tv2.setText(boundsOptions.outWidth+"px");
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			return rowView;
		}
	    
	    /**
	     * Holds the row's two labels and its image while getView fills them.
	     */
	    public class Holder
	    {
	        TextView tv;
	        TextView tv2;
	        ImageView img;
	    }
	}
}
