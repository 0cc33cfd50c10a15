/*
 * A custom Android view that draws a background picture with a lens flare laid over it: one base
 * flare image plus a row of element bitmaps. Touch drags move either the flare origin or a center
 * point that the elements line up through. Setters change global values or those of the element at
 * index highlight. Loading a preset runs in an AsyncTask whose result only becomes visible when
 * baseFlare is set on the UI thread. Saving runs a second task that frees the preview bitmaps,
 * loads the full-size picture, rescales the positions, redraws the flare onto it, writes a JPEG
 * and reports back to the parent activity.
 */
package com.zallatia.lensflare;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.zallatia.activities.FlareEditorActivity;
import com.zallatia.opticalflares_demo.R;
import com.zallatia.preferences.PrefManager;
import com.zallatia.tools.BitmapTools;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class ImageOverlay extends View {

    /**
     * Holds the most recently constructed instance and stays null until a constructor has run.
     */
    private static ImageOverlay singleton = null;

    private BaseFlare baseFlare;
    private Bitmap baseFlareImage;
    /**
     * Holds one bitmap per element in the same order as baseFlare.flares, because drawFrame
     * indexes it with the loop counter of that list.
     */
    private Bitmap[] flareBitmaps;

    public static ImageOverlay getInstance() {
        return singleton;
    }

    /**
     * Index of the selected element, or -1 for none. At -1 no outline is drawn, and the
     * per-element setters need a valid index here because they pass it to flares.get.
     */
    private int highlight = -1;

    private void showToast(String text) {
        Toast myToast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        myToast.show();
    }

    /**
     * Scales every flare size by screen density: density 3.0 gives 1.0 and density 2.0 gives about
     * 0.667. The save task divides it by hiResCalculationFactor.
     */
    private float rescaleFactor;
    /**
     * Stays 1 in the preview. During saving it becomes the full-size width divided by the preview
     * width, and both rect helpers multiply their positions and sizes by it.
     */
    private float origSizeFactor;

    private Context context;
    private FlareEditorActivity parent;
    private ProgressDialog thumbDialog;
    /**
     * Set by the save task to the written JPEG path, and reset to null if writing throws an
     * IOException.
     */
    private String savePath;

    private float screenDensity;
    private Point size;
    private PrefManager prefs;

    private Bitmap bgImage;
    private Bitmap centerPointImg;

    /**
     * Chooses whether a drag moves centerPoint or effectPos, and whether the cross marker is
     * visible.
     */
    private boolean moveCenter;
    /**
     * Holds (slider + 1) / 100, so a slider value of 99 gives 1.0. It multiplies each element's
     * position along the flare line.
     */
    private float effectPosition;
    private float effectFactor;
    private int tintColor;
    private float mainAlpha;
    private int mainRotation;

    private Point bgPosition;
    private Point centerPoint;
    private Point lastCenterPoint;
    /**
     * View coordinates of the base flare's center; getBaseFlareRect centers the base image on this
     * point.
     */
    private Point effectPos;
    /**
     * Colour filter shared by all tintable elements. It is rebuilt whenever setTintColor runs.
     */
    ColorFilter filter;

    private Point lastEffectPos;

    private boolean editModeOn;
    // Set while the save task owns the bitmaps and the flare state.
    private boolean saving;

    public ImageOverlay(Context context, Bitmap bgImage, Point size, FlareEditorActivity parent) {
        super(context);
        this.parent = parent;
        this.context = context;

        origSizeFactor = 1;
        this.size = size;

        // Density is read once here, so rescaleFactor does not follow later configuration changes.
        screenDensity = this.context.getResources().getDisplayMetrics().density;
        rescaleFactor = screenDensity / 3;
        prefs = new PrefManager(this.context);

        singleton = this;
        this.bgImage = bgImage;


        moveCenter = false;
        effectPosition = 1.0f;
        effectFactor = 1.0f;
        tintColor = prefs.defaultTintColor;
        mainAlpha = 1.0f;

        bgPosition = new Point(0, 0);
        // The center point starts in the middle of the given size, and the flare origin starts 20%
        // in from the top-left corner.
        centerPoint = new Point(size.x / 2, size.y / 2);
        lastCenterPoint = new Point();
        effectPos = new Point(bgPosition.x + (int) (size.x * 0.2f), bgPosition.y + (int) (size.y * 0.2f));
        // LightingColorFilter multiplies each channel by tintColor and then adds 1.
        filter = new LightingColorFilter(tintColor, 1);
        lastEffectPos = new Point();
        editModeOn = false;
        flareAngle = 0.0;

        // Double-brace initialisation creates anonymous Paint subclasses and configures each one
        // in its instance initializer.
        bgPaint = new Paint() {{
            setAntiAlias(true);
        }};

        baseFlarePaint = new Paint() {{
            setAntiAlias(true);
            // ADD mode sums the flare's colours onto the background, so the base flare only ever
            // brightens it.
            setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        }};

        flarePaint = new Paint() {{
            setAntiAlias(true);
        }};

        // Its alpha is switched between 0 and 255 in drawFrame, which hides or shows the cross
        // marker.
        centerPaint = new Paint() {{
        }};

        debugLine = new Paint() {{
            setStyle(Paint.Style.STROKE);
            setColor(Color.RED);
            setStrokeWidth(2);
        }};
        centerPointImg = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.cross);
    }

    private Canvas canvas;

    private Paint bgPaint;
    private Paint baseFlarePaint;
    private Paint flarePaint;
    private Paint centerPaint;
    private Paint debugLine;

    private Rect baseFlareRect;

    /**
     * Draws the background first. While no flare is loaded, for example during a preset load, it
     * stops there; otherwise it draws the base image, the center marker and then each element in
     * list order.
     */
    private void drawFrame(Canvas canvas, boolean drawCenterPoint) {
        int i;
        canvas.drawBitmap(bgImage, bgPosition.x, bgPosition.y, bgPaint);

        if (baseFlare == null) {
            return;
        }
        // The size chain is, for example, base scale 0.5 × effectFactor 1.0 × rescaleFactor 1.0,
        // which draws the base image at half its bitmap size.
        baseFlareRect = getBaseFlareRect(baseFlareImage, baseFlare.scale * effectFactor * rescaleFactor);
        baseFlarePaint.setAlpha((int) (baseFlare.alpha * mainAlpha));
        canvas.drawBitmap(baseFlareImage, null, baseFlareRect, baseFlarePaint);

        // The marker is drawn on every frame, but at alpha 0 unless the center is being moved and
        // drawCenterPoint is true.
        centerPaint.setAlpha(moveCenter && drawCenterPoint ? 255 : 0);
        canvas.drawBitmap(centerPointImg, centerPoint.x - centerPointImg.getWidth() / 2, centerPoint.y - centerPointImg.getHeight() / 2, centerPaint);

        i = 0;
        for (BaseFlare.Flare flare : baseFlare.flares) {
            if (flare.tintable) {
                flarePaint.setColorFilter(filter);
            } else {
                // Non-tintable elements get the default tint instead of the user's tint, with a
                // new filter built for each element on each frame.
                flarePaint.setColorFilter(new LightingColorFilter(prefs.defaultTintColor, 1));
            }
            int newAlpha = (int) (flare.alpha * mainAlpha);
            // The alpha is clamped because mainAlpha scales it: element alpha 200 × mainAlpha 1.5
            // = 300, which is drawn as 255.
            flarePaint.setAlpha(newAlpha > 255 ? 255 : newAlpha);

            flarePaint.setXfermode(new PorterDuffXfermode(flare.screenMode ? PorterDuff.Mode.SCREEN : PorterDuff.Mode.ADD));
            // The rect lands in the field, and the lookAtBase angle below reads it.
            rect = getElementRect(flareBitmaps[i], baseFlareRect, effectFactor * flare.scale * rescaleFactor, effectPosition * flare.position, flare);
            canvas.save();
            // The angle is in degrees and runs from the base center to the element center. An
            // element directly to the right gives 0°, and one directly below gives 90° because
            // screen y grows downward.
            flareAngle = flare.lookAtBase ? (Math.atan2(rect.exactCenterY() - baseFlareRect.centerY(), rect.exactCenterX() - baseFlareRect.centerX()) / Math.PI * 180.0) : 0;
            final float angle = (float) flareAngle + mainRotation;
            // The canvas is rotated about the element's own center, and the save/restore pair
            // keeps that rotation from reaching the next element.
            canvas.rotate(angle, rect.exactCenterX(), rect.exactCenterY());
            canvas.drawBitmap(flareBitmaps[i], null, rect, flarePaint);
            canvas.restore();
            // The highlight outline is drawn after restore, so it is an axis-aligned box around
            // the unrotated rect.
            if (highlight == i) {
                canvas.drawRect(rect, debugLine);
            }
            i++;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // No frame is drawn while saving, because the save task recycles the bitmaps that
        // drawFrame reads.
        if (!saving) drawFrame(canvas, true);
        super.onDraw(canvas);
    }

    /**
     * The bitmap size is scaled by factor and centered on effectPos, then position and size are
     * multiplied by origSizeFactor. For example, a 400×400 bitmap at factor 0.5 centered on
     * (300,300) gives (200,200,400,400); with origSizeFactor 2 it gives (400,400,800,800).
     */
    private Rect getBaseFlareRect(Bitmap bmp, float factor) {
        int baseW = (int) (bmp.getWidth() * factor);
        int baseH = (int) (bmp.getHeight() * factor);
        Point pos = new Point();
        pos.x = (int) ((effectPos.x - baseW / 2) * origSizeFactor);
        pos.y = (int) ((effectPos.y - baseH / 2) * origSizeFactor);
        return new Rect(pos.x, pos.y, pos.x + (int) (baseW * origSizeFactor), pos.y + (int) (baseH * origSizeFactor));
    }

    // Elements are placed along the line from the base flare through the point mirrored at the center point.
    private Rect getElementRect(Bitmap bmp, Rect baseFlare, float factor, float position, BaseFlare.Flare flare) {
        // An enabled axis moves the element from the base center toward the mirror point by the
        // given position. With the base at x=100 and the center at x=300, the mirror point is 500,
        // and position 0.5 puts the element's center at 300. A disabled axis keeps the element on
        // the base center.
        int flareW = (int) (bmp.getWidth() * factor);
        int flareH = (int) (bmp.getHeight() * factor);
        Point pos = new Point();
        if (flare.x_move) {
            // The mirror point equals 2 × center − base center.
            pos.x = centerPoint.x - baseFlare.centerX() + centerPoint.x;
            pos.x = baseFlare.centerX() + (int) ((pos.x - baseFlare.centerX()) * position) - (int) (flareW * origSizeFactor / 2f);
        } else {
            pos.x = baseFlare.centerX() - (int) (flareW * origSizeFactor / 2f);
        }
        if (flare.y_move) {
            pos.y = centerPoint.y - baseFlare.centerY() + centerPoint.y;
            pos.y = baseFlare.centerY() + (int) ((pos.y - baseFlare.centerY()) * position) - (int) (flareH * origSizeFactor / 2f);
        } else {
            pos.y = baseFlare.centerY() - (int) (flareH * origSizeFactor / 2f);
        }
        return new Rect(pos.x, pos.y, pos.x + (int) (flareW * origSizeFactor), pos.y + (int) (flareH * origSizeFactor));
    }

    /**
     * These fields are shared by drawFrame and the save task, and each pass overwrites them per
     * element.
     */
    private Rect rect;
    private double flareAngle;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        // Masking removes the pointer index bits. Only DOWN and MOVE are handled, and every other
        // action is still consumed.
        switch (action & MotionEvent.ACTION_MASK) {
            // A DOWN event records the touch start for whichever anchor will be dragged.
            case MotionEvent.ACTION_DOWN: {
                if (moveCenter) {
                    lastCenterPoint.x = (int) event.getX();
                    lastCenterPoint.y = (int) event.getY();
                } else {
                    lastEffectPos.x = (int) event.getX();
                    lastEffectPos.y = (int) event.getY();
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (moveCenter) {
                    // Each MOVE adds the movement since the last event. The compound assignment
                    // truncates to int, so x=100 plus a delta of 2.7 becomes 102.
                    centerPoint.x += (event.getX() - lastCenterPoint.x);
                    centerPoint.y += (event.getY() - lastCenterPoint.y);
                    lastCenterPoint.x = (int) event.getX();
                    lastCenterPoint.y = (int) event.getY();
                } else {
                    effectPos.x += (event.getX() - lastEffectPos.x);
                    effectPos.y += (event.getY() - lastEffectPos.y);
                    lastEffectPos.x = (int) event.getX();
                    lastEffectPos.y = (int) event.getY();
                }
                invalidate();
                break;
            }
        }
        // Returning true claims the gesture, so the view keeps receiving its MOVE events.
        return true;
    }

    public int getTintColor() {
        return tintColor;
    }

    public boolean getMoveCenter() {
        return moveCenter;
    }

    public void setMoveCenter(boolean state) {
        moveCenter = state;
        invalidate();
    }

    public void setEffectFactor(int value) {
        // A slider value of 0 gives 0.01 and 99 gives 1.0; the +1 keeps non-negative slider values
        // from producing a zero size.
        effectFactor = (value + 1) / 100.0f;
        invalidate();
    }

    public void setTintColor(int value) {
        tintColor = value;
        filter = new LightingColorFilter(tintColor, 1);
        invalidate();
    }

    public void setEffectPosition(int value) {
        effectPosition = (value + 1) / 100.0f;
        invalidate();
    }

    public void setMainAlpha(int value) {
        // There is no +1 offset here, so a value of 0 makes the whole flare fully transparent.
        mainAlpha = value / 100.0f;
        invalidate();
    }

    public void setMainRotation(int value) {
        mainRotation = value;
        invalidate();
    }

    public void toggleEditMode() {
        editModeOn = !editModeOn;
        invalidate();
    }

    String presetURL;

    public void setPresetURL(String presetURL) {
        // Clearing baseFlare makes drawFrame show only the background until the loading task hands
        // over the new flare.
        baseFlare = null;
        this.presetURL = presetURL;
        new renderTextures().execute("");
    }

    public void saveImageToFile(String origImgURL, final float sizeFactor) {
        // The path is handed to the save task, which loads that picture at full size.
        new saveImageToFileTask().execute(origImgURL);
    }

    public BaseFlare getBaseFlare() {
        return baseFlare;
    }

    public void setHighlight(int value) {
        highlight = value;
        invalidate();
    }

    /**
     * Per-element setters change the element at highlight. The aspect, rotation, size and drawable
     * setters rebuild its bitmap with getDrawable, while the others only change values that
     * drawFrame reads at draw time.
     */
    public void setAlphaForElement(int value) {
        baseFlare.flares.get(highlight).alpha = value;
        invalidate();
    }

    public void setPositionForElement(float value) {
        baseFlare.flares.get(highlight).position = value;
        invalidate();
    }

    public void setScaleForElement(float value) {
        baseFlare.flares.get(highlight).scale = value;
        invalidate();
    }

    public void setAspectForElement(float value) {
        baseFlare.flares.get(highlight).aspect = value;
        flareBitmaps[highlight] = baseFlare.flares.get(highlight).getDrawable();
        invalidate();
    }

    public void setRotationForElement(int value) {
        baseFlare.flares.get(highlight).rotation = value;
        flareBitmaps[highlight] = baseFlare.flares.get(highlight).getDrawable();
        invalidate();
    }

    public void setXmovementForElement(boolean value) {
        baseFlare.flares.get(highlight).x_move = value;
        invalidate();
    }

    public void setYmovementForElement(boolean value) {
        baseFlare.flares.get(highlight).y_move = value;
        invalidate();
    }

    public void setScreenModeForElement(boolean value) {
        baseFlare.flares.get(highlight).screenMode = value;
        invalidate();
    }

    public void setLookAtBaseForElement(boolean value) {
        baseFlare.flares.get(highlight).lookAtBase = value;
        invalidate();
    }

    public void setTintableForElement(boolean value) {
        baseFlare.flares.get(highlight).tintable = value;
        invalidate();
    }

    public void setSizeForElement(int value) {
        baseFlare.flares.get(highlight).size = value;
        flareBitmaps[highlight] = baseFlare.flares.get(highlight).getDrawable();
        invalidate();
    }

    public void setDrawableForElement(String value) {
        baseFlare.flares.get(highlight).drawable = value;
        flareBitmaps[highlight] = baseFlare.flares.get(highlight).getDrawable();
        invalidate();
    }

    public boolean replaceFlares(BaseFlare newBase) {
        // This swaps in a flare set synchronously on the calling thread, rebuilding one element
        // bitmap per flare, and it always returns true.
        baseFlare = newBase;
        // one bitmap per flare of the new set, in its order
        flareBitmaps = new Bitmap[newBase.flares.size()];
        for (int i = 0; i < flareBitmaps.length; i++) {
            flareBitmaps[i] = newBase.flares.get(i).getDrawable();
        }
        invalidate();
        return true;
    }

    public void savePreset(String name) {
        // overwrite existing files:
        try {
            // Any existing file with this name is deleted first, and a failed delete is ignored.
            File f = new File(Environment.getExternalStorageDirectory() + "/" + prefs.saveFolder + "/editPresets/" + name);
            f.delete();
        } catch (Exception e) {
        }

        try {
            // The XML is built by string concatenation: a baseFlare tag followed by one flare tag
            // per element, with the same attributes in a fixed order.
            String xmlToSave = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
            xmlToSave += "\n" + "<preset preview=\"preview1.png\" >";
            xmlToSave += "\n" + "<baseFlare " + "alpha=\"" + baseFlare.alpha + "\" drawable=\"" + baseFlare.drawable + "\" scale=\"" + baseFlare.scale + "\" size=\"" + baseFlare.size + "\" />";
            xmlToSave += "\n" + "<elements>";
            for (BaseFlare.Flare flare : baseFlare.flares) {
                xmlToSave += "\n" + "<flare " + "alpha=\"" + flare.alpha + "\" ";
                xmlToSave += "drawable=\"" + flare.drawable + "\" ";
                xmlToSave += "scale=\"" + flare.scale + "\" ";
                xmlToSave += "size=\"" + flare.size + "\" ";
                xmlToSave += "aspect=\"" + flare.aspect + "\" ";
                xmlToSave += "position=\"" + flare.position + "\" ";
                xmlToSave += "rotation=\"" + flare.rotation + "\" ";
                xmlToSave += "x_move=\"" + flare.x_move + "\" ";
                xmlToSave += "y_move=\"" + flare.y_move + "\" ";
                xmlToSave += "tintable=\"" + flare.tintable + "\" ";

                xmlToSave += "screenMode=\"" + flare.screenMode + "\" ";
                xmlToSave += "lookAtBase=\"" + flare.lookAtBase + "\" ";
                xmlToSave += " />";
            }
            xmlToSave += "\n" + "</elements>";
            xmlToSave += "\n" + "</preset>";
            FileOutputStream fos = new FileOutputStream(Environment.getExternalStorageDirectory() + "/" + prefs.saveFolder + "/editPresets/" + name);
            // The encoding matches the utf-8 declaration, and the finally block closes the writer
            // even when the write throws.
            Writer out = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
            try {
                out.write(xmlToSave);
            } finally {
                out.close();
            }
            // Any exception in building or writing ends in the failure toast instead.
            showToast("xml saved to: " + name);
        } catch (Exception e) {
            showToast("xml not saved: " + name);
        }
    }

    /**
     * Builds the preset off the UI thread and fills baseFlareImage and flareBitmaps directly.
     * baseFlare stays null until onPostExecute, so drawFrame returns before it reaches the
     * half-filled arrays.
     */
    private class renderTextures extends AsyncTask<String, Integer, Void> {
        String fileName;
        // Handed to baseFlare on the UI thread once all its bitmaps are built.
        BaseFlare loadedFlare;

        @Override
        protected Void doInBackground(String... fileNameArr) {
            fileName = fileNameArr[0];
            try {
                loadedFlare = new BaseFlare(context, presetURL, 1);
                baseFlareImage = loadedFlare.getDrawable();
                flareBitmaps = new Bitmap[loadedFlare.flares.size()];
                int i = 0;
                for (BaseFlare.Flare flare : loadedFlare.flares) {
                    flareBitmaps[i] = flare.getDrawable();
                    i++;
                }
            } catch (Exception e) {
                loadedFlare = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // thumbDialog is the dialog that onPreExecute created.
            thumbDialog.cancel();
            baseFlare = loadedFlare;
            if (baseFlare == null) showToast(context.getString(R.string.error_loading_preset));
            invalidate();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            thumbDialog = new ProgressDialog(context);
            // Drops the last four characters of the preset name, so "sunset.xml" is shown as
            // "sunset"; a name shorter than four characters throws.
            thumbDialog.setMessage(context.getString(R.string.info_loading_preset)+" "+presetURL.substring(0, presetURL.length() - 4));
            thumbDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            thumbDialog.show();
        }
    }

    /**
     * Frees the preview bitmaps, loads the full-size picture, moves positions into its
     * coordinates, draws the edited flare onto it and writes it as a JPEG. The result is reported
     * on the UI thread.
     */
    private class saveImageToFileTask extends AsyncTask<String, Integer, Void> {
        String origImgURL;
        Bitmap flareBitmap = null;
        String newURL;
        File external;

        @Override
        protected Void doInBackground(String... origURL) {
            // The preview width must be read before recycling, because origSizeFactor is derived
            // from it.
            int previewImageWidth = bgImage.getWidth();
            // Preview memory is freed before the full-size picture is decoded.
            bgImage.recycle();
            bgImage = null;
            // The flare is rendered as it stands, with the edits made since it was loaded.
            BaseFlare editedFlare = baseFlare;
            baseFlare = null;
            if (flareBitmaps != null) {
                // Each element bitmap is recycled. baseFlareImage is replaced later, when the
                // flare is redrawn.
                for (Bitmap b : flareBitmaps) {
                    b.recycle();
                }
            }
            flareBitmaps = null;
            this.origImgURL = origURL[0];
            FileOutputStream output = null;
            BitmapTools bmpTools = new BitmapTools(this.origImgURL);
            bgImage = bmpTools.getScaledBitmap(prefs.saveImageSize, prefs.upscaleSmallerImages);
            // a picture that can no longer be read saves nothing
            if (bgImage == null) return null;
            // For example, a 1080-wide preview and a 3240-wide saved picture give 3.0. centerPoint
            // is scaled in place here, while effectPos is scaled inside getBaseFlareRect.
            origSizeFactor = (float) bgImage.getWidth() / previewImageWidth;
            centerPoint.x = (int) (centerPoint.x * origSizeFactor);
            centerPoint.y = (int) (centerPoint.y * origSizeFactor);

            Canvas canvas = new Canvas(bgImage);
            // The sizes below are multiplied by hiResCalculationFactor, while the preview uses 1.
            // rescaleFactor is divided by that same factor here.
            rescaleFactor = rescaleFactor / prefs.hiResCalculationFactor;

            // The flare is drawn only if a preset name was set. If loading had failed, editedFlare
            // is null, the next line throws, and the catch writes nothing.
            if (presetURL != null) {
                try {
                    baseFlare = editedFlare;
                    // These multiplications change the flare objects themselves, not copies.
                    baseFlare.size *= prefs.hiResCalculationFactor;
                    baseFlareImage = baseFlare.getDrawable();
                    baseFlareRect = getBaseFlareRect(baseFlareImage, baseFlare.scale * effectFactor * rescaleFactor);
                    baseFlarePaint.setAlpha((int) (baseFlare.alpha * mainAlpha));
                    canvas.drawBitmap(baseFlareImage, null, baseFlareRect, baseFlarePaint);

                    // The same steps as drawFrame, without the center marker or the highlight
                    // outline; flareBitmap holds only the latest element's bitmap.
                    for (BaseFlare.Flare flare : baseFlare.flares) {
                        flare.size *= prefs.hiResCalculationFactor;
                        flareBitmap = flare.getDrawable();
                        if (flare.tintable) {
                            flarePaint.setColorFilter(filter);
                        } else {
                            flarePaint.setColorFilter(new LightingColorFilter(prefs.defaultTintColor, 1));
                        }
                        flarePaint.setAlpha(Math.min(255, (int) (flare.alpha * mainAlpha)));
                        flarePaint.setXfermode(new PorterDuffXfermode(flare.screenMode ? PorterDuff.Mode.SCREEN : PorterDuff.Mode.ADD));
                        rect = getElementRect(flareBitmap, baseFlareRect, effectFactor * flare.scale * rescaleFactor, effectPosition * flare.position, flare);
                        canvas.save();
                        flareAngle = flare.lookAtBase ? (Math.atan2(rect.exactCenterY() - baseFlareRect.centerY(), rect.exactCenterX() - baseFlareRect.centerX()) / Math.PI * 180.0) : 0;
                        final float angle = (float) flareAngle + mainRotation;
                        canvas.rotate(angle, rect.exactCenterX(), rect.exactCenterY());
                        canvas.drawBitmap(flareBitmap, null, rect, flarePaint);
                        canvas.restore();
                    }
                } catch (Exception e) {
                    // Nothing is written: a picture without its flare is no result.
                    Log.e("lensflare", "rendering the flare failed", e);
                    return null;
                }
            }

            try {
                external = Environment.getExternalStorageDirectory();
                // The file name is the prefix plus the Unix time in seconds plus .jpg, so two
                // saves in the same second use the same name.
                Long tsLong = System.currentTimeMillis() / 1000;
                newURL = tsLong.toString();
                String state = Environment.getExternalStorageState();
                // The folder is created only when storage is mounted, and mkdir failures are
                // ignored. A missing folder then makes FileOutputStream throw, and the catch
                // resets savePath.
                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    try {
                        File saveDir = new File(external + "/" + prefs.saveFolder);
                        saveDir.mkdir();
                    } catch (Exception e) {
                    }
                }

                if (prefs.saveImageToGallery) {
                    // With the gallery option, the file goes into the Camera folder under DCIM, a
                    // sibling of the public Pictures directory.
                    savePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParent() + "/DCIM/Camera/" + prefs.saveFileNamePrefix + newURL + ".jpg";
                } else {
                    savePath = external + "/" + prefs.saveFolder + "/" + prefs.saveFileNamePrefix + newURL + ".jpg";
                }

                output = new FileOutputStream(savePath);
                // JPEG quality comes from the preferences; Bitmap.compress accepts values from 0
                // to 100.
                bgImage.compress(Bitmap.CompressFormat.JPEG, prefs.saveImageQuality, output);
                output.flush();
                output.close();
                // Nulling output after a clean close stops the finally block from closing it a
                // second time.
                output = null;
            } catch (IOException e) {
                e.printStackTrace();
                savePath = null;
            } finally {
                if (null != output) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The result is handed over by path, so the full-size bitmaps can be recycled
            // afterwards. On failure the editor activity is finished after the toast.
            thumbDialog.cancel();
            // savePath stays null when nothing was written.
            if (savePath != null) {
                parent.showResult(savePath);
            } else {
                showToast(context.getString(R.string.error_saving_image));
                parent.finish();
            }
            if (bgImage != null) bgImage.recycle();
            bgImage = null;
            if (flareBitmap != null) {
                flareBitmap.recycle();
                flareBitmap = null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The flag is set on the UI thread before doInBackground recycles anything, so onDraw
            // never reaches freed bitmaps.
            saving = true;
            thumbDialog = new ProgressDialog(context);
            thumbDialog.setMessage(context.getString(R.string.info_saving_image));
            thumbDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            thumbDialog.show();
        }
    }
}
