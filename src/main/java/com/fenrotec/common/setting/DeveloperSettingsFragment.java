/*
 * Shows the developer settings screen from an XML resource, keeps each preference's summary in
 * line with its stored value, and announces endpoint choices on the injected Otto bus. onCreate
 * may append a stored custom endpoint to the endpoint list, then walks every preference through
 * initSummary without posting. While the fragment is resumed, each shared-preference change
 * reaches updatePreferences with posting turned on, which is the only path that sends
 * EndpointUpdated.
 */
package com.fenrotec.common.setting;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.util.Log;
import android.widget.Toast;

import com.fenrotec.R;
import com.fenrotec.common.base.BasePreferenceFragment;
import com.fenrotec.common.event.EndpointUpdated;
import com.squareup.otto.Bus;

import javax.inject.Inject;

public class DeveloperSettingsFragment  extends BasePreferenceFragment implements OnSharedPreferenceChangeListener  {

	private static final String TAG = "DeveloperSettingsFragment";

	@Inject
	Bus bus;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.devpreferences);

		ListPreference listPreferenceCategory = (ListPreference) getPreferenceScreen().findPreference("url_preference");
		if (listPreferenceCategory != null) {
			Log.d(TAG, "pref_url_key");
			String[] endpointsArray = getResources().getStringArray(R.array.apiEndpoint);

			EditTextPreference customEndpointPreference = (EditTextPreference) getPreferenceScreen().findPreference("custom_url_preference");    

			if(customEndpointPreference != null){
				String customEndpoint = customEndpointPreference.getText();
				// Append the custom endpoint to the list of predefined endpoints
				if(customEndpoint != null && customEndpoint.length()>0){
					// Both arrays get one slot more than the predefined endpoints, because
					// customEndpoint is non-null here. With three predefined endpoints they hold
					// four items, and the custom one lands at index 3.
					CharSequence[] entries = new String[endpointsArray.length + (customEndpoint != null ? 1 : 0)];         
					CharSequence[] entryValues = new String[endpointsArray.length + (customEndpoint != null ? 1 : 0)];

					int i = 0;
					for (String endpoint : endpointsArray) {
						entries[i] = endpoint;
						entryValues[i] = endpoint;
						i++;
					}

					if(customEndpoint != null && customEndpoint.length()>0){
						entries[i] = customEndpoint;
						entryValues[i] = customEndpoint;
						System.out.println(customEndpoint);
					}    

					// Entries and values are the same strings, so the stored value of a chosen
					// endpoint is its visible text.
					listPreferenceCategory.setEntries(entries);            
					listPreferenceCategory.setEntryValues(entryValues);
				}
			}
		}

		// Only the top-level items are iterated here; initSummary recurses into categories, so
		// nested preferences also get summaries.
		for (int i=0;i<getPreferenceScreen().getPreferenceCount();i++) {
			initSummary(getPreferenceScreen().getPreference(i));      
		}

		Preference button = findPreference("clear_preferences");        
		button.setOnPreferenceClickListener(new OnPreferenceClickListener() {                    
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Clears every key in the SharedPreferences behind this screen in one commit.
				getPreferenceScreen().getSharedPreferences().edit().clear().commit();                            
				Toast.makeText(getActivity().getApplicationContext(), "Preferences cleared", Toast.LENGTH_LONG).show();                            
				return true;
			}
		});

		//Set the Default Endpoint
		ListPreference endPointsList = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.pref_url_key));
		// The default is the first predefined endpoint; when no entry is selected yet, the summary
		// shows it instead of staying empty.
		String defaultEndPoint =  getActivity().getResources().getStringArray(R.array.apiEndpoint)[0];
		endPointsList.setDefaultValue(defaultEndPoint);
		endPointsList.setSummary(endPointsList.getEntry() != null ? endPointsList.getEntry() : defaultEndPoint);                
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,  String key) {
		Preference connectionPref = findPreference(key);        
		updatePreferences(connectionPref, true);
	}


	@Override
	public void onResume(){
		super.onResume();                
		// Because the listener is registered only between onResume and onPause, changes made while
		// the fragment is paused update no summary and post nothing.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override 
	public void onPause() {
		super.onPause(); 
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

	}

	private void initSummary(Preference p) {
		System.out.println(p.getKey());
		if (p instanceof PreferenceCategory) {
			PreferenceCategory cat = (PreferenceCategory) p;
			for (int i=0;i<cat.getPreferenceCount();i++) {
				initSummary(cat.getPreference(i));
			}
		} else {
			updatePreferences(p, false);
		}

	}


	/**
	 * Text preferences show their text as the summary, while the endpoint, frame-rate and bitrate
	 * lists show the label of the selected entry; other preferences are left unchanged. postToBus
	 * is false during initial setup, so opening the screen does not post EndpointUpdated.
	 */
	private void updatePreferences(Preference p, boolean postToBus) {
		if (p instanceof EditTextPreference) {
			EditTextPreference editTextPref = (EditTextPreference) p;
			p.setSummary(editTextPref.getText());
		} else if (getString(R.string.pref_url_key).equals(p.getKey())) {
			ListPreference listPreference = (ListPreference) p;
			CharSequence entry = listPreference.getEntry();
			if(listPreference != null){
				p.setSummary(entry);   
			}   
			if(postToBus){
				bus.post(new EndpointUpdated(listPreference.getEntry().toString()));     
			}
		}else if (getString(R.string.pref_fps_key).equals(p.getKey())) {
			ListPreference listPreference = (ListPreference) p;
			p.setSummary(listPreference.getEntry());   
		} else if (getString(R.string.pref_bitrate_key).equals(p.getKey())) {
			ListPreference listPreference = (ListPreference) p;
			p.setSummary(listPreference.getEntry());  
		}
	}
}
