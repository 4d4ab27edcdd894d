/*
 * Shows the app settings screen, backed by the shared preferences file named in Config, with extra
 * handling for three entries. Changing the item limit rewrites its summary. Changing the download
 * time retitles that entry and schedules a daily alarm that starts TimeDownloadService. Tapping
 * clear cache runs ClearCacheTask behind a progress dialog, and the portrait lock setting is
 * reapplied on every resume.
 */
package com.peldevo.mobile.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.peldevo.mobile.Config;
import com.peldevo.mobile.R;
import com.peldevo.mobile.service.SystemManager;
import com.peldevo.mobile.ui.TimePickerPreference;
import com.peldevo.mobile.util.CommonUtils;

public class PreferencesActivity extends PreferenceActivity {
	
	/**
	 * Format string for the item limit summary, filled with the stored limit at start and with
	 * each newly chosen value afterwards.
	 */
	private String mTopLimitSummary = "";
	private String mTopLimit = ""; 
	
	private Preference mClearCachePreference;
	private ListPreference mTopLimitPreference;
    private TimePickerPreference mTimePickerPreOne;
	
    private TextView mTitleTextView;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_title);

        mTitleTextView = (TextView) findViewById(R.id.title_name);
        mTitleTextView.setText(R.string.setting);
        
        // Must come before addPreferencesFromResource, so the entries read and write Config's file
        // rather than the default one.
        getPreferenceManager().setSharedPreferencesName(Config.CONFIG_FILE_NAME);
        addPreferencesFromResource(R.xml.xg_preferences);
        
        mTopLimitPreference = (ListPreference)findPreference(Config.ITEM_NUMBER_LIMIT);
        mTopLimitSummary = getResources().getString(R.string.article_top_limit_content);
        mTopLimit = Config.getStrPreference(Config.ITEM_NUMBER_LIMIT, this);
        mTopLimitPreference.setSummary(String.format(mTopLimitSummary, mTopLimit));
        mTopLimitPreference.setOnPreferenceChangeListener(mPreferenceListener);
        
        mTimePickerPreOne = (TimePickerPreference)findPreference(Config.AUTO_DOWNLOAD_TIME_ONE);
        setDownloadTime(mTimePickerPreOne, Config.AUTO_DOWNLOAD_TIME_ONE);
        mTimePickerPreOne.setOnPreferenceChangeListener(mPreferenceListener);
        
        
        mClearCachePreference = findPreference("clear_cache");
        mClearCachePreference.setOnPreferenceClickListener(mPreferenceClickListener);
	}
	
    private Preference.OnPreferenceClickListener mPreferenceClickListener = new Preference.OnPreferenceClickListener() {
    	
        @Override
        public boolean onPreferenceClick(Preference preference) {  
            new ClearCacheTask().execute();
            // Returning false leaves any further click handling to the preference itself.
            return false;
        }
    };
	
	private Preference.OnPreferenceChangeListener mPreferenceListener = new Preference.OnPreferenceChangeListener() {
		@Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
			if(preference == mTopLimitPreference) {
				// The listener sees the new value before it is stored, so the summary is built
				// from newValue rather than from the preferences.
				mTopLimit = String.valueOf(newValue);
				mTopLimitPreference.setSummary(String.format(mTopLimitSummary, mTopLimit));
			}else if (preference == mTimePickerPreOne) {
				String time = String.valueOf(newValue);
				preference.setTitle("      " + time);
				
				// Request code 1 identifies this picker's alarm; setTimeTask uses it to replace an
				// earlier schedule.
				setTimeTask(time, 1);
			
			}
			
			// Returning true lets the new value be saved.
			return true;
		}
	};
	
	
	
	private void setTimeTask(String time, int requestCode){
		long autoDownloadTime = CommonUtils.getMilliSeconds(time);

		//若设定的时间小于当前时间，则设置在第二天
		if((autoDownloadTime - System.currentTimeMillis()) < 0) {
			// A time already past today fires first tomorrow.
			autoDownloadTime += AlarmManager.INTERVAL_DAY;
		}
		
		//设置定时任务			
		Intent intent = new Intent(getApplicationContext(), TimeDownloadService.class);
		// The first trigger time travels with the service intent under DownloadTime.
		intent.putExtra("DownloadTime", autoDownloadTime);
		// The same request code with FLAG_UPDATE_CURRENT yields one PendingIntent per picker and
		// refreshes its extra, so the cancel below removes the old alarm before the new one is
		// set.
		PendingIntent alarmSender = PendingIntent.getService(getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		am.cancel(alarmSender);
		// RTC_WAKEUP wakes the device at the wall-clock time, and the alarm then repeats every 24
		// hours; choosing 07:00 at 09:00 first fires at 07:00 the next day.
		am.setRepeating(AlarmManager.RTC_WAKEUP, autoDownloadTime, AlarmManager.INTERVAL_DAY, alarmSender);
	}
	
	private void setDownloadTime(TimePickerPreference timePre, String key) {
		
		// An empty or missing stored time leaves the placeholder title.
		String time = Config.getStrPreference(key, this);
		
		if(!TextUtils.isEmpty(time)) {
			timePre.setTitle("      " + time);
		}else {
			timePre.setTitle("       时间设置");
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Read on every resume, so a change made on another screen takes effect when returning
		// here.
		boolean isPortrait = Config.getBoolPreference(Config.PORTRAIT_FIX, this);
		if(isPortrait) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else {
			//UNSPECIFIED 表示使用默认的行为
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		
	}
	
	private class ClearCacheTask extends AsyncTask<String, Integer, Boolean> {
    	
    	/**
    	 * The dialog is not cancelable, so the screen stays blocked until the cache is cleared;
    	 * the task always reports true.
    	 */
    	ProgressDialog progress = new ProgressDialog(PreferencesActivity.this);
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		progress.setCancelable(false);
    		progress.setMessage(getResources().getString(R.string.clearing_cache));
    		progress.show();
    	}
		
		@Override
		protected Boolean doInBackground(String... params) {
			
			SystemManager.clearCache(PreferencesActivity.this);

			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			progress.dismiss();
			Toast.makeText(PreferencesActivity.this, R.string.clear_success, Toast.LENGTH_SHORT).show();
		}
    }
    
}
