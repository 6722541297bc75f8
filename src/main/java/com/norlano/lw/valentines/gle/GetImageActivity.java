/*
 * Lets the user build a heart-shaped texture from a picture: a gallery image or a bundled default
 * is decoded, then dragged, zoomed and rotated behind a heart overlay on a 512x512 preview canvas.
 * Picking a picture starts an ImageLoadTask, which decodes it off the UI thread into heartBitmap
 * and resets the shared offset and scale fields; showLoadResult then switches from the form panel
 * to the editing panel. Touch moves and the two seek bars change those fields and call redraw,
 * which repaints the canvas from them. actionDone renders the picture alone, shrinks it to
 * 256x256, keeps only the pixels the mask allows and adds a border. It saves the result as
 * hearttexture.png in internal storage and bumps the pref_heart_image counter; in the free version
 * it may then show an interstitial ad behind a loading dialog.
 */
package com.norlano.lw.valentines.gle;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.norlano.lw.valentines.gle.ads.AdsManager;
import com.norlano.lw.valentines.gle.lite.R;
import com.norlano.ui.DialogInterstitialLoading;
import com.norlano.ui.ads.AdsActionsInterface;
import com.norlano.ui.ads.AdsHelperInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import engine.AssetSource;
import tracking.AnalyticsTracker;

public class GetImageActivity extends androidx.appcompat.app.AppCompatActivity implements AdsActionsInterface {

    SeekBar zoomBar;
    SeekBar rotateBar;
    ScrollView formScroll;
    ScrollView resultScroll;
    /**
     * The picture being framed, set by decodeImage, loadDefaultImage or the saved texture file,
     * and drawn by redraw and actionDone.
     */
    Bitmap heartBitmap;
    /**
     * The 512x512 preview surface that canvas draws into and previewImage shows; actionDone also
     * reads it back for the saved texture.
     */
    Bitmap canvasBitmap;
    /**
     * heartOverlay, maskBitmap and borderBitmap are decoded from bundled assets in onCreate and
     * recycled in onDestroy; the mask must be at least 256x256 for actionDone's getPixels call.
     */
    Bitmap heartOverlay;
    Bitmap maskBitmap;
    Bitmap borderBitmap;
    /**
     * Pan position as fractions of heartBitmap's width and height, not pixels: redraw translates
     * by -width*offsetX, so 0.25 on a 1000-pixel-wide bitmap shifts it 250 unscaled pixels left.
     */
    float offsetX;
    float offsetY;
    /**
     * Offsets decodeImage computed to centre the picture; actionResetRotate restores them.
     */
    float initialDx;
    float initialDy;
    /**
     * Last touch position on previewImage, used to turn each move into a delta.
     */
    float lastTouchX, lastTouchY;
    Canvas canvas;
    Paint paint;
    ImageView heartImage;
    ImageView previewImage;
    /**
     * Current zoom applied to heartBitmap on the canvas: baseScale times a seek bar factor from
     * 0.8 to 3.0.
     */
    float scale = 1.0f;
    /**
     * Zoom that makes the picture's shorter side exactly 512 canvas pixels; zero until decodeImage
     * runs.
     */
    float baseScale;
    /**
     * Coarse rotation in steps of -90 degrees from actionRotate, added to fineRotation (-45 to +45
     * from rotateBar) when drawing.
     */
    float rotationAngle = 0.0f;
    float fineRotation = 0.0f;
    /**
     * Value of pref_heart_image read at start: -2 when never set (load the default), -1 after
     * actionClear (nothing), 0 or more when hearttexture.png holds a saved texture.
     */
    int savedImageIndex;
    private SharedPreferences prefs;

    private View mainLayout;

    public AdsHelperInterface adsHelper;
    public boolean adsEnabled = true;

    ValentinesFlavorConfig freeVersionChecker;

    /**
     * showInterstitialLoadingDialog sets SHOWED, onInterstitialClosed returns it to WAITING, and
     * onResume uses SHOWED to decide whether to dismiss the loading dialog.
     */
    InterstitialState interstitialState = InterstitialState.WAITING;
    enum InterstitialState{ WAITING, SHOWED_WITHOUT_BLOCK, SHOWED, CLOSED}
    AppCompatDialogFragment loadingDialog = null;

    public AnalyticsTracker analytics;

    /**
     * Decodes a picked image off the UI thread behind a blocking progress dialog, then hands 0 or
     * -1 to showLoadResult on the UI thread. Through decodeImage, doInBackground writes
     * heartBitmap and the offset and scale fields directly.
     */
    private class ImageLoadTask extends AsyncTask<Uri, Integer, Integer>{


        private ProgressDialog loadProgressDialog;
        private Context context;

        public ImageLoadTask(Context ctx){
            this.context = ctx;
        }

        protected void onPreExecute(){
            loadProgressDialog = ProgressDialog.show( this.context, "Loading image", "Reading image from disk...", true );
        }

        protected Integer doInBackground(Uri ... params){

            // An exception, or no bitmap from an undecodable file or three out-of-memory failures,
            // gives -1.
            Integer result;
            try{
                heartBitmap = decodeImage(params[0]);
                result = heartBitmap != null ? 0 : -1;
            }catch(Exception e){
                result = -1;
            }
            return result;

        }

        protected void onPostExecute(Integer result){

            if(loadProgressDialog != null)
                loadProgressDialog.cancel();
            showLoadResult(result);

        }

    }

    /**
     * Decodes imageUri in two passes: bounds only, to learn the size, then the real decode with a
     * power-of-two sample size. As a side effect it sets baseScale, scale, the centring offsets
     * and initialDx/initialDy. Each decode is tried up to three times on OutOfMemoryError, and
     * System.gc runs only after the third failure. An exception from opening the stream propagates
     * to the caller.
     */
    private Bitmap decodeImage(Uri imageUri) throws IOException{
        Bitmap decodedBitmap = null;
        int attempts = 0;

        //First pass to check sizes
        final BitmapFactory.Options optionsForSizeDecode = new BitmapFactory.Options();
        optionsForSizeDecode.inJustDecodeBounds = true;
        attempts = 0;
        // With inJustDecodeBounds the decoder fills only outWidth and outHeight and returns no
        // pixels.
        while(attempts < 3){
            try(InputStream in = getContentResolver().openInputStream(imageUri)){
                decodedBitmap = BitmapFactory.decodeStream(in, null, optionsForSizeDecode);
                break;
            }catch(OutOfMemoryError oome){
                if(attempts == 2)
                    System.gc();
                attempts++;
            }
        }

        int outWidth = optionsForSizeDecode.outWidth;
        int outHeight = optionsForSizeDecode.outHeight;

        // Halve the size while both sides stay at least 512
        int sampleSize = 1;
        // Example: 3000x2000 halves once, since 1500 and 1000 are both at least 512, and stops at
        // 1500x1000 with sampleSize 2, because another halving to 750x500 would drop below 512.
        while ((outWidth/2) >= 512 && (outHeight/2) >= 512) {
            outWidth /= 2;
            outHeight /= 2;
            sampleSize *= 2;
        }

        // Fits the shorter side to 512 and centres the longer one: for 1500x1000, baseScale is
        // 512/1000 = 0.512, the scaled width 768 overflows by 256, and offsetX is half of that,
        // 128 pixels.
        if(outWidth > outHeight){
            offsetX = (((outWidth * 512f) / outHeight) - 512) * 0.5f;
            baseScale = 512f / outHeight;

        }else{
            offsetY = (((outHeight * 512f) / outWidth) - 512) * 0.5f;
            baseScale = 512f / outWidth;
        }
        // Offsets are kept as fractions of the scaled image (85.33/682.67 = 0.125); redraw
        // multiplies them by the bitmap size before translating.
        offsetX = offsetX / (outWidth * baseScale);
        offsetY = offsetY / (outHeight * baseScale);
        scale = baseScale;
        initialDx = offsetX;
        initialDy = offsetY;
        Log.d(getLocalClassName(), "totaldx:" + offsetX + " totaldy:" + offsetY);

        final BitmapFactory.Options optionsForBitmapDecode = new BitmapFactory.Options();
        optionsForBitmapDecode.inSampleSize = sampleSize;

        // The bounds pass normally yields no bitmap, so this usually recycles nothing.
        if(decodedBitmap != null)
            decodedBitmap.recycle();
        decodedBitmap = null;

        attempts = 0;
        // Same three-attempt loop as the bounds pass, now producing pixels at the chosen sample
        // size.
        while(attempts < 3)
            try(InputStream in = getContentResolver().openInputStream(imageUri)){
                decodedBitmap = BitmapFactory.decodeStream(in, null, optionsForBitmapDecode);
                break;
            }catch(OutOfMemoryError oome){
                if(attempts == 2)
                    System.gc();
                attempts++;
            }

        return decodedBitmap;
    }

    @Override
    public Display getCurrentDisplay() {
        return getWindowManager().getDefaultDisplay();
    }

    /** Sets up the support action bar, if there is one.
     */
    private void setupActionBar() {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Builds the preview canvas and asset bitmaps, wires the zoom, rotate and touch controls,
     * restores the last texture or loads the default, and sets up ads only in the free version.
     * The three asset streams are read in a fixed order, and an IOException on one skips the ones
     * after it, leaving those bitmaps null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.get_image);

        mainLayout = findViewById(R.id.main_layout);

        freeVersionChecker = new com.norlano.lw.valentines.gle.ValentinesFlavorConfig(this);

        setupActionBar();

        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        savedImageIndex = prefs.getInt("pref_heart_image", -2);
        int savedImagePercent = prefs.getInt("pref_heart_image_percent", 50);
        boolean savedImageSizeInside = prefs.getBoolean("pref_heart_image_percent_inside", true);

        int ctr = 0;
        // The canvas size is fixed at 512, which decodeImage's fitting and the clamp limits in
        // redraw are built around.
        while(ctr < 3)
            try{
                canvasBitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
                break;
            }catch(OutOfMemoryError oome){
                if(ctr == 2)
                    System.gc();
                ctr++;
            }
        canvas = new Canvas(canvasBitmap);

        paint = new Paint();
        paint.setAntiAlias(true);

        AssetSource assetsHandler = new platform.AppContext(getAssets());
        try{
            ctr = 0;
            InputStream is = assetsHandler.open("corazon.png");
            // Each retry decodes from the same stream the failed attempt was reading.
            while(ctr < 3)
                try{
                    heartOverlay = BitmapFactory.decodeStream(is);
                    break;
                }catch(OutOfMemoryError oome){
                    if(ctr == 2)
                        System.gc();
                    ctr++;
                }
            is.close();

            ctr = 0;
            is = assetsHandler.open("mascaracorazon.png");
            while(ctr < 3)
                try{
                    maskBitmap = BitmapFactory.decodeStream(is);
                    break;
                }catch(OutOfMemoryError oome){
                    if(ctr == 2)
                        System.gc();
                    ctr++;
                }

            is.close();

            ctr = 0;
            is = assetsHandler.open("corazonborde.png");
            while(ctr < 3)
                try{
                    borderBitmap = BitmapFactory.decodeStream(is);
                    break;
                }catch(OutOfMemoryError oome){
                    if(ctr == 2)
                        System.gc();
                    ctr++;
                }

            is.close();

        }catch(IOException e){
            e.printStackTrace();
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        opts.inDensity = 0;
        opts.inTargetDensity = 0;
        opts.inScaled = false;

        getResources();

        resultScroll = (ScrollView)findViewById(R.id.scrollView2);
        resultScroll.setVisibility(View.INVISIBLE);

        LinearLayout formLayout = (LinearLayout)findViewById(R.id.linearLayoutForm);
        formScroll = (ScrollView)findViewById(R.id.scrollView1);
        formScroll.setVisibility(View.VISIBLE);

        zoomBar = (SeekBar)findViewById(R.id.seekBarZoom);
        // Progress is set before the listener is attached, so it does not fire here; 9 gives a
        // factor of 0.09*2.2+0.8 = 0.998, almost exactly baseScale.
        zoomBar.setProgress(9);
        zoomBar.setMax(100);
        zoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){

                // Maps 0..100 to a factor of 0.8..3.0 of baseScale, e.g. 50 gives 1.9.
                scale = ((float)progress / 100.0f) * 2.2f + 0.8f;
                scale *= baseScale;
                redraw(0.0f, 0.0f);

            }

            public void onStartTrackingTouch(SeekBar seekBar){}

            public void onStopTrackingTouch(SeekBar seekBar){}

        });

        rotateBar = (SeekBar)findViewById(R.id.seekBarRotate);
        // 50 is the neutral middle, with no fine rotation.
        rotateBar.setProgress(50);
        rotateBar.setMax(100);
        rotateBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){

                // Maps 0..100 to -45..+45 degrees; 75 gives +22.5.
                fineRotation = ((progress - 50) / 100.0f) * 90.0f;
                redraw(0.0f, 0.0f);

            }

            public void onStartTrackingTouch(SeekBar seekBar){}

            public void onStopTrackingTouch(SeekBar seekBar){}

        });

        heartImage = (ImageView)findViewById(com.norlano.ui.R.id.imageView2);
        heartImage.setImageBitmap(heartOverlay);

        previewImage = (ImageView)findViewById(R.id.imageView1);
        previewImage.setImageBitmap(canvasBitmap);
        previewImage.setOnTouchListener(new View.OnTouchListener(){

            // ACTION_DOWN only records the position, so the first move measures from where the
            // finger landed. Each move passes the finger's travel as a fraction of the view size
            // with the sign reversed, so dragging right lowers offsetX and the picture follows the
            // finger. Other actions return early without updating the last position.
            public boolean onTouch(View v, MotionEvent event){
                int action = event.getAction();
                switch(action){
                    case MotionEvent.ACTION_DOWN:
                        break;

                    case MotionEvent.ACTION_MOVE:
                        redraw(((lastTouchX - event.getX()) / previewImage.getWidth()), ((lastTouchY - event.getY()) / previewImage.getHeight()));
                        break;

                    default:
                        return true;
                }

                lastTouchX = event.getX();
                lastTouchY = event.getY();
                return true;
            }

        });

        // This first paint, before any picture exists, shows only the overlay on black.
        redraw(0, 0);

        // A saved texture goes straight to heartImage; heartBitmap then holds the finished texture
        // rather than a raw picture, and any failure leaves it null without a message.
        if(savedImageIndex > -1){
            try{
                File internalImage = new File(getFilesDir(), "hearttexture.png");
                ctr = 0;
                FileInputStream fis = new FileInputStream(internalImage);
                while(ctr < 3)
                    try{
                        heartBitmap = BitmapFactory.decodeStream(fis);
                        break;
                    }catch(OutOfMemoryError oome){
                        if(ctr == 2)
                            System.gc();
                        ctr++;
                    }

                fis.close();
                heartImage.setImageBitmap(heartBitmap);
            }catch(Exception e){}
        }else if(savedImageIndex == -2){

            // -1, the cleared state, matches neither branch and loads nothing.
            loadDefaultImage();

        }

        // Ad objects exist only in the free version; actionDone checks adsEnabled before touching
        // adsHelper.
        adsEnabled = isFreeVersion();
        if(adsEnabled){
            adsHelper = new com.norlano.lw.valentines.gle.ads.AdsManager(this, AdsManager.AdScreen.GET_IMAGE);
            adsHelper.initAds(this, null, null, null, null);
            adsHelper.setPersonalized(prefs.getBoolean("pref_adpersonal", true));
            adsHelper.setInterstitialShowsCountCycle(2);
            adsHelper.requestAds();
        }

        analytics = new AnalyticsTracker(this);

    }

    /**
     * 0 shows the editing panel after a fresh redraw; any other value leaves the form visible and
     * shows a blocking alert.
     */
    void showLoadResult(int result){
        if(result == 0){
            try{
                redraw(0.0f, 0.0f);
                resultScroll.setVisibility(View.VISIBLE);
                formScroll.setVisibility(View.GONE);
            }catch(Exception e){}
        }else{
            AlertDialog.Builder resultDialog = new AlertDialog.Builder(this);
            resultDialog.setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle("Alert!")
            .setMessage("A problem occured when trying to load the image, close other apps or restart your device and try again.")
            .setCancelable(false)
            .setNegativeButton("OK", null );
            resultDialog.create().show();
        }
    }

    /**
     * Loads the bundled default picture, saves it as the texture and resets pref_heart_image to 0.
     * The reset must come after saveHeartBitmap, which increments the same key. On an IOException
     * nothing is saved or changed.
     */
    void loadDefaultImage(){
        AssetSource defaultImageLoader = new platform.AppContext(getAssets());
        try{
            InputStream is = defaultImageLoader.open("corazonpordefecto.png");
            int ctr = 0;
            while(ctr < 3)
                try{
                    heartBitmap = BitmapFactory.decodeStream(is);
                    break;
                }catch(OutOfMemoryError oome){
                    if(ctr == 2)
                        System.gc();
                    ctr++;
                }
            is.close();
        }catch(IOException io){
            return;
        }

        saveHeartBitmap(heartBitmap);

        heartImage.setImageBitmap(heartBitmap);

        SharedPreferences.Editor preferencesEditor = prefs.edit();
        preferencesEditor.putInt("pref_heart_image", 0);
        preferencesEditor.commit();

    }

    /**
     * Writes toSave as PNG to hearttexture.png and increments pref_heart_image, so a missing key
     * (-1) becomes 0. PNG is lossless, so the quality of 95 has no effect. Any exception,
     * including a failed open, skips the increment without a message.
     */
    void saveHeartBitmap(Bitmap toSave){
        try{
            File internalImage = new File(getFilesDir(), "hearttexture.png");
            FileOutputStream os = new FileOutputStream(internalImage);
            int ctr = 0;
            while(ctr < 3)
                try{
                    toSave.compress(Bitmap.CompressFormat.PNG, 95, os);
                    break;
                }catch(OutOfMemoryError oome){
                    // the next attempt starts from an empty file
                    os.getChannel().truncate(0);
                    System.gc();
                    ctr++;
                }
            os.close();

            SharedPreferences.Editor preferencesEditor = prefs.edit();
            preferencesEditor.putInt("pref_heart_image", prefs.getInt("pref_heart_image", -1) + 1);
            preferencesEditor.commit();
        }catch(Exception e){}
    }

    static final int PICK_IMAGE = 100;
    /**
     * Opens the system image picker; the answer comes back to onActivityResult under PICK_IMAGE.
     */
    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK,
        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PICK_IMAGE);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks and other request codes are ignored.
        if (resultCode == RESULT_OK &&    requestCode == PICK_IMAGE) {
            Uri imageUri = data.getData();
            new ImageLoadTask(this).execute(imageUri);
        }
    }

    /**
     * Repaints the preview: a black fill, then heartBitmap panned, zoomed and rotated from the
     * shared fields, then the overlay on top. dx and dy are fractions of the view, divided by
     * scale so the canvas shift per drag is width times dx at any zoom; dx = 0.1 on a 1500-wide
     * bitmap moves it 150 canvas pixels.
     */
    private void redraw(float dx, float dy){

        canvas.drawARGB(255, 0, 0, 0);
        if(heartBitmap != null && !heartBitmap.isRecycled()){

            offsetX += (dx / scale);
            offsetY += (dy / scale);

            // Keeps at least about 51 canvas pixels of the picture on each axis. The shift
            // scale*size*offset may go down to -460, pushing the picture right or down with 52 of
            // the 512 pixels still covered. It may go up to scale*size-51, leaving the far edge 51
            // pixels in. For a 768-pixel scaled width the range is -0.599 to 0.934.
            if(offsetY < (-460f / (scale * heartBitmap.getHeight()))){
                offsetY = -460f / (scale * heartBitmap.getHeight());
            }

            if(offsetX < (-460f / (scale * heartBitmap.getWidth()))){
                offsetX = -460f / (scale * heartBitmap.getWidth());
            }

            if(offsetX > ((scale * heartBitmap.getWidth()) - 51f) / (scale * heartBitmap.getWidth())){
                offsetX = ((scale * heartBitmap.getWidth()) - 51f) / (scale * heartBitmap.getWidth());
            }

            if(offsetY > ((scale * heartBitmap.getHeight()) - 51f) / (scale * heartBitmap.getHeight())){
                offsetY = ((scale * heartBitmap.getHeight()) - 51f) / (scale * heartBitmap.getHeight());
            }

            // The scale applies to every step after it, so the translation is in picture pixels
            // and the rotation pivots on the picture's own centre after panning.
            canvas.save();
            canvas.scale(scale, scale);
            canvas.translate(-heartBitmap.getWidth() * offsetX, -heartBitmap.getHeight() * offsetY);
            canvas.rotate(rotationAngle + fineRotation, heartBitmap.getWidth() / 2f, heartBitmap.getHeight() / 2f);
            if(!heartBitmap.isRecycled())
                canvas.drawBitmap(heartBitmap, 0, 0, paint);
            canvas.restore();
        }

        canvas.save();
        // The overlay is drawn at twice its pixel size and outside the picture's transform, so
        // panning and zoom never move it.
        canvas.scale(2.0f, 2.0f);
        if(!heartOverlay.isRecycled())
            canvas.drawBitmap(heartOverlay, 0, 0, paint);
        canvas.restore();

        // The canvas writes into canvasBitmap directly, so invalidating the view is enough to show
        // the change.
        previewImage.invalidate();
    }

    public void actionDefault(View view){
        analytics.logEvent("action_default_image", "default_image");
        loadDefaultImage();
    }

    public void actionGallery(View view){
        analytics.logEvent("action_gallery", "action_gallery");
        pickImage();
    }

    /**
     * Shows the empty border drawable and marks the texture cleared with -1; this method does not
     * delete hearttexture.png.
     */
    public void actionClear(View view){
        analytics.logEvent("action_clean_heart", "clean_heart");
        heartImage.setImageResource(R.drawable.corazonborde);
        heartImage.invalidate();

        SharedPreferences.Editor preferencesEditor = prefs.edit();
        preferencesEditor.putInt("pref_heart_image", -1);
        preferencesEditor.commit();
    }

    /**
     * Bakes the framed picture into a 256x256 heart texture and saves it, returns to the form, and
     * may show an interstitial.
     */
    public void actionDone(View view){

        analytics.logEvent("action_done_new_image", "new_image");
        try{
            // Repaints without the overlay, so only the picture reaches the texture.
            canvas.drawARGB(255, 0, 0, 0);

            if(heartBitmap != null){
                canvas.save();
                if(!heartBitmap.isRecycled()){
                    canvas.scale(scale, scale);
                    canvas.translate(-heartBitmap.getWidth() * offsetX, -heartBitmap.getHeight() * offsetY);
                    canvas.rotate(rotationAngle + fineRotation, heartBitmap.getWidth() / 2f, heartBitmap.getHeight() / 2f);
                    canvas.drawBitmap(heartBitmap, 0, 0, paint);
                }
                canvas.restore();
            }

            Bitmap bestFitBitmap = null;
            int ctr = 0;
            while(ctr < 3)
                try{
                    // Bilinear shrink of the 512 canvas to the texture size.
                    bestFitBitmap = Bitmap.createScaledBitmap(canvasBitmap, 256, 256, true);
                    break;
                }catch(OutOfMemoryError oome){
                    if(ctr == 2)
                        System.gc();
                    ctr++;
                }

            getResources();

            int[] sourcePixels = new int[256 * 256];
            bestFitBitmap.getPixels(sourcePixels, 0, bestFitBitmap.getWidth(), 0, 0, 256, 256);

            int[] mask = new int[256 * 256];
            maskBitmap.getPixels(mask, 0, 256, 0, 0, 256, 256);

            int col;
            // Bitwise AND per pixel: a mask pixel of 0x00000000 makes the result transparent, and
            // 0xFFFFFFFF keeps the source unchanged. Both arrays share one index, so each of the
            // 65536 pixels is combined once, whichever way x and y are read.
            for(int x=0; x<256; x++){
                for(int y=0; y<256; y++){
                    col = 256 * x + y;
                    mask[col] &= sourcePixels[col];
                }
            }
            bestFitBitmap.recycle();

            ctr = 0;
            Bitmap resultBitmap = null;
            while(ctr < 3)
                try{
                    resultBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
                    break;
                }catch(OutOfMemoryError oome){
                    if(ctr == 2)
                        System.gc();
                    ctr++;
                }

            Canvas resultCanvas = new Canvas(resultBitmap);
            // Draws the masked pixel array with stride 256 and alpha kept, then draws the border
            // over it.
            resultCanvas.drawBitmap(mask, 0, 256, 0, 0, 256, 256, true, null);
            if(!borderBitmap.isRecycled())
                resultCanvas.drawBitmap(borderBitmap, 0, 0, null);

            heartImage.setImageBitmap(resultBitmap);
            heartImage.invalidate();

            saveHeartBitmap(resultBitmap);
        }catch(Exception e){
            e.printStackTrace();
        }

        resultScroll.setVisibility(View.INVISIBLE);
        formScroll.setVisibility(View.VISIBLE);
        // The reset means the next picture starts from the centred, unrotated fit.
        actionResetRotate(null);

        if(adsEnabled){
            System.out.println("mAdsHelperInterface");
            adsHelper.prepareInterstital();
            // A ready interstitial is shown only after the loading dialog goes up;
            // onInterstitialClosed or onResume takes that dialog down.
            if(adsHelper.checkInterstitialState()){
                System.out.println("mAdsHelperInterface:ready to show");
                interstitialState = InterstitialState.SHOWED_WITHOUT_BLOCK;
                showInterstitialLoadingDialog();
                adsHelper.showInterstitial();
                analytics.logEvent("s_intrsal_od", "done_image_button");
            }

        }
    }

    public void actionCancel(View view){

        analytics.logEvent("action_cancel", "action_cancel");
        resultScroll.setVisibility(View.INVISIBLE);
        formScroll.setVisibility(View.VISIBLE);
        actionResetRotate(null);

    }

    public void actionRotate(View view){

        // Accumulates without wrapping, so four presses give -360, which draws the same as none.
        rotationAngle -= 90;
        redraw(0.0f, 0.0f);

    }

    /**
     * Restores the centred fit and neutral bars. setProgress(9) fires the zoom listener only if
     * the bar moved, and then overwrites scale with 0.998*baseScale; otherwise scale stays exactly
     * baseScale.
     */
    public void actionResetRotate(View view){

        fineRotation = 0;
        rotationAngle = 0;
        offsetX = initialDx;
        offsetY = initialDy;
        scale = baseScale;
        zoomBar.setProgress(9);
        rotateBar.setProgress(50);
        redraw(0, 0);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        if(item.getItemId() == android.R.id.home){

            if(!super.onOptionsItemSelected(item)){
                if(resultScroll.getVisibility() == View.VISIBLE){
                    actionCancel(null);
                }else{
                    finish();
                }

            }

        }

        return true;

    }

    @Override
    protected void onDestroy(){
        super.onDestroy();

        try{
            canvasBitmap.recycle();
            heartOverlay.recycle();
            maskBitmap.recycle();
            borderBitmap.recycle();
            heartBitmap.recycle();
        }catch(Exception ex){}

    }

    public boolean isFreeVersion(){
        return freeVersionChecker.isFreeVersion();
    }


    @Override
    protected void onResume(){
        super.onResume();
        analytics.logScreen(getClass().getSimpleName(), "noparams");

        boolean fragmentVisible = false;

        try{
            fragmentVisible = loadingDialog != null && loadingDialog.getDialog() != null && loadingDialog.getDialog().isShowing();
        }catch(Exception ex){}

        if(interstitialState == InterstitialState.SHOWED || fragmentVisible){
            new Handler().postDelayed(new Runnable(){
                @Override
                public void run(){
                    try{
                        loadingDialog.dismissAllowingStateLoss();
                    }catch(Exception ex){}
                }
            }, 2000);
        }

    }

    @Override public void adRewardWasShown(){}

    @Override public void onUserEarnedReward(){}
    @Override public void onRewardFailed(int code){}

    @Override
    public void onInterstitialOpened(){}
    @Override
    public void onInterstitialClosed(){
        interstitialState = InterstitialState.CLOSED;
        try{loadingDialog.dismissAllowingStateLoss();}catch(Exception ex){}
        interstitialState = InterstitialState.WAITING;
    }
    @Override
    public void onInterstitialLoaded(){}

    /**
     * Sets SHOWED, replacing the SHOWED_WITHOUT_BLOCK that actionDone set in the same call. Any
     * loading dialog still showing is dismissed before the new one is shown.
     */
    void showInterstitialLoadingDialog(){
        interstitialState = InterstitialState.SHOWED;
        try{
            if(loadingDialog != null
                    && loadingDialog.getDialog() != null
                    && loadingDialog.getDialog().isShowing()){
                loadingDialog.dismissAllowingStateLoss();
            }
        }catch(Exception ex){}
        loadingDialog = DialogInterstitialLoading.newInstance(R.string.app_name);
        loadingDialog.show(getSupportFragmentManager(), "loadinginterstitialdialog");
    }
}
