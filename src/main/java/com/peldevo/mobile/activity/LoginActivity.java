/*
 * Login form for one section type, taken from the intent and defaulting to PELDEVO. After both
 * fields are checked as filled, LoginTask calls SectionService.addSection in the background behind
 * a progress dialog. A returned section is registered with SectionManager and the activity
 * finishes with RESULT_OK and the section's type under AddSectionType; a thrown error or a null
 * result is toasted and the form stays open.
 */
package com.peldevo.mobile.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.peldevo.mobile.R;
import com.peldevo.mobile.XGException;
import com.peldevo.mobile.model.Section;
import com.peldevo.mobile.model.SectionType;
import com.peldevo.mobile.service.SectionManager;
import com.peldevo.mobile.service.SectionService;
import com.peldevo.mobile.util.IntentUtils;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	TextView usernameTextView;
	TextView passwordTextView;
	SectionType sectionType;

	/**
	 * Opened in the browser by the register button.
	 */
	public static final String REGISTER_URL = "http://app.example/register";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		sectionType = (SectionType) getIntent().getSerializableExtra("SectionType");
		// When the caller passes no SectionType, the login is for a PELDEVO section.
		if (sectionType == null) {
			sectionType = SectionType.PELDEVO;
		}
		// The title joins a fixed login label with the section type's name.
		String title = "登录" + sectionType.name;
		TextView titleNameTextView = (TextView) findViewById(R.id.title_name);
		titleNameTextView.setText(title);

		usernameTextView = (TextView) findViewById(R.id.username);
		passwordTextView = (TextView) findViewById(R.id.password);

		findViewById(R.id.login_btn).setOnClickListener(this);
		findViewById(R.id.register_btn).setOnClickListener(this);

	}

	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.login_btn:
			login();
			break;
		case R.id.register_btn:
			IntentUtils.callBrowser(REGISTER_URL, LoginActivity.this);
			break;
		default:
			break;
		}
	}

	public void login() {
		String username = usernameTextView.getText().toString();
		String password = passwordTextView.getText().toString();
		// The username is checked before the password, so only the first empty field gets focus
		// and a message.
		if (username == null || username.length() == 0) {
			usernameTextView.requestFocus();
			Toast.makeText(this, "用户名不能为空！", Toast.LENGTH_SHORT).show();
		} else if (password == null || password.length() == 0) {
			passwordTextView.requestFocus();
			Toast.makeText(this, "密码不能为空！", Toast.LENGTH_SHORT).show();
		} else {
			new LoginTask().execute(username, password);
		}
	}

	/**
	 * Receives the username and password as params[0] and params[1]; an XGException is stored for
	 * onPostExecute instead of being thrown.
	 */
	class LoginTask extends AsyncTask<String, Integer, Section> {
		ProgressDialog progressDialog;
		XGException xgException = null;

		protected Section doInBackground(String... params) {
			Section section = null;
			try {
				String username = params[0];
				String password = params[1];
				section = SectionService.addSection(sectionType, null, username, password, LoginActivity.this);
			} catch (XGException e) {
				xgException = e;
				Log.e(null, "Login Fail!", e);
			}
			return section;
		}

		protected void onPreExecute() {
			progressDialog = new ProgressDialog(LoginActivity.this);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage("登录验证...");
			progressDialog.show();
		}

		protected void onPostExecute(Section result) {
			// The dialog is dismissed first on every outcome.
			progressDialog.dismiss();
			if (xgException != null) {
				Toast.makeText(LoginActivity.this, xgException.getMessage(), Toast.LENGTH_SHORT).show();
			} else if (result == null) {
				Toast.makeText(LoginActivity.this, "登录失败！", Toast.LENGTH_SHORT).show();
			} else {
				SectionManager.getInstance(LoginActivity.this).addSection(result);
				Intent i = new Intent();
				i.putExtra("AddSectionType", result.getType());
				setResult(RESULT_OK, i);
				finish();
			}
		}
	}
}
