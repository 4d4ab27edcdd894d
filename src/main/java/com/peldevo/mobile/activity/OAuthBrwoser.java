/*
 * Runs an OAuth sign-in for one social section in an embedded WebView and, on success, adds that
 * section. The SectionType extra picks the scribe provider and its key pair, and AuthorizeTask
 * then fetches a request token, keeps it in a field and loads the authorization page. When the
 * page redirects to the callback address, the WebViewClient hands that URL to AccessTokenTask.
 * That task reads the verifier, trades the request token for an access token and creates the
 * Section. The new section is registered with SectionManager, and its type is returned to the
 * caller with RESULT_OK.
 */
package com.peldevo.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldevo.mobile.R;
import com.peldevo.mobile.XGException;
import com.peldevo.mobile.XGExceptionType;
import com.peldevo.mobile.model.Section;
import com.peldevo.mobile.model.SectionType;
import com.peldevo.mobile.service.SectionManager;
import com.peldevo.mobile.service.SectionService;
import com.peldevo.mobile.util.QQApi;
import com.peldevo.mobile.util.SinaApi;
import com.peldevo.mobile.util.SohuApi;

import org.scribe.builder.ServiceBuilder;
import org.scribe.model.SignatureType;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

public class OAuthBrwoser extends BaseActivity {

    OAuthService oauthService;
    Token requestToken;
    WebView webView;
    SectionType sectionType;

    /**
     * Redirect address given to each provider; a navigation to a URL containing it marks the end
     * of the user's authorization.
     */
    String callback = "peldevo://com.peldevo.mobile.oauth";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oauth_browser);

        // The caller must pass a SectionType under this key; its name and local logo title the
        // screen.
        sectionType = (SectionType) getIntent().getSerializableExtra("SectionType");

        TextView titleNameTextView = (TextView) findViewById(R.id.title_name);
        ImageView logoImageView = (ImageView) findViewById(R.id.title_logo);

        titleNameTextView.setText(sectionType.name);
        logoImageView.setImageResource(SectionService.getLocalImage(sectionType));

        webView = (WebView) findViewById(R.id.browser);
        webView.getSettings().setJavaScriptEnabled(true);

        // Only SINA, QQ and SOHU get a service; QQ also sends its OAuth parameters in the query
        // string.
        if (sectionType == SectionType.SINA) {
            // sina key and secret
            oauthService = new ServiceBuilder().provider(SinaApi.class)
                    .apiKey("YOUR_SINA_API_KEY")
                    .apiSecret("YOUR_SINA_API_SECRET")
                    .callback(callback)
                    .build();
        } else if (sectionType == SectionType.QQ) {
            // qq key and secret
            oauthService = new ServiceBuilder().provider(QQApi.class)
                    .apiKey("YOUR_QQ_API_KEY")
                    .apiSecret("YOUR_QQ_API_SECRET")
                    .signatureType(SignatureType.QueryString)
                    .callback(callback)
                    .build();
        } else if (sectionType == SectionType.SOHU) {
            // sohu key and secret
            oauthService = new ServiceBuilder().provider(SohuApi.class)
                    .apiKey("YOUR_SOHU_API_KEY")
                    .apiSecret("YOUR_SOHU_API_SECRET")
                    .callback(callback)
                    .build();
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation is handled here and true is returned. The callback URL is never
                // loaded but starts the token exchange, and any other URL is loaded in this same
                // WebView.
                if (url.contains(callback))
                    new AccessTokenTask().execute(url);
                else
                    webView.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                showProgress(false);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showProgress(true);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        });

        // Runs last so that oauthService and the WebViewClient are ready before the authorization
        // page loads.
        new AuthorizeTask().execute();
    }

    class AuthorizeTask extends AsyncTask<String, Integer, String> {

        Exception exception = null;

        @Override
        protected String doInBackground(String... params) {
            String url = null;
            try {
                // requestToken is stored on the activity because AccessTokenTask needs the same
                // token later.
                requestToken = oauthService.getRequestToken();
                url = oauthService.getAuthorizationUrl(requestToken);
            } catch (Exception e) {
                exception = e;
            }
            return url;
        }

        @Override
        protected void onPostExecute(String result) {
            showProgress(false);
            // Any failure closes the screen with a network error toast; a null URL without an
            // exception leaves the page blank.
            if (exception != null) {
                finish();
                Toast.makeText(OAuthBrwoser.this, "网络异常，请重试！", Toast.LENGTH_SHORT).show();
            } else if (result != null) {
                webView.loadUrl(result);
            }
        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
        }
    }

    class AccessTokenTask extends AsyncTask<String, Integer, Section> {

        XGException xgException = null;

        @Override
        protected Section doInBackground(String... params) {
            // Take the value following "oauth_verifier=" in the callback URL
            int start = params[0].indexOf("oauth_verifier") + 15;
            // The verifier ends at the next '&' or at the end of the URL. In
            // ...oauth_verifier=123456&x=1 the value is 123456; the 15 skips the 14-letter name
            // plus '='.
            int end = params[0].indexOf("&", start);
            if (end == -1)
                end = params[0].length();

            String verifier = params[0].substring(start, end);
            Token accessToken;
            try {
                accessToken = oauthService.getAccessToken(requestToken, new Verifier(verifier));
            } catch (Exception e) {
                // A failed token exchange is wrapped as OAUTH_EXCEPTION, so onPostExecute reports
                // it like any other XGException.
                xgException = new XGException(XGExceptionType.OAUTH_EXCEPTION, e);
                return null;
            }

            Section section = null;
            try {
                // No name is passed, only the access token and its secret.
                section = SectionService.addSection(sectionType, null, accessToken.getToken(), accessToken.getSecret(),
                        OAuthBrwoser.this);
            } catch (XGException e) {
                xgException = e;
            }
            return section;
        }

        @Override
        protected void onPostExecute(Section section) {
            showProgress(false);
            // Failures show a toast and leave the screen open; only success registers the section,
            // sets the result and finishes.
            if (xgException != null)
                Toast.makeText(OAuthBrwoser.this, xgException.getMessage(), Toast.LENGTH_SHORT).show();
            else if (section == null)
                Toast.makeText(OAuthBrwoser.this, "登录失败！", Toast.LENGTH_SHORT).show();
            else {
                SectionManager.getInstance(OAuthBrwoser.this).addSection(section);
                // The launching intent is reused as the result and carries the new section's type
                // under AddSectionType.
                Intent i = getIntent();
                i.putExtra("AddSectionType", section.getType());
                setResult(Activity.RESULT_OK, i);
                finish();
            }
        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
        }
    }
}
