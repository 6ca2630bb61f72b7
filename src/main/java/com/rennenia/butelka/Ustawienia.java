/*
 * Preference screen that shows the settings from R.xml.ustawienia but keeps their values in its
 * own "setting" preferences file. onCreate copies stored values into the widgets, and onStop
 * copies the widgets back.
 */
package com.rennenia.butelka;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;

public class Ustawienia extends PreferenceActivity {

	public static final String PREF = "setting";
	CheckBoxPreference dotyk ;
	CheckBoxPreference sensor;
	 EditTextPreference czulosc;
	    private SharedPreferences setting ;
	 
    

    @SuppressWarnings("deprecation")
    @Override
public void onCreate(Bundle savedInstanceState) {
super.onCreate(savedInstanceState);

// Load the preference layout
addPreferencesFromResource(R.xml.ustawienia);

setting= getSharedPreferences(PREF, MODE_PRIVATE);

 // Keys must match the XML. A missing key makes findPreference return null and getPreferences
 // fail.
 dotyk = (CheckBoxPreference) findPreference("dotyk");
 sensor = (CheckBoxPreference) findPreference("sensor");
 czulosc = (EditTextPreference) findPreference("czulosc");

 getPreferences();

    }
    
    private void getPreferences() {

// Defaults when nothing is stored: sensor and dotyk checked, czulosc "20".
sensor.setChecked(setting.getBoolean("sensor", true));
czulosc.setText(setting.getString("czulosc", "20"));
dotyk.setChecked(setting.getBoolean("dotyk", true));    	
    }
    private void setPrefereces() {
        SharedPreferences.Editor editor = setting.edit();
    	        editor.putBoolean("dotyk",dotyk.isChecked());
    	        editor.putBoolean("sensor",sensor.isChecked());
    	        editor.putString("czulosc", czulosc.getText());
    	// commit writes synchronously, so the values are on disk before onStop returns.
    	editor.commit();

    	    }
    
    protected void onStop() {

    	setPrefereces();
    	super.onStop();

    }
}
