/*
 * Drives LoginActivity and OAuthBrwoser under Robolectric and checks the toasts, the result intent
 * each activity leaves with its AddSectionType, the Home list after an account is added, and the
 * section id SectionManager then holds. Helpers come from the test base and from PostingTest's
 * static members. Results that depend on a request are awaited with waitFor. After offline() the
 * same flows are expected to end in network-error toasts.
 */
package com.peldevo.mobile;

import static com.peldevo.mobile.PostingTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.peldevo.mobile.activity.HomeActivity;
import com.peldevo.mobile.activity.LoginActivity;
import com.peldevo.mobile.activity.OAuthBrwoser;
import com.peldevo.mobile.model.SectionType;
import com.peldevo.mobile.service.SectionManager;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Community login (LoginActivity) and Sina / QQ / Sohu sign-in (OAuthBrwoser). */
public class SignInTest extends AppTestBase {

    @Test
    public void communityLoginFromAddSectionsShowsTheAccountOnHome() {
        ActivityController<HomeActivity> hc = home();
        HomeActivity home = back(hc);
        // Home hides title_image while no account is added; the last line of the test checks that
        // it shows once the community account is there.
        assertEquals(View.GONE, home.findViewById(R.id.title_image).getVisibility());
        LoginActivity login = addAccount(home, 1, LoginActivity.class, login("reader", "reader123"));
        assertEquals("登录鲜果社区", text(login, R.id.title_name));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(SectionType.PELDEVO, shadowOf(login).getResultIntent().getSerializableExtra("AddSectionType"));
        assertEquals("添加鲜果社区成功！", toast());
        // Three default sections plus the new account make four rows, and the account is expected
        // last, at index 3, as the title followed by a space and more text.
        shows(loaded(back(hc), R.id.section_list, 4), 3, "鲜果社区 .*");
        assertEquals(View.VISIBLE, home.findViewById(R.id.title_image).getVisibility());
    }

    @Test
    public void emptyNameOrPasswordIsRefusedBeforeAnyRequest() {
        LoginActivity a = launch(LoginActivity.class, new Intent());
        login("", "reader123").accept(a);
        assertEquals("用户名不能为空！", toast());
        login("reader", "").accept(a);
        assertEquals("密码不能为空！", toast());
        // No dialog has been opened, which the test takes to mean that no request was started for
        // either empty field.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void wrongPasswordOrNoNetworkSaysSoAndStays() {
        LoginActivity a = launch(LoginActivity.class, new Intent());
        login("reader", "reader123&x=1").accept(a); // the right password and more: all of it is the password
        // Sent unencoded, the & would end the password at reader123, which the server accepts; the
        // refusal shows that the whole string arrived as the password.
        waitFor("the refusal", () -> "登录失败！".equals(toast()));
        offline();
        login("reader", "reader123").accept(a);
        waitFor("the network error", () -> "获取内容失败，请检查您的网络".equals(toast()));
        assertFalse(a.isFinishing());
    }

    @Test
    public void registerOpensTheRegisterPageInTheBrowser() {
        LoginActivity a = launch(LoginActivity.class, new Intent());
        a.findViewById(R.id.register_btn).performClick();
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(LoginActivity.REGISTER_URL, browser.getDataString());
    }

    @Test
    public void sinaSignInFromAddSectionsAddsTheAccount() {
        ActivityController<HomeActivity> hc = home();
        OAuthBrwoser b = addAccount(back(hc), 2, OAuthBrwoser.class, PostingTest::approve);
        assertEquals(SectionType.SINA, shadowOf(b).getResultIntent().getSerializableExtra("AddSectionType"));
        assertEquals("添加新浪微博成功！", toast());
        // SectionManager now maps SINA to the section id that the feed server returned when the
        // account was added.
        assertEquals("1000031", SectionManager.getInstance(context).getSocialSectionIdByType(SectionType.SINA));
        shows(loaded(back(hc), R.id.section_list, 4), 3, "新浪微博 .*");
    }

    @Test
    public void sohuSignInLoadsOtherLinksInPlaceAndRefusesAWrongVerifier() {
        OAuthBrwoser b = launch(OAuthBrwoser.class, typed(SectionType.SOHU));
        WebView web = (WebView) b.findViewById(R.id.browser);
        waitFor("the authorize page", () -> shadowOf(web).getLastLoadedUrl() != null);
        String authorize = shadowOf(web).getLastLoadedUrl();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A callback carrying a verifier and token that were never granted must end in the failure
        // toast, with the browser still open.
        client.shouldOverrideUrlLoading(web, "peldevo://com.peldevo.mobile.oauth?oauth_verifier=1&oauth_token=t");
        waitFor("the refusal", () -> "OAuth认证失败，请重试！".equals(toast()));
        assertFalse(b.isFinishing());
        client.shouldOverrideUrlLoading(web, "http://api.t.sohu.com/help");
        // A link that is not the callback loads in the same WebView instead of leaving the
        // activity.
        assertEquals("http://api.t.sohu.com/help", shadowOf(web).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(web, authorize);
        // Back on the authorize page, approving grants access, and the browser then finishes with
        // SOHU as its result.
        approve(b);
        waitFor("the sign-in", b::isFinishing);
        assertEquals(SectionType.SOHU, shadowOf(b).getResultIntent().getSerializableExtra("AddSectionType"));
        assertEquals("1000033", SectionManager.getInstance(context).getSocialSectionIdByType(SectionType.SOHU));
    }

    @Test
    public void failingTokenFetchSaysSoAndCloses() {
        offline();
        // With the network off, the token fetch fails on its own, so run is given nothing to do on
        // the page.
        run(OAuthBrwoser.class, typed(SectionType.QQ), b -> { });
        assertEquals("网络异常，请重试！", toast());
    }
}
