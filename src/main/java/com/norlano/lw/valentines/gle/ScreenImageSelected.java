/*
 * Shows a thumbnail of the heart image inside a preference row's widget frame. On each bind,
 * onBindView keeps the row view, attachImageView puts a fresh ImageView sized in dp into the
 * frame, and updateImage loads the bitmap into it. The bitmap is the saved texture file when the
 * "pref_heart_image" int in the package-named shared preferences is 0 or more, and a bundled asset
 * otherwise. initAttributes reads the size attributes and wraps the change listener present at
 * that moment, so every change reloads the image before that listener is asked. refresh lets the
 * settings screen reload the image after a change made elsewhere.
 */
package com.norlano.lw.valentines.gle;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norlano.ui.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import engine.AssetSource;
import platform.AppContext;

public class ScreenImageSelected extends Preference {

    /**
     * Replaced by a new ImageView on every bind. updateImage relies on it, so it works only after
     * attachImageView has run; before that the null use is caught by updateImage's catch.
     */
    ImageView imageView;
    /**
     * Thumbnail size in dp, read from styled attributes with a default of 40. Both stay 0 when no
     * AttributeSet was given.
     */
    private int width, height;
    String defaultValue;
    View view;
    /**
     * The constructor's context, kept for the shared preferences, files directory and assets that
     * updateImage reads.
     */
    private Context context;

    public ScreenImageSelected(Context context){
        this(context, null);
    }

    public ScreenImageSelected(Context context, AttributeSet attrs){
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public ScreenImageSelected (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    /**
     * Scales by display density, e.g. 40 dp at density 2.0 gives 80.0 px.
     */
    public static float dpToPx(Context context, float valueInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
    }

    /**
     * Returns early if the row is not bound yet or its layout has no widget_frame, leaving the
     * image unattached.
     */
    private void attachImageView(){
        if(view == null) return;
        imageView= new ImageView(getContext());
        LinearLayout layout = (LinearLayout) view.findViewById(android.R.id.widget_frame);
        if(layout == null)
            return;
        layout.setVisibility(LinearLayout.VISIBLE);
        // The cast truncates, e.g. 40 dp at density 1.33 gives 53.2, which becomes 53 px.
        int h = (int) dpToPx(getContext(), height);
        int w = (int) dpToPx(getContext(), width);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(w,h);
        imageView.setLayoutParams(params);

        // Clearing the frame first means a repeated bind of the same row view ends with exactly
        // one thumbnail.
        int childs = layout.getChildCount();
        if(childs > 0)
            layout.removeViews(0, childs);
        layout.addView(imageView);
        layout.setMinimumWidth(0);
    }

    void updateImage(){
        Bitmap bitmap;
        getPersistedString(defaultValue);
        // Any failure here, such as a missing file, is swallowed.
        try {
            imageView.setColorFilter(Color.parseColor("#20000000"),PorterDuff.Mode.DST_OVER); //draws a faint dark backdrop behind the image

            // The default of -2 covers "never stored"; any stored value of 0 or above selects the
            // file saved in the app's files directory.
            if(this.context.getSharedPreferences(this.context.getPackageName(), 0).getInt("pref_heart_image", -2) > -1) {
                final File file = new File(context.getFilesDir(), "hearttexture.png");
                FileInputStream fis = new FileInputStream(file);
                bitmap = BitmapFactory.decodeStream(fis);
                fis.close();
                imageView.setImageBitmap(bitmap);
            }else{
                // Fallback when no saved file is selected: the bundled image is read through the
                // engine's AssetSource.
                AssetSource assets = new AppContext(this.context.getAssets());
                InputStream is;
                try {
                    is = assets.open("corazonborde.png");
                    bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    imageView.setImageBitmap(bitmap);
                } catch (IOException e) {
                    // ignore
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * With a null AttributeSet, only the context is stored: the size stays 0x0, defaultValue stays
     * null and no listener wrapper is installed.
     */
    void initAttributes( Context context, AttributeSet attrs){
        this.context = context;
        if(attrs == null) return;
        // The cast requires this preference to be inflated with an Activity context.
        final Activity act =(Activity) context;

        Preference.OnPreferenceChangeListener listener = null;

        try{
            defaultValue = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "defaultValue");
        }catch (Exception e){
            // ignore
        }

        // Indices 5 and 1 are positions in the library's styleable array; attributes that are not
        // set fall back to 40.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.com_norlano_ui_Preferences);
        width = a.getInt(5, 40);
        height = a.getInt(1, 40);
        a.recycle();

        if(defaultValue==null) defaultValue="";

        // Only the listener present at this point is wrapped; a listener set later replaces the
        // wrapper completely.
        listener = getOnPreferenceChangeListener();

        final Preference.OnPreferenceChangeListener listenerF = listener;
        setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue){
                updateImage();
                notifyChanged();
                // With no original listener the change is always accepted; otherwise that listener
                // decides.
                return listenerF == null || listenerF.onPreferenceChange(preference,newValue);
            }
        });
    }

    /**
     * Called by Settings.updateSummary for the heart image key, so the thumbnail follows an image
     * chosen in another activity.
     */
    public void refresh() {
        updateImage();
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        // The order matters: the view must be stored before attachImageView and the image attached
        // before updateImage; super runs last.
        this.view = view;
        this.attachImageView();
        this.updateImage();
        super.onBindView(view);
    }
}
