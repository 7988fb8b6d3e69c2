package com.melvarex.helpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvarex.model.EditorSubscription;
import com.melvarex.vanlife.AppRun;
import com.melvarex.vanlife.GenericMagDataHolder;
import com.melvarex.vanlife.HomeTest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which issues of the stub's catalogue a new user may read, without any purchase. */
@RunWith(RobolectricTestRunner.class)
public class SecureDataHandlerTest {

    @Rule
    public final TestRule backend = AppRun.stubBackend();

    private SecureDataHandler secure;
    private GenericMagDataHolder data;

    @Before
    public void startApp() {
        HomeTest.startApp();
        secure = SecureDataHandler.getSecureDataHandler();
        data = GenericMagDataHolder.getSharedInstance();
    }

    private boolean owned(String contentId) {
        return secure.isIssueOwned(data.getIssueByContentId(contentId));
    }

    @Test
    public void onlyTheFreeIssueIsOwnedByANewUser() {
        assertTrue(owned("issue-001"));
        assertFalse(owned("issue-002"));
        assertFalse(owned("issue-003"));
    }

    @Test
    public void editorPeriodCoversItsDatesOnlyWhileConnected() {
        EditorSubscription editor = secure.getActiveEditorSubscription();
        editor.addSubscriptionPeriod("2024-01-01", "2024-04-30", data.getRubricForContentId("issue-003").getRubricId());

        assertFalse(owned("issue-003"));
        editor.setConnectedToEditor(true);
        assertTrue(owned("issue-003"));
        assertFalse(owned("issue-002"));
    }
}
