package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.melvarex.reader.ReaderRun;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.AppRun;
import com.melvarex.vanlife.GenericMagDataHolder;
import com.melvarex.vanlife.HomeTest;
import com.melvarex.vanlife.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Editor subscription and corporate account, signed in from the home toolbar. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    @Rule
    public final TestRule backend = AppRun.stubBackend();

    static Fragment openFromToolbar(Activity main, int menuItemId, String tag) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(menuItemId, 0);
        AppRun.idleUntil(() -> false, 1);
        FullscreenFragment fullscreen = (FullscreenFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag(tag);
        return fullscreen.getChildFragmentManager().findFragmentById(R.id.content_layout);
    }

    static void signIn(View root, int loginId, int passwordId, int buttonId, String login, String password) {
        ((TextView) root.findViewById(loginId)).setText(login);
        ((TextView) root.findViewById(passwordId)).setText(password);
        root.findViewById(buttonId).performClick();
    }

    static void confirmLatestDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idleUntil(() -> false, 1);
    }

    @Test
    public void editorSignInShowsTheSummaryAndUnlocksTheRubric() {
        Activity main = HomeTest.startApp();
        SecureDataHandler secure = SecureDataHandler.getSecureDataHandler();
        GenericMagDataHolder data = GenericMagDataHolder.getSharedInstance();
        assertFalse(secure.isIssueOwned(data.getIssueByContentId("issue-002")));
        View view = openFromToolbar(main, R.id.action_login, "editor_subscription_fragment").requireView();

        signIn(view, R.id.input_login, R.id.input_password, R.id.login_button, "demo", "wrong");
        assertTrue(AppRun.idleUntil(() -> "Wrong login or password.".equals(ShadowToast.getTextOfLatestToast()), 20));

        signIn(view, R.id.input_login, R.id.input_password, R.id.login_button, "demo", "demo");
        assertTrue(AppRun.idleUntil(() -> view.findViewById(R.id.logout_parent_layout).getVisibility() == View.VISIBLE, 20));
        assertEquals("Welcome back to Vanlife.", ShadowToast.getTextOfLatestToast());
        assertEquals("demo", ((TextView) view.findViewById(R.id.account_name_text_view)).getText().toString());
        assertTrue(((TextView) view.findViewById(R.id.description_text_view)).getText().toString().contains("The magazine"));
        assertTrue(secure.isIssueOwned(data.getIssueByContentId("issue-002")));

        View reopened = openFromToolbar(main, R.id.action_login, "editor_subscription_fragment").requireView();
        reopened.findViewById(R.id.logout_button).performClick();
        confirmLatestDialog();
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.login_parent_layout).getVisibility());
        assertFalse(secure.isIssueOwned(data.getIssueByContentId("issue-002")));
    }

    /** An editor subscription of single issues, with no rubric period: its login answers an empty rubrics object. */
    @Test
    public void editorSignInWithIssuesOnlyUnlocksTheIssue() throws Exception {
        ReaderRun.publish("accounts.json", "\"rubrics\": {\"mag\": [{\"startDate\": \"2020-01-01\", \"endDate\": \"2030-12-31\"}]}, \"issues\": []",
                "\"rubrics\": {}, \"issues\": [\"issue-002\"]");
        Activity main = HomeTest.startApp();
        View view = openFromToolbar(main, R.id.action_login, "editor_subscription_fragment").requireView();
        signIn(view, R.id.input_login, R.id.input_password, R.id.login_button, "demo", "demo");
        assertTrue(AppRun.idleUntil(() -> view.findViewById(R.id.logout_parent_layout).getVisibility() == View.VISIBLE, 20));
        assertTrue(SecureDataHandler.getSecureDataHandler().isIssueOwned(GenericMagDataHolder.getSharedInstance().getIssueByContentId("issue-002")));
    }

    @Test
    public void corporateNativeSignInCountsTheDocumentsAndSignsOutAfterAWarning() {
        Activity main = HomeTest.startApp();
        SecureDataHandler secure = SecureDataHandler.getSecureDataHandler();
        GenericMagDataHolder data = GenericMagDataHolder.getSharedInstance();
        assertFalse(secure.isIssueOwned(data.getIssueByContentId("issue-003")));
        AppParameters.CORPORATE_WEB_LOGIN_URL = "";
        View view = openFromToolbar(main, R.id.action_corporate, "corporate_connection_fragment").requireView();

        signIn(view, R.id.input_login, R.id.input_password, R.id.login_button, "corp", "corp");
        assertTrue(AppRun.idleUntil(() -> view.findViewById(R.id.logout_parent_layout).getVisibility() == View.VISIBLE
                && view.findViewById(R.id.content_loading_spinner).getVisibility() != View.VISIBLE, 30));
        assertEquals("corp", ((TextView) view.findViewById(R.id.account_name_text_view)).getText().toString());
        assertEquals("3 documents", ((TextView) view.findViewById(R.id.document_count_text_view)).getText().toString());
        assertTrue(AppRun.idleUntil(() -> secure.isIssueOwned(data.getIssueByContentId("issue-003")), 30));
        assertTrue(AppRun.idleUntil(() -> AppParameters.ISSUE_FILES_PATH.endsWith("/" + Utils.md5("corp")), 10));

        view.findViewById(R.id.logout_button).performClick();
        assertEquals(main.getString(R.string.logout_message), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        confirmLatestDialog();
        assertEquals(View.VISIBLE, view.findViewById(R.id.login_parent_layout).getVisibility());
        assertTrue(AppRun.idleUntil(() -> !secure.isIssueOwned(data.getIssueByContentId("issue-003")), 30));
        assertTrue(AppRun.idleUntil(() -> AppParameters.ISSUE_FILES_PATH.equals(data.getIssueFilePath()), 10));
    }

    @Test
    public void corporateWebSignInByProfile() throws Exception {
        Activity main = HomeTest.startApp();
        View view = openFromToolbar(main, R.id.action_corporate, "corporate_connection_fragment").requireView();
        WebView webView = AppRun.find(view.findViewById(R.id.web_login_layout), WebView.class);
        String page = shadowOf(webView).getLastLoadedUrl();
        Matcher link = Pattern.compile("href=\"([^\"]*profile=[^\"]*)\"").matcher(get(page));
        assertTrue(link.find());

        shadowOf(webView).getWebViewClient().onPageStarted(webView, link.group(1), null);
        assertTrue(AppRun.idleUntil(() -> view.findViewById(R.id.logout_parent_layout).getVisibility() == View.VISIBLE, 30));
        assertEquals("Connected to the ACME fleet library.", ShadowToast.getTextOfLatestToast());
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
