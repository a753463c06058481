/*
 * Checks the launcher path without a server: the application is ScanApp, the login screen shows
 * build info, and a sign-in with a password but no id is refused by a toast before any request is
 * sent.
 */
package jp.co.ixteza.runpassportscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.ixteza.runpassportscan.Api.Api;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Test
    public void launcherShowsSignInFormAndRefusesEmptyId() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ScanApp);
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        // The build info text mentions 3.0.
        assertTrue(((TextView) activity.findViewById(R.id.build_info)).getText().toString().contains("3.0"));

        ((TextView) activity.findViewById(R.id.password)).setText("secret");
        activity.findViewById(R.id.sign_in_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The toast shows the invalid id and password message.
        assertEquals(activity.getString(R.string.error_invalid_idpw), ShadowToast.getTextOfLatestToast());
        // No login id was stored and no dialog appeared, so no request went out.
        assertEquals("", Api._session.login.login_id);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
