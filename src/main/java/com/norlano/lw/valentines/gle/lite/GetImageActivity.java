/*
 * Lets the user choose a picture and pan it behind a heart outline, drawing the result into a
 * 512x512 bitmap that an ImageView shows, and keeps the chosen texture between runs. onCreate
 * loads the heart assets, builds the canvas and hands this activity to helper listener objects for
 * the buttons, seek bars, checkbox and touch. A picked image arrives through onActivityResult and
 * goes to LoadImageTask; showLoadResult then draws it and swaps the form for the image view.
 * startImageLoad runs ImageSectionTask behind a blocking overlay, and showImageSection undoes that
 * overlay. The texture is written to the external cache as hearttexture.png, and the
 * "pref_heart_image" preference records whether one exists.
 */
package com.norlano.lw.valentines.gle.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norlano.engine.io.AssetSource;
import com.norlano.engine.io.android.AndroidAssetSource;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GetImageActivity extends Activity {

	ImageView defaultImageView;
	ImageView canvasView;
	
	Bitmap heartBitmap = null;
	Bitmap canvasBitmap;
	Bitmap baseHeartBitmap;
	Bitmap maskBitmap;
	Bitmap borderBitmap;
	Canvas canvas;
	Paint paint;
	
	float touchX, touchY;
	/**
	 * offsetX and offsetY are fractions of the heart texture's width and height, not pixels, and
	 * zoom scales the texture on the canvas.
	 */
	float offsetX, offsetY, zoom = 2.0f;
	SeekBar sizeSeekBar;
	
	float sampleSize;
	Uri selectedUri;
	int originalWidth;
	
	LinearLayout imageLayout, disableLayout, formLayout;
	ScrollView scrollView;
	Button selectButton, generateButton;
	int savedPercent, savedImageIndex;
	TextView progressText;
	boolean percentInside;
	
	//Picks the largest power-of-two sample size that keeps both sides at least 512 pixels
	private Bitmap loadBitmapFromUri(Uri uri) throws IOException{
		// The URI, the full-size width and the chosen sample size are kept in fields so other
		// members can use them after the decode.
		selectedUri = uri;
		// First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    try (InputStream in = getContentResolver().openInputStream(uri)) {
	        BitmapFactory.decodeStream(in, null, options);
	    }
	    int widthtemp = options.outWidth;
	    int heighttemp = options.outHeight;
	    int scale = 1;
	    originalWidth = options.outWidth;
	    // Example: a 3000x2000 image halves once to 1500x1000 with scale 2, then stops because
	    // 1000/2 is below 512. Any side under 1024 leaves the scale at 1, so the image is decoded
	    // at full size.
	    while(true) {
	        if(widthtemp / 2 < 512 || heighttemp / 2 < 512)
	            break;
	        widthtemp /= 2;
	        heighttemp /= 2;
	        scale *= 2;
	    }

	    sampleSize = scale;
	    // Decode with inSampleSize
	    BitmapFactory.Options o2 = new BitmapFactory.Options();
	    o2.inSampleSize = scale;
	    try (InputStream in = getContentResolver().openInputStream(uri)) {
	        // The stream is opened a second time because the bounds-only pass above has already
	        // consumed the first one. decodeStream returns null if the data cannot be decoded.
	        return BitmapFactory.decodeStream(in, null, o2);
	    }
	}
		
	final void panAndDraw(float px, float py)
	{
		// The whole canvas is filled with opaque black first, so nothing from the previous frame
		// survives.
		canvas.drawARGB( 0xff,0,0,0);		
		if(heartBitmap!= null)
		{
			// The drag distance is divided by zoom, so the same drag moves the texture less when
			// it is zoomed in.
			offsetX += px/zoom;
			offsetY += py/zoom;
			
			// The offsets are clamped to a range that depends on size. At zoom 2 with a
			// 512-pixel-wide texture, the lower bound is -460/1024 ≈ -0.449 and the upper bound is
			// (1024-51)/1024 ≈ 0.950, so part of the texture always stays on the canvas.
			if(offsetY < -460f/(float)(zoom*heartBitmap.getHeight()) )
				offsetY = -460f/(float)(zoom*heartBitmap.getHeight());
			if(offsetX < -460f/(float)(zoom*heartBitmap.getWidth()) )
				offsetX = -460f/(float)(zoom*heartBitmap.getWidth());
			
			if(offsetX > (zoom*heartBitmap.getWidth()-51f)/(float)(zoom*heartBitmap.getWidth()) )
				offsetX = (zoom*heartBitmap.getWidth()-51f)/(float)(zoom*heartBitmap.getWidth());
			if(offsetY > (zoom*heartBitmap.getHeight()-51f)/(float)(zoom*heartBitmap.getHeight()) )
				offsetY = (zoom*heartBitmap.getHeight()-51f)/(float)(zoom*heartBitmap.getHeight());
			
			//draw heart texture first, the heart overlay goes on top of it
			canvas.save();
			canvas.scale(zoom, zoom);
			if(!heartBitmap.isRecycled())
				canvas.drawBitmap(heartBitmap, -heartBitmap.getWidth()*offsetX, -heartBitmap.getHeight()*offsetY, paint);
			canvas.restore();
		}
		
		canvas.save();
		// The heart outline is drawn after the texture at a fixed 2x scale from the origin, so it
		// stays on top and does not move when the texture pans or zooms.
		canvas.scale(2f, 2f);
		if(!baseHeartBitmap.isRecycled())
			canvas.drawBitmap(baseHeartBitmap, 0, 0, paint);
		
		canvas.restore();
		// The ImageView already shows canvasBitmap, so invalidating it is enough to show the new
		// drawing.
		canvasView.invalidate();
	}
	
	void loadDefaultHeart()
	{
		AssetSource assetLoader = new AndroidAssetSource(getAssets()); //asset
		InputStream open;
		try {
			open = assetLoader.openAsset("corazonpordefecto.png");
			heartBitmap = BitmapFactory.decodeStream(open);
			open.close();
			// saveHeartTexture raises the stored counter, and the lines below then reset it to 0.
			saveHeartTexture(heartBitmap);
			defaultImageView.setImageBitmap(heartBitmap);
			
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("pref_heart_image", 0);
			edit.commit();
		} catch (IOException e1) {}
	}
	
	void showLoadResult(int resultCode){
		// A result code of 0 means success. The small pan redraws the canvas with the newly loaded
		// texture before the image view replaces the scroll view.
		if(resultCode==0){
			try {
				panAndDraw(0.25f, 0.25f);
				imageLayout.setVisibility(View.VISIBLE);
		    	scrollView.setVisibility(View.GONE);	    	
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	    else{
	    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("Alert!")
					.setMessage("A problem occured when trying to load the image, close other apps or restart your device and try again.")
					.setCancelable(false)
					.setNegativeButton("OK", null);
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
	    }
	}
	
	void saveHeartTexture(Bitmap bitmap)
	{
		// Nothing is saved when external storage is not mounted, and the preference counter is
		// left unchanged.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			File mExternalCacheDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/com.norlano.lw.valentines.gle.lite/cache/");

			try {
				mExternalCacheDir.mkdirs();
				// An empty .nomedia file keeps media scanners from listing the cached texture.
				File getMediaFileScanned = new File(mExternalCacheDir, ".nomedia");
				if(!getMediaFileScanned.exists())
				{
					getMediaFileScanned.createNewFile();
				}
				File imageFile = new File(mExternalCacheDir, "hearttexture.png");

				OutputStream outputStream = new FileOutputStream(imageFile);
				
				// PNG compression is lossless, so the quality value of 95 has no effect on the
				// output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 95, outputStream);
				
				outputStream.close();
				SharedPreferences.Editor edit = prefs.edit();
				// The counter starts from -1 when the preference is missing, so the first save
				// stores 0. onCreate treats any value of 0 or more as "a cached texture exists".
				// Any failure above skips this update.
				edit.putInt("pref_heart_image", prefs.getInt("pref_heart_image", -1)+1);
				edit.commit();
			} catch (Exception e) {
			}

		}
	}
	
	SharedPreferences prefs;
	InterstitialAd interstitialAd;
	
	
	void startImageLoad(){
		ImageSectionTask mTask = new ImageSectionTask(this, this);
		progressText.setText("Getting image section... 0%");
		// The overlay is shown and both buttons are disabled until showImageSection re-enables
		// them.
		disableLayout.setVisibility(View.VISIBLE);
		generateButton.setEnabled(false);
	    selectButton.setEnabled(false);
	    
	    mTask.execute();
	}
	
	static int adCounter = 0;
	void showImageSection()
	{
		// The interstitial ad is shown only when it has finished loading and the shared static
		// counter is odd.
		if(interstitialAd.isLoaded() && adCounter%2==1)
			interstitialAd.show();
		imageLayout.setVisibility(View.INVISIBLE);
    	scrollView.setVisibility(View.VISIBLE);
    	generateButton.setEnabled(true);
	    selectButton.setEnabled(true);
	    disableLayout.setVisibility(View.GONE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 100:
			if(resultCode==RESULT_OK){

				Uri selectedImageUri = data.getData();

				// Request 100 is the image pick. The returned content URI is decoded off the UI
				// thread by LoadImageTask.
				new LoadImageTask(this, this).execute(new Uri[]{selectedImageUri});

	        }
			break;

		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.get_image);
	    interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(MainActivity.getInterstitialAdUnitId(0));
		interstitialAd.setAdListener(new InterstitialAdListener(this));
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);
		
	    prefs = getSharedPreferences("com.norlano.lw.valentines.gle.lite", Context.MODE_PRIVATE);
	    // -2 marks a first run with no saved preference, and it leads to the default texture
	    // below.
	    savedImageIndex = prefs.getInt("pref_heart_image", -2);
	    savedPercent = prefs.getInt("pref_heart_image_percent", 50);
	    percentInside = prefs.getBoolean("pref_heart_image_percent_inside", true);
	    
	    CheckBox percentInsideBox = ((CheckBox)findViewById(R.id.checkBox1));
	    percentInsideBox.setOnCheckedChangeListener(new PercentInsideCheckListener(this));
	    
	    // All drawing goes into this fixed 512x512 bitmap through canvas and paint. panAndDraw
	    // needs them, and it needs baseHeartBitmap, before its first call below.
	    canvasBitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
	    canvas = new Canvas(canvasBitmap);
	    paint = new Paint();
	    paint.setAntiAlias(true);
	    
	    AssetSource assetLoader = new AndroidAssetSource(getAssets()); //asset
		InputStream open;
		try
		{
		open = assetLoader.openAsset("corazon.png");
		baseHeartBitmap = BitmapFactory.decodeStream(open);
		open.close();
		open = assetLoader.openAsset("mascaracorazon.png");
		maskBitmap = BitmapFactory.decodeStream(open);
		open.close();
		open = assetLoader.openAsset("corazonborde.png");
		borderBitmap = BitmapFactory.decodeStream(open);
		open.close();
		}catch(IOException ex){ex.printStackTrace();}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		
		options.inDensity = 0;
		options.inTargetDensity = 0;
		
		options.inScaled = false;
		getResources();
	    
		imageLayout = (LinearLayout)findViewById(R.id.linearLayoutImage);
		imageLayout.setVisibility(View.INVISIBLE);
		
	    formLayout = ((LinearLayout)findViewById(R.id.linearLayoutForm));
	    
	    scrollView = ((ScrollView)findViewById(R.id.scrollView1));
	    Button selectImageButton = (Button) findViewById(R.id.button1);
	    selectImageButton.setOnClickListener(new SelectImageButtonClickListener(this));
		
		selectButton = ((Button)findViewById(R.id.button2));
		selectButton.setOnClickListener(new SelectButtonClickListener(this));
		
		generateButton = ((Button)findViewById(R.id.button3));
		generateButton.setOnClickListener(new GenerateButtonClickListener(this));
		
		Button cancelButton = ((Button)findViewById(R.id.button4));
		cancelButton.setOnClickListener(new CancelButtonClickListener(this));
		Button cameraButton = ((Button)findViewById(R.id.button5));
		cameraButton.setOnClickListener(new CameraButtonClickListener(this));
	    
	    SeekBar zoomSeekBar = ((SeekBar)findViewById(R.id.seekBar2));
	    // The zoom bar starts at the saved percentage but is disabled until something else enables
	    // it.
	    zoomSeekBar.setProgress(savedPercent);
	    zoomSeekBar.setEnabled(false);
	    zoomSeekBar.setOnSeekBarChangeListener(new ZoomSeekBarListener(this));
	    
	    sizeSeekBar = ((SeekBar)findViewById(R.id.seekBar1));
	    sizeSeekBar.setProgress(50);
	    sizeSeekBar.setOnSeekBarChangeListener(new SizeSeekBarListener(this));
	    
	    defaultImageView = ((ImageView)findViewById(R.id.imageView2));
	    defaultImageView.setImageBitmap(baseHeartBitmap);
	   
	    canvasView = (ImageView)findViewById(R.id.imageView1);
	    canvasView.setImageBitmap(canvasBitmap);
	    
	    canvasView.setOnTouchListener(new CanvasTouchListener(this));
	    
	    // At this point heartBitmap is still null, so only the black fill and the heart outline
	    // are drawn.
	    panAndDraw(0f, 0f);
	    
	    // A value of 0 or more means saveHeartTexture succeeded before, so the cached PNG is read
	    // back. If reading fails, heartBitmap stays null.
	    if(savedImageIndex > -1)
	    {
	    	File mExternalCacheDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/com.norlano.lw.valentines.gle.lite/cache/");
			
			try {
				mExternalCacheDir.mkdirs();
				File imageFile = new File(mExternalCacheDir, "hearttexture.png");

				FileInputStream inputStream = new FileInputStream(imageFile);
				heartBitmap = BitmapFactory.decodeStream(inputStream);
				inputStream.close();
				defaultImageView.setImageBitmap(heartBitmap);
			} catch (Exception e) {
			}
	    	
	        
	    }
	    else if(savedImageIndex == -2)
	    {
	    	// The default texture is decoded and saved through loadDefaultHeart, and then the same
	    	// steps run again inline. Both leave the preference at 0.
	    	loadDefaultHeart();
	    	try {
	    		open = assetLoader.openAsset("corazonpordefecto.png");
	    		heartBitmap = BitmapFactory.decodeStream(open);
	    		open.close();
	    		saveHeartTexture(heartBitmap);
	    		defaultImageView.setImageBitmap(heartBitmap);
	    		SharedPreferences.Editor edit = prefs.edit();
	    		edit.putInt("pref_heart_image", 0);
	    		edit.commit();
	    	} catch (IOException e1) {}
	    }
	    
	    // The overlay and progress text are looked up last. Nothing earlier in onCreate uses them.
	    disableLayout = (LinearLayout) findViewById(R.id.linearLayoutDisable);
	    disableLayout.setVisibility(View.GONE);
	    
	    progressText = (TextView) findViewById(R.id.textViewProgress);

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	    try{
			canvasBitmap.recycle();
			baseHeartBitmap.recycle();
			maskBitmap.recycle();
			borderBitmap.recycle();
			// heartBitmap is recycled last because it may be null. A null there throws into the
			// empty catch, but only after the other bitmaps have already been recycled.
			heartBitmap.recycle();
	    }catch (Exception ex) {}
	}
}
