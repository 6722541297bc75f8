/*
 * Settings screen for the wallpaper: it loads the preference XML into a named shared preferences
 * file, adds a banner ad and turns taps on certain preference keys into outside intents such as
 * store pages, web pages, a support email, sharing and image picking. The ad view made in onCreate
 * is paused, resumed and destroyed along with the activity. Static counters outlive single
 * activity instances within the process. onResume counts resumes while this app's own live
 * wallpaper is active and, on some of them, starts another activity depending on two stored flags.
 */
package com.norlano.lw.valentines.gle.lite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.List;

public class ValentinesSettings extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Same file the preference manager uses; set in onCreate and read by openFullMarket and
	 * onResume.
	 */
	SharedPreferences preferences;
	static boolean showAds = true;
	/**
	 * Static, so the count spans every instance of this activity until the process ends; advanced
	 * only in onResume.
	 */
	static int resumeCount = 0;
	static int launchCount = 0;
	public static boolean fullUnlocked = false;

	/**
	 * Only id 0 gets a title, custom view and buttons; any other id yields a bare dialog from an
	 * empty builder.
	 */
	private Dialog createDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				ValentinesSettings.this);
		switch (id) {
		case 0:
			builder.setTitle("Hearts Lite Live Wallpaper").setCancelable(true);

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.buy_full,
					(ViewGroup) findViewById(R.id.layout_root));

			// Both button handlers receive this activity.
			builder = builder.setPositiveButton("Maybe later",
					new MaybeLaterListener(this))
					.setNeutralButton("Look Full", new LookFullListener(this))
					.setView(layout);
			break;
		default:
			;
		}
		return builder.create();
	}

	private void sendSupportEmail() {

		// Plain-text send intent with subject, recipient and a prefilled body.
		Intent imp = new Intent(Intent.ACTION_SEND);
		imp.setType("text/plain");
		imp.putExtra(Intent.EXTRA_SUBJECT, "Hearts Lite Live Wallpaper support");
		imp.putExtra(Intent.EXTRA_EMAIL, new String[] { "appssupport@developer.example" });
		imp.putExtra(Intent.EXTRA_TEXT, "Write here your question");

		try {
			// Prefer a Gmail client when one is installed
			ResolveInfo chosen = null;
			List<ResolveInfo> resInfo = getPackageManager()
					.queryIntentActivities(imp, 0);
			// The loop does not break, so the last matching activity wins; pinning its package
			// limits the chooser to that app.
			for (ResolveInfo info : resInfo) {
				if (info.activityInfo.packageName.endsWith(".gm")
						|| info.activityInfo.name.toLowerCase()
								.contains("gmail")) {

					chosen = info;

				}
			}
			if (chosen != null) {
				imp.setPackage(chosen.activityInfo.packageName);
			}

			startActivity(Intent.createChooser(imp, "Send email"));
		} catch (Exception e) {

			// On any failure, a fresh intent with no package pin is tried once more; a second
			// failure is ignored.
			imp = new Intent(Intent.ACTION_SEND);
			imp.setType("text/plain");
			imp.putExtra(Intent.EXTRA_SUBJECT,
					"HeartsLite Live Wallpaper support");
			imp.putExtra(Intent.EXTRA_EMAIL,
					new String[] { "appssupport@developer.example" });
			imp.putExtra(Intent.EXTRA_TEXT, "Write here your question");
			try {
				startActivity(Intent.createChooser(imp,
						"Send support email"));
			} catch (Exception e1) {

			}

		}

	}

	/**
	 * Sends the store link straight to one fixed messaging package with no chooser; if that
	 * package is absent, startActivity throws and shareApp is used instead.
	 */
	private void shareWithWhatsApp() {

		Intent sendIntent = null;
		try {
			 sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Hearts app!");

			sendIntent
					.putExtra(Intent.EXTRA_TEXT,
							"https://play.google.com/store/apps/details?id=com.norlano.lw.valentines.gle.lite");

			sendIntent.setPackage("com.whatsapp");
			startActivity(sendIntent);
		} catch (Exception e) {
			// whatsapp isnt' installed
			shareApp();
		}
	}

	private void shareApp() {
		try {
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Hearts app!");

			sendIntent
					.putExtra(Intent.EXTRA_TEXT,
							"Look at this app: https://play.google.com/store/apps/details?id=com.norlano.lw.valentines.gle.lite");

			// The chooser title comes from a string resource; any failure is ignored.
			startActivity(Intent.createChooser(sendIntent, this.getResources()
					.getString(R.string.msg_share_choose)));
		} catch (Exception e) {

		}
	}

	void openFullMarket() {
		try {
			// Open the full version in the market
			SharedPreferences.Editor editor = preferences.edit();
			// The flag is committed before the store is opened, so it stays set even if the launch
			// fails.
			editor.putBoolean("nosomorefull", true);
			editor.commit();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri
					.parse("market://details?id=com.norlano.lw.valentines.gle"));
			startActivity(intent);

		} catch (Exception e) {

		}
	}

	/**
	 * Opens the store page through the market scheme; if nothing handles that scheme, it retries
	 * with the store's web address for the same package.
	 */
	void openMarketApp(String packageName) {
		Uri uri;
		Intent intent;
		try {
			uri = Uri.parse("market://details?id=" + packageName);
			intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (Exception e1) {
			uri = Uri
					.parse("https://market.android.com/details?id="
							+ packageName + "&feature=search_result");
			intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	/**
	 * Opens the developer web page; if no browser takes it, it falls back to the developer's store
	 * listing.
	 */
	void openDeveloperSite() {
		Uri uri;
		Intent intent;
		try {
			uri = Uri.parse("http://www.developer.example/apps");
			intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (Exception e1) {
			// Use play store instead
			uri = Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer");
			intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	private AdView adView;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pref_main);

		// The file name must be set before addPreferencesFromResource so the loaded preferences
		// read and write that file.
		getPreferenceManager().setSharedPreferencesName(
				"com.norlano.lw.valentines.gle.lite");
		addPreferencesFromResource(R.xml.preference_settings);
		SharedPreferences prefs = getPreferenceManager()
				.getSharedPreferences();
		// The callback is empty; the listener is removed again in onDestroy.
		prefs.registerOnSharedPreferenceChangeListener(this);
		this.preferences = getPreferenceManager().getSharedPreferences();

		((RelativeLayout) findViewById(R.id.relativeLayoutFull))
				.setOnClickListener(new FullClickListener(this));

			// Create the adView
			adView = new AdView(this);
			// The banner is added to the main layout before its ad request is made.
			adView.setAdUnitId(MainActivity.getSecondaryAdUnitId(0));
			adView.setAdSize(AdSize.g);
			LinearLayout ll = (LinearLayout) findViewById(R.id.mainLayout);
			ll.addView(adView);

			// Initiate a generic request to load it with an ad
			AdRequest adRequest = new AdRequest.Builder()
					.build();
			adView.loadAd(adRequest);

		Bundle extras = getIntent().getExtras();
		// A startCrop extra set to true opens the image activity at once, with request code 10.
		if (extras != null && extras.containsKey("startCrop")
				&& extras.getBoolean("startCrop")) {
			Intent chooseImage = new Intent(this, GetImageActivity.class);
			startActivityForResult(chooseImage, 10);
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			dialog = createDialog(id);
			break;
		default:
			;
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {

		// Removes the listener registered in onCreate and releases the ad before the activity goes
		// away.
		getPreferenceManager().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		adView.destroy();

		super.onDestroy();
	}

	@Override
	protected void onPause() {

		adView.pause();
		super.onPause();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {

		// Keys are compared ignoring case, and each check is a separate if, so every click is also
		// passed on to the superclass at the end.
		if (preference.getKey().equalsIgnoreCase("key_zendalla")) {
			Uri uri = Uri.parse("http://www.etsy.com/shop/ExampleShop");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
		if (preference.getKey().equalsIgnoreCase("key_full")) {
			Uri uri = Uri.parse("market://details?id=com.norlano.lw.valentines.gle");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
		if (preference.getKey().equalsIgnoreCase("visitus")) {
			Uri uri = Uri.parse("http://www.developer.example/apps");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
		if (preference.getKey().equalsIgnoreCase("followusfacebook")) {
			Uri uri = Uri
					.parse("http://www.facebook.com/ExamplePage");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
		if (preference.getKey().equalsIgnoreCase("followustwitter")) {
			Uri uri = Uri.parse("http://twitter.com/#!/examplepage");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
		// Opens this lite app's own store page; any failure is ignored.
		if (preference.getKey().equalsIgnoreCase("key_giv5")) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri
						.parse("market://details?id=com.norlano.lw.valentines.gle.lite"));
				startActivity(intent);

			} catch (Exception e) {

			}
		}

		// Unlike the startCrop path in onCreate, this launch does not wait for a result.
		if (preference.getKey().equalsIgnoreCase("key_heart_image")) {
			try {
				Intent chooseImage = new Intent(this, GetImageActivity.class);
				startActivity(chooseImage);
			} catch (Exception e) {

			}
		}
		if (preference.getKey().equalsIgnoreCase("key_bhw")) {
			openMarketApp("com.norlano.livewallpaper.halloweenworlds");
		}
		if (preference.getKey().equalsIgnoreCase("key_bhl")) {
			openMarketApp("com.norlano.livewallpaper.halloweenworldii");
		}
		if (preference.getKey().equalsIgnoreCase("key_support")) {
			sendSupportEmail();
		}
		if (preference.getKey().equalsIgnoreCase("key_share")) {
			shareWithWhatsApp();
		}
		if (preference.getKey().equalsIgnoreCase("key_bclock")) {
			openMarketApp("com.norlano.lw.clockdown.gle");
		}
		if (preference.getKey().equalsIgnoreCase("key_bchriscount")) {
			openMarketApp("com.norlano.lw.christmascountdown.gle");
		}
		if (preference.getKey().equalsIgnoreCase("key_pw")) {
			openMarketApp("com.norlano.lw.halloweenfly.gle");
		}
		if (preference.getKey().equalsIgnoreCase("key_blove")) {
			openMarketApp("com.norlano.lw.valentines.gle");
		}
		if (preference.getKey().equalsIgnoreCase("key_bsm")) {
			openMarketApp("com.norlano.lw.santami.hd.gle");
		}
		if (preference.getKey().equalsIgnoreCase("key_flowers")) {
			openMarketApp("com.norlano.lw.flowers");
		}
		if (preference.getKey().equalsIgnoreCase("key_christmas")) {
			openMarketApp("com.norlano.lw.clockdown.lite.gle");
		}
		if (preference.getKey().equalsIgnoreCase("pref_key_morelws")) {
			openDeveloperSite();
		}

		return super.onPreferenceTreeClick(preferenceScreen, preference);

	}

	@Override
	protected void onResume() {

		super.onResume();
		adView.resume();

		// getWallpaperInfo returns null for a static wallpaper, so counting only happens while a
		// live wallpaper from this package is set.
		WallpaperManager wmMgr = WallpaperManager
				.getInstance(ValentinesSettings.this);
		WallpaperInfo wInfo = wmMgr.getWallpaperInfo();
		if (wInfo != null) {
			if (wInfo.getPackageName()
					.equals(ValentinesSettings.this.getPackageName())) {

				// The check runs before the increment, so starting from 0 the third, eighth,
				// thirteenth such resume (counts 2, 7, 12) can start the activity, and only if
				// pref_previewislaunched is true and nosomore is false.
				if (resumeCount % 5 == 2 && preferences.getBoolean("pref_previewislaunched", false) && !preferences.getBoolean("nosomore",
						false)) {
					Intent intent = new Intent(this, OneActivity.class);
					startActivity(intent);
				}

				resumeCount++;

			}
		}

	}

	/**
	 * No action is taken on preference changes.
	 */
	public void onSharedPreferenceChanged(SharedPreferences arg0, String arg1) {

	}

}
