/*
 * Splash screen that prepares the app before the home screen opens. A background task initialises
 * the cache, runs a one-time upgrade step when the stored version code differs from the installed
 * one, and prepares the section manager and section-group refresh. It then opens HomeActivity and
 * closes itself. In parallel, onCreate applies default preferences and, when the Wi-Fi preference
 * is set, schedules a daily alarm that starts the timed download service.
 */
package com.peldevo.mobile.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.WindowManager;

import com.mobclick.android.MobclickAgent;
import com.peldevo.mobile.Config;
import com.peldevo.mobile.R;
import com.peldevo.mobile.service.CacheService;
import com.peldevo.mobile.service.SectionGroupService;
import com.peldevo.mobile.service.SectionManager;
import com.peldevo.mobile.service.Update;
import com.peldevo.mobile.util.CommonUtils;

public class WelcomeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.welcome);

		new InitTask().execute();

		// update the default setting
		PreferenceManager.setDefaultValues(this, Config.CONFIG_FILE_NAME, Context.MODE_PRIVATE, R.xml.xg_preferences, false);

		if (Config.getBoolPreference(Config.WIFI_NETWORK, WelcomeActivity.this)) {
			setTimeTask(Config.AUTO_DOWNLOAD_TIME_ONE, 1);
		}

	}

	/**
	 * The id is the PendingIntent request code, so each id maps to its own alarm. Nothing is
	 * scheduled when the time preference is empty.
	 */
	private void setTimeTask(String timeTaskKey, int id) {
		String strAutoDownloadTime = Config.getStrPreference(timeTaskKey, this);
		if (!TextUtils.isEmpty(strAutoDownloadTime)) {
			long autoDownloadTime = CommonUtils.getMilliSeconds(strAutoDownloadTime);
			// A time already past is pushed one day later. For example, if the stored time
			// converts to 08:00 and the app starts at 10:00, the first alarm fires at 08:00 the
			// next day.
			if (autoDownloadTime - System.currentTimeMillis() < 0) {
				autoDownloadTime += AlarmManager.INTERVAL_DAY;
			}
			Intent intent = new Intent(getApplicationContext(), TimeDownloadService.class);
			intent.putExtra("DownloadTime", autoDownloadTime);
			PendingIntent alarmSender = PendingIntent.getService(getApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			// Cancelling the matching PendingIntent before setRepeating replaces any alarm set on
			// an earlier launch, so starting the app several times does not stack alarms.
			am.cancel(alarmSender);
			am.setRepeating(AlarmManager.RTC_WAKEUP, autoDownloadTime, AlarmManager.INTERVAL_DAY, alarmSender);
		}
	}

	class InitTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			CacheService.init(WelcomeActivity.this);

			int oldVersionCode = Config.getIntPreference(Config.VERSION_CODE, -1, WelcomeActivity.this);
			int newVersionCode = Config.getCurrentVersionCode(WelcomeActivity.this);
			boolean hasInit = Config.getBoolPreference(Config.FIRST_INIT_FLAG, WelcomeActivity.this);
			// An installation that is already initialised but has no stored version code is
			// treated as version 5, so the upgrade path runs from that version.
			if (hasInit && oldVersionCode == -1) {
				oldVersionCode = 5;
			}
			if (newVersionCode != oldVersionCode) {
				Update.doUpdate(newVersionCode, oldVersionCode, WelcomeActivity.this);
				// The new version is stored only after doUpdate, so the upgrade step runs once per
				// version change.
				Config.saveIntPreference(Config.VERSION_CODE, newVersionCode, WelcomeActivity.this);
			}

			SectionManager.getInstance(WelcomeActivity.this);
			SectionGroupService.asyncUpdateSectionGroupList(WelcomeActivity.this);

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			Intent i = new Intent();
			i.setClass(WelcomeActivity.this, HomeActivity.class);
			startActivity(i);
			// Finishing the splash screen removes it from the back stack, so Back from home does
			// not return here.
			WelcomeActivity.this.finish();
		}
	}

}
