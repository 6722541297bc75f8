/*
 * Preference activity that configures the live wallpaper through hooks of its base class. initUI
 * maps each ScreenType to a preference XML and lists the keys whose summaries updateSummary
 * formats. initScreen prepares the two colour screens, which share one XML and differ only in the
 * string preference that stores the chosen colour key. onPreferenceTreeClick routes clicks to
 * those screens, to a date picker whose result onDateSet stores as year, month and day
 * preferences, and to the image picker activity. It also keeps the two colour-mode checkboxes and
 * each colour group consistent. The base class's mPrefs is shared by all of these and is written
 * with synchronous commits before summaries are reread.
 */
package com.norlano.lw.valentines.gle;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.DatePicker;

import com.norlano.lw.valentines.gle.ads.AdsManager;
import com.norlano.lw.valentines.gle.lite.R;
import com.norlano.ui.SettingsBasePreferenceActivity;
import com.norlano.ui.ads.AdsHelperInterface;
import com.norlano.ui.flavor.FlavorConfigBase;
import com.norlano.ui.preferences.AttributesHelper;
import com.norlano.ui.promo.PromoAppsHelper;

import analytics.Analytics;
import tracking.ActivityAnalytics;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Settings extends SettingsBasePreferenceActivity
        implements DatePickerDialog.OnDateSetListener
{
    public static final boolean DEBUG = false;

    /**
     * The names of the colour values are sent as the intent action when a new Settings instance is
     * opened for that screen.
     */
    public enum ScreenType{MAIN, SCENE_COLOR, PARTICLE_COLOR};
    public enum IntentExtra{PHOTO, MESSAGE};

    /**
     * Preference holding the selected colour key for the colour screen being shown; set in
     * initScreen and used when a colour box is clicked.
     */
    String mBasePrefKey;
    String mBaseDefaultValue;
    /**
     * Checkbox keys of the current colour group, loaded from the library's fixed-colour array.
     */
    String[] mKeysPrefColors;
    boolean[] mKeysPrefColorsDefaultValues;
    /**
     * Entry whose summary onDateSet refreshes after a new countdown date is stored.
     */
    PreferenceKey mPreferenceKeyCountdown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initUI() {
        // Both colour screens use the same XML; initScreen tells them apart by ScreenType.
        mSettingActions = new SettingAction[]{
                new SettingAction(ScreenType.MAIN, R.xml.preference_settings,
                        new SettingIntentExtra[]{
                        new SettingIntentExtra(IntentExtra.MESSAGE, 0, 1),
                        new SettingIntentExtra(IntentExtra.PHOTO, 1, -1)
                }
                ),
                new SettingAction(ScreenType.SCENE_COLOR, R.xml.pref_scene_colors,new SettingIntentExtra[]{}
                ),
                new SettingAction(ScreenType.PARTICLE_COLOR, R.xml.pref_scene_colors,new SettingIntentExtra[]{}
                )
        };

        mFeaturedFreeAppsFirstRow = new PromoAppsHelper.AppName[]{
                PromoAppsHelper.AppName.NATURE_TREE, PromoAppsHelper.AppName.NATURE_TREE
        };

        mFeaturedFreeAppsSecondRow = new PromoAppsHelper.AppName[]{
                PromoAppsHelper.AppName.FIREWORKS, PromoAppsHelper.AppName.LTTLE_WITCH
        };

        //Condicional para definir que PreferenceKeys entran en juego

        mPreferenceKeysToUpdateArrayList = new ArrayList<PreferenceKey>(){{
            add(new PreferenceKey(ScreenType.MAIN, getString(R.string.key_heart_image), true, false));

            add(new PreferenceKey(ScreenType.MAIN, getString(R.string.pref_custommessage_line1), true, false));
            add(new PreferenceKey(ScreenType.MAIN, getString(R.string.pref_custommessage_line2), true, false));

            add(new PreferenceKey(ScreenType.MAIN, getString(R.string.pref_countdown_date), true, false));

            add(new PreferenceKey(ScreenType.MAIN, getString(R.string.pref_countdown_line1), true, false));
            add(new PreferenceKey(ScreenType.MAIN, getString(R.string.pref_countdown_line2), true, false));
            add(new PreferenceKey(ScreenType.MAIN, getString(R.string.pref_heart_image_percent), true, true));
            add(new PreferenceKey(ScreenType.MAIN, getString(R.string.key_preference_depth_brightness), true, false));
            add(new PreferenceKey(ScreenType.MAIN, getString(R.string.key_preference_depth_heart_brightness), true, false));
            add(new PreferenceKey(ScreenType.MAIN, getString(R.string.key_preference_jellyfish_time), true, false));
            add(new PreferenceKey(ScreenType.MAIN, getString(R.string.key_preference_message_time), true, false));
        }};

        // Index 3 is the countdown date entry, the fourth add; inserting an entry before it would
        // point this field at the wrong key.
        mPreferenceKeyCountdown = mPreferenceKeysToUpdateArrayList.get(3);
    }

    @Override
    public void initScreen(SettingAction preferenceAction) {
        // If the stored key is the third entry of the array, mAutoScrollIndex becomes 2. A stored
        // key matching no entry leaves auto-scroll off and every box unchecked, while the key is
        // written back unchanged.
        if (preferenceAction.mPreferenceScreen == ScreenType.SCENE_COLOR) {
            {
                mKeysPrefColors = AttributesHelper.getArrayResourcesStringValues(this, com.norlano.ui.R.array.resources_colors_fixed_keys);
                mBasePrefKey = "pref_theme_sel";
                mBaseDefaultValue = getResources().getString(com.norlano.ui.R.string.key_pref_colors_fixed_orange);
                String key = mPrefs.getString(mBasePrefKey,mBaseDefaultValue);
                for (int i=0; i<mKeysPrefColors.length; i++) {
                    if (mKeysPrefColors[i].equals(key)) {
                        mAutoScrollIndex = i;
                        mAutoScroll = true;
                        break;
                    }
                }
                refreshCheckGroupPreference(mKeysPrefColors, key, mBasePrefKey);
            }
        } else if (preferenceAction.mPreferenceScreen == ScreenType.PARTICLE_COLOR) {
            {
                mKeysPrefColors = AttributesHelper.getArrayResourcesStringValues(this, com.norlano.ui.R.array.resources_colors_fixed_keys);
                mBasePrefKey = "pref_light_color";
                mBaseDefaultValue = getResources().getString(com.norlano.ui.R.string.key_pref_colors_fixed_orange);
                String key = mPrefs.getString(mBasePrefKey,mBaseDefaultValue);
                for (int i=0; i<mKeysPrefColors.length; i++) {
                    if (mKeysPrefColors[i].equals(key)) {
                        mAutoScrollIndex = i;
                        mAutoScroll = true;
                        break;
                    }
                }
                refreshCheckGroupPreference(mKeysPrefColors, key, mBasePrefKey);
            }
        }
    }

    /**
     * Month and day are stored as strings holding 0-based Calendar month and day numbers, and the
     * year as an int. A non-numeric stored string makes Integer.valueOf throw, which this method
     * does not catch.
     */
    private void showCountdownDateDialog() {
        Calendar cal = Calendar.getInstance();
        int year = mPrefs.getInt(getString(R.string.pref_countdown_year), cal.get(Calendar.YEAR));
        int month = Integer.valueOf(mPrefs.getString(getString(R.string.pref_countdown_month), getString(R.string.pref_countdown_month_defaultvalue)));
        int day = Integer.valueOf(mPrefs.getString(getString(R.string.pref_countdown_day), getString(R.string.pref_countdown_day_defaultvalue)));
        Calendar calC = Calendar.getInstance();
        // Setting 23:59:59 keeps the stored day counted as upcoming until it has fully ended.
        calC.set(year, month, day, 23, 59, 59);

        // Calendar.compareTo returns 1 when now is later, so a day that ended yesterday opens one
        // year later.
        if(cal.compareTo(calC) >= 1)
            year = year + 1;

        DatePickerDialog dpd = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            dpd = new DatePickerDialog(this, this, year, month, day);
        else
            dpd = new DatePickerDialog(this, this, year, month, day);

        //PREVENT FORM DATES IN THE PAST
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            DatePicker picker = dpd.getDatePicker();
            picker.setMinDate(cal.getTimeInMillis());
            cal.set(Calendar.DATE, cal.get(Calendar.DATE) + 1);
            cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
            picker.setMaxDate(cal.getTimeInMillis());
        }

        dpd.show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        int years = year;
        int months = monthOfYear;
        int days = dayOfMonth;

        Calendar cal = Calendar.getInstance();

        Calendar calTst = Calendar.getInstance();
        // calTst keeps the current time of day and is created after cal, so picking today is not
        // advanced; only an earlier day is moved to the next year.
        calTst.set(years, months, days);

        if(cal.compareTo(calTst) >= 1)
            years = years + 1;

        SharedPreferences.Editor prefsEdit = mPrefs.edit();
        prefsEdit.putInt(getString(R.string.pref_countdown_year), years);
        prefsEdit.putString(getString(R.string.pref_countdown_month), String.valueOf(months));
        prefsEdit.putString(getString(R.string.pref_countdown_day), String.valueOf(days));
        // commit writes synchronously, so updateSummary below reads the new values.
        prefsEdit.commit();

        updateSummary(mPreferenceKeyCountdown);
    }

    @Override
    public void onPreferenceTreeClick(String key) {

        // Each colour entry opens a new Settings instance, whose initScreen then prepares that
        // colour group.
        if(key.equalsIgnoreCase("pref_theme_sel")){
            Intent intent = new Intent(this, Settings.class);
            intent.setAction(ScreenType.SCENE_COLOR.name());
            startActivity(intent);
        }else if(key.equalsIgnoreCase("pref_light_color")){
            Intent intent = new Intent(this, Settings.class);
            intent.setAction(ScreenType.PARTICLE_COLOR.name());
            startActivity(intent);
        } else if(key.equalsIgnoreCase(getString(R.string.pref_countdown_date))){
            showCountdownDateDialog();
        } else if (key.equalsIgnoreCase(getString(R.string.key_heart_image))){
            // Any exception from starting the image picker is swallowed, leaving the click without
            // effect.
            try {
                Intent intent = new Intent(this, GetImageActivity.class);
                startActivity(intent);
            } catch (Exception e) {
                // ignore
            }
        } else if(key.equalsIgnoreCase(getString(R.string.pref_colormode_predefined)) ||
                key.equalsIgnoreCase(getString(R.string.pref_colormode_custom))) {

            // The pair is kept so that one box ends checked. If the clicked box reads as on, the
            // other is turned off in the preferences and the UI. If it reads as off, it is turned
            // back on only when the other is off too.
            String[] keys = new String[2];
            keys[0] ="pref_colormode_predefined";
            keys[1] ="pref_colormode_custom";
            // The default comes from the string resource named key plus "_defaultvalue", e.g.
            // "pref_colormode_custom_defaultvalue", parsed as a boolean.
            int id = getResources().getIdentifier(key+"_defaultvalue", "string", getPackageName());
            boolean defaultVal = Boolean.valueOf(getString(id));

            //Si es la opcion marcada se deselecciona y se hace la otra obligatoria
            if(mPrefs.getBoolean(key, defaultVal)){
                SharedPreferences.Editor edit = mPrefs.edit();
                for(int i=0; i<keys.length; i++){
                    if(!keys[i].equals(key)){
                        edit.putBoolean(keys[i],false);
                        CheckBoxPreference pref = (CheckBoxPreference)findPreference(keys[i]);
                        pref.setChecked(false);
                    }
                }
                edit.commit();
            }else{
                boolean optionSel = false;
                for(int i=0; i<keys.length; i++){
                    int idAux = getResources().getIdentifier(keys[i]+"_defaultvalue", "string", getPackageName());
                    //Si se clico en este, se obvia el defaultvalue
                    if (key.equals(keys[i]) ? false : mPrefs.getBoolean(keys[i], Boolean.valueOf(getString(idAux)))) {
                        optionSel = true;
                    }
                }
                //Marca la opcion clicada
                if(!optionSel){
                    SharedPreferences.Editor edit = mPrefs.edit();
                    edit.putBoolean(key,true);
                    edit.commit();
                    CheckBoxPreference pref = (CheckBoxPreference)findPreference(key);
                    pref.setChecked(true);
                }
            }
        }else if (key.contains("key_pref_colors_fixed_") && getCurrentPreferenceScreen()==Settings.ScreenType.SCENE_COLOR) {
            refreshCheckGroupPreference(mKeysPrefColors, key, mBasePrefKey);
        }else if (key.contains("key_pref_colors_fixed_") && getCurrentPreferenceScreen()==Settings.ScreenType.PARTICLE_COLOR) {
            refreshCheckGroupPreference(mKeysPrefColors, key, mBasePrefKey);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void refreshCheckGroupPreference(String[] keys, String key, String prefKey) {
        SharedPreferences.Editor edit = mPrefs.edit();
        for (int i=0; i<keys.length; i++) {
            CheckBoxPreference pref = (CheckBoxPreference)findPreference(keys[i]);
            if (keys[i].equals(key)) {
                pref.setChecked(true);
                edit.putBoolean(keys[i], true);
            }
            else {
                pref.setChecked(false);
                edit.putBoolean(keys[i], false);
            }
        }
        // A null prefKey updates only the checkboxes, without recording the selection.
        if (prefKey!=null){
            edit.putString(prefKey, key);
        }
        edit.commit();
    }

    /**
     * Actualiza el resumen de la keyPreference recibida como parametro
     * con el valor guardado en el SharedPreference
     * @param preferenceKey
     */
    @Override
    public void updateSummary(PreferenceKey preferenceKey) {

        // The base summary is set first, and the branches below override it. Any exception, such
        // as an unparsable stored number, is swallowed, leaving what super set.
        super.updateSummary(preferenceKey);

        try {

            Preference preference = null;
            String text = "";

            if (preferenceKey.mPreferenceKey.equals(getString(R.string.pref_custommessage_line1))) {

                if ((preference = preferenceKey.mPreference) == null)
                    return;

                text = mPrefs.getString(getString(R.string.pref_custommessage_line1), getString(R.string.pref_custommessage_line1_defaultvalue));

            }else if(preferenceKey.mPreferenceKey.equals(getString(R.string.pref_custommessage_line2))) {

                if ((preference = preferenceKey.mPreference) == null)
                    return;

                text = mPrefs.getString(getString(R.string.pref_custommessage_line2), getString(R.string.pref_custommessage_line2_defaultvalue));

            }else if(preferenceKey.mPreferenceKey.equals(getString(R.string.pref_countdown_date))){

                // Applies the same 23:59:59 roll-forward as the date dialog, so the summary shows
                // the next occurrence, formatted in the FULL date style of the default locale.
                Calendar cal = Calendar.getInstance();
                Calendar calP = Calendar.getInstance();

                calP.set(
                        mPrefs.getInt(getString(R.string.pref_countdown_year), cal.get(Calendar.YEAR)),
                        Integer.valueOf(mPrefs.getString(getString(R.string.pref_countdown_month), getString(R.string.pref_countdown_month_defaultvalue))),
                        Integer.valueOf(mPrefs.getString(getString(R.string.pref_countdown_day), getString(R.string.pref_countdown_day_defaultvalue))),
                        23, 59, 59);

                DateFormat df = DateFormat.getDateInstance(DateFormat.FULL);
                // The Date's initial time is replaced before it is formatted.
                Date date = new Date();
                cal = Calendar.getInstance();

                if(cal.compareTo(calP) >= 1)
                    calP.set(Calendar.YEAR, calP.get(Calendar.YEAR) + 1);

                date.setTime(calP.getTimeInMillis());

                text = df.format(date);

                preference = preferenceKey.mPreference;
            } else if(preferenceKey.mPreferenceKey.equals(getString(R.string.pref_countdown_line1))) {

                if ((preference = preferenceKey.mPreference) == null)
                    return;

                text = mPrefs.getString(getString(R.string.pref_countdown_line1), getString(R.string.pref_countdown_line1_defaultvalue));

            }else if(preferenceKey.mPreferenceKey.equals(getString(R.string.pref_countdown_line2))) {

                if ((preference = preferenceKey.mPreference) == null)
                    return;

                text = mPrefs.getString(getString(R.string.pref_countdown_line2), getString(R.string.pref_countdown_line2_defaultvalue));

            }else if (preferenceKey.mPreferenceKey.equals(getString(R.string.key_heart_image))){
                // The heart image has no text summary; its custom preference reloads its thumbnail
                // instead.
                if( preferenceKey.mPreference != null) {
                    ((ScreenImageSelected)preferenceKey.mPreference).refresh();
                }
                return;

            }else if(preferenceKey.mPreferenceKey.equals(getString(R.string.pref_heart_image_percent))) {

                if ((preference = preferenceKey.mPreference) == null)
                    return;

                // Percent settings display, for example, a stored 75 as "75%", falling back to the
                // integer parsed from the default-value string.
                text = String.valueOf(mPrefs.getInt(getString(R.string.pref_heart_image_percent),
                        Integer.valueOf(getString(R.string.pref_heart_image_percent_defaultvalue))))+"%";

            }else if(preferenceKey.mPreferenceKey.equals(getString(R.string.key_preference_depth_brightness))) {

                if ((preference = preferenceKey.mPreference) == null)
                    return;

                text = String.valueOf(mPrefs.getInt(getString(R.string.key_preference_depth_brightness),
                        Integer.valueOf(getString(R.string.key_preference_depth_brightness_defaultvalue))))+"%";

            }else if(preferenceKey.mPreferenceKey.equals(getString(R.string.key_preference_depth_heart_brightness))) {

                if ((preference = preferenceKey.mPreference) == null)
                    return;

                text = String.valueOf(mPrefs.getInt(getString(R.string.key_preference_depth_heart_brightness),
                        Integer.valueOf(getString(R.string.key_preference_depth_heart_brightness_defaultvalue))))+"%";

            }else if(preferenceKey.mPreferenceKey.equals(getString(R.string.key_preference_jellyfish_time))) {

                if ((preference = preferenceKey.mPreference) == null)
                    return;

                // Time settings are shown in seconds, e.g. a stored 10 becomes "10 sec".
                text = String.valueOf(mPrefs.getInt(getString(R.string.key_preference_jellyfish_time),
                        Integer.valueOf(getString(R.string.key_preference_jellyfish_time_defaultvalue))))+" sec";

            }else if(preferenceKey.mPreferenceKey.equals(getString(R.string.key_preference_message_time))) {

                if ((preference = preferenceKey.mPreference) == null)
                    return;

                text = String.valueOf(mPrefs.getInt(getString(R.string.key_preference_message_time),
                        Integer.valueOf(getString(R.string.key_preference_message_time_defaultvalue))))+" sec";
            } else {
                // Keys without a branch here keep the summary set by the base class.
                return;
            }

            preference.setSummary(text);

        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    protected AdsHelperInterface getAdsHelper() {
        // A new ads helper is created for the settings screen on each call.
        return new AdsManager(this, AdsManager.AdScreen.SETTINGS);
    }

    @Override
    protected FlavorConfigBase getFlavorConfig() {
        // Supplies the wallpaper's flavour configuration to the base activity.
        return new ValentinesFlavorConfig(this);
    }

    @Override
    protected Analytics getAnalytics() {
        // Analytics for this activity are built from the activity itself.
        return new ActivityAnalytics(this);
    }
}
