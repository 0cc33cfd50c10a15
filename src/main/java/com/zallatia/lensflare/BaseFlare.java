package com.zallatia.lensflare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.os.Environment;

import com.zallatia.preferences.PrefManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@SuppressWarnings("unused")
public class BaseFlare {
	private Context c;
	private InputStream is;
	private PrefManager prefs;
	
	// Base Flare properties
	public int size;
	public int alpha;
	public float scale;
	public String drawable;

	// Vector - list with the flares
	public Vector<Flare> flares;

	/**
	 * Reads one preset file into the base properties and the flares Vector. With prefs.editPresets
	 * the file comes from the editPresets folder under saveFolder on external storage, otherwise
	 * from the assets under presetFolder.
	 */
	public BaseFlare(Context context, String fileURL, int resolutionFactor) {// fileURL -> preset file name
		c = context;
		prefs = new PrefManager(c);
		
		flares = new Vector<Flare>();

		// External entity features are switched off before newDocumentBuilder, because only
		// builders created afterwards pick them up.
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = null;

		// keep external entities out of the preset files
		try {
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}

		try {
			docBuilder = docBuilderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		Document doc = null;
		try {
			if (prefs.editPresets) {
				File f = new File(Environment.getExternalStorageDirectory()
						+ "/"
						+ prefs.saveFolder
						+ "/editPresets/" + fileURL);
				is = new FileInputStream(f.getPath());
			} else {
				is = c.getAssets().open(
						prefs.presetFolder + "/" + fileURL);
			}

			doc = docBuilder.parse(is);
			is.close();
			// The base element is read as the root's second child node, since whitespace text
			// nodes are kept. A preset therefore needs whitespace before its first element, or
			// item(1) is not the base element.
			Element root = doc.getDocumentElement();

			// Base Flare properties
			Element base = (Element) root.getChildNodes().item(1);
			drawable = base.getAttribute("drawable"); // name of the image to load
			// Base size, alpha and scale are required: a missing or malformed value throws
			// NumberFormatException, which is not caught here and leaves the constructor.
			size = Integer.parseInt(base.getAttribute("size")) * resolutionFactor; // size of the image
			alpha = Integer.parseInt(base.getAttribute("alpha")); // alpha of the image
			scale = Float.parseFloat(base.getAttribute("scale")); // scale

			// Get a nodelist of flares (NOTE: indexes start at 0)
			NodeList flaresNL = doc.getElementsByTagName("flare");

			// Add the flares to the flare vector
			for (int i = 0; i < flaresNL.getLength(); i++) {
				// Add flares to the flare vector
				Element f = (Element) flaresNL.item(i);

				// Each optional attribute is parsed in its own try, so a missing or malformed
				// value keeps the Flare default and the other attributes still load.
				Flare flare = new Flare(c);
				flare.drawable = f.getAttribute("drawable");
				try {
					flare.alpha = Integer.parseInt(f.getAttribute("alpha")); // apha ranges 0 - 255
				} catch (Exception e) {
				}
				try {
					// Only a parsed size is multiplied: size="128" with resolutionFactor 2 gives
					// 256, while the default 256 is never scaled.
					flare.size = Integer.parseInt(f.getAttribute("size")) 
							        * resolutionFactor;
				} catch (Exception e) {
				}
				try {
					flare.aspect = Float.parseFloat(f.getAttribute("aspect")); // aspect of the image
				} catch (Exception e) {
				}
				try {
					flare.position = Float.parseFloat(f.getAttribute("position"));
				} catch (Exception e) {
				}
				try {
					flare.scale = Float.parseFloat(f.getAttribute("scale"));
				} catch (Exception e) {
				}
				try {
					flare.rotation = Integer.parseInt(f.getAttribute("rotation"));
				} catch (Exception e) {
				}

				// getAttribute returns "" when an attribute is absent, so the default stays. Any
				// value other than "true" (case-insensitive) gives false.
				if (!f.getAttribute("x_move").equals("")) flare.x_move = Boolean.parseBoolean(f.getAttribute("x_move")); // initialize if the flare moves on the x axis
				if (!f.getAttribute("y_move").equals("")) flare.y_move = Boolean.parseBoolean(f.getAttribute("y_move")); // initialize if the flare moves on the y axis
				if (!f.getAttribute("tintable").equals("")) flare.tintable = Boolean.parseBoolean(f.getAttribute("tintable")); // tintability of the flare
				if (!f.getAttribute("screenMode").equals("")) flare.screenMode = Boolean.parseBoolean(f.getAttribute("screenMode")); // add this flare in screen mode
				if (!f.getAttribute("lookAtBase").equals("")) flare.lookAtBase = Boolean.parseBoolean(f.getAttribute("lookAtBase")); // set this flare to face towards the base flare drawable

				// Flares are kept in the document order of their elements.
				flares.addElement(flare);// add the flare object to the Vector
			}

		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// nested class of flare
	@SuppressWarnings("hiding")
	public class Flare {
		// Flare properties
		public int size;
		public int alpha;
		public int rotation;
		public float aspect;
		public float position;
		public float scale;
		public String drawable;
		public boolean x_move;
		public boolean y_move;
		public boolean tintable;
		public boolean screenMode;
		public boolean lookAtBase;
		private Context c;

		public Flare(Context context) {
			c = context;

			// initialize to the defaults
			alpha = 255;
			size = 256;
			aspect = 1f;
			position = 1f;
			scale = 1f;
			rotation = 0;
			x_move = true;
			y_move = true;
			screenMode = false;
			tintable = false;
			lookAtBase = false;
		}

		// Function to create the bitmaps for the flares
		public Bitmap getDrawable() {
			// Returns a size x size crop, stretched by aspect in x and 1/aspect in y, then
			// rotated. For example, size 256 with aspect 2 gives 512x128 before rotation.
			InputStream _is = null;
			try {
				_is = c.getAssets().open(prefs.flareFolder + drawable);
			} catch (IOException e) {
				// a missing image fails here, not later on a null bitmap
				throw new RuntimeException(e);
			}
			
			// Create a flare from the bitmap
			Bitmap l = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeStream(_is), size, size);
			try {
				_is.close();
			} catch (IOException e) {
			}
			
			// Create a new matrix for the manipulation
			Matrix m = new Matrix();
			
			// Scale multipliers
			m.preScale(aspect, (1f / aspect));
			
			// Rotate the Matrix
			m.postRotate(rotation);
			
			// Return rotated and scaled bitmap
			return Bitmap.createBitmap(l, 0, 0, size, size, m, true);
		}
	}

	// Function to create the bitmaps for the the base flare
	public Bitmap getDrawable() {
		// The base image is only cropped to size x size, with no aspect or rotation.
		InputStream _is = null;
		try {
			_is = c.getAssets().open(prefs.flareFolder + drawable);
		} catch (IOException e) {
			// a missing image fails here, not later on a null bitmap
			throw new RuntimeException(e);
		}
		
		// Decode the bitmap
		Bitmap b = BitmapFactory.decodeStream(_is);
		try {
			_is.close();
		} catch (IOException e) {
		}
		
		// Return the bitmap
		return ThumbnailUtils.extractThumbnail(b, size, size);
	}
}
