/*
 * Base activity for the app's screens: each resume re-applies the screen orientation and each
 * pause is paired with the resume in MobclickAgent calls. Orientation is landscape while a
 * hardware keyboard is exposed, otherwise portrait if the PORTRAIT_FIX preference is set, else
 * left to the system. Subclasses call showProgress to show or hide a shared title progress bar by
 * counting requests.
 */
package com.peldevo.mobile.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;

import com.mobclick.android.MobclickAgent;
import com.peldevo.mobile.Config;
import com.peldevo.mobile.R;

public class BaseActivity extends Activity {

  /**
   * Number of showProgress(true) calls not yet matched by showProgress(false); the bar is visible
   * while this is at least one.
   */
  private int progressVisibilityNum = 0;

  @Override
  protected void onResume() {
    super.onResume();
    MobclickAgent.onResume(this);
    Configuration config = getResources().getConfiguration();
    // Checked on every resume, so a keyboard slid out or a changed preference takes effect when
    // the screen comes back.
    if (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    } else {
      boolean isPortrait = Config.getBoolPreference(Config.PORTRAIT_FIX, this);

      if (isPortrait) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      } else {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    MobclickAgent.onPause(this);
  }

  /**
   * 显示、隐藏title進度
   * 
   * @param visibility
   * true则显示progress bar,否则隐藏
   */
  public void showProgress(boolean visibility) {
    // Without the title progress view in the current layout, the call is ignored and the counter
    // is left unchanged.
    View progressBar = findViewById(R.id.common_title_progress);
    if (progressBar != null) {
      if (visibility) {
        progressVisibilityNum ++;
      } else {
        progressVisibilityNum --;
      }
      // Visibility changes only at the 0 and 1 boundaries. Example: show, show, hide, hide gives 1
      // (visible), 2, 1, then 0 (invisible).
      if (progressVisibilityNum == 0) {
        progressBar.setVisibility(View.INVISIBLE);
      }
      if (progressVisibilityNum == 1) {
        progressBar.setVisibility(View.VISIBLE);
      }
    }
  }
}
