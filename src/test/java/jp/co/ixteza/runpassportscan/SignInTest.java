package jp.co.ixteza.runpassportscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import jp.co.ixteza.runpassportscan.Api.Api;

public class SignInTest extends AppFlow {
    @Test
    public void staffAccountOpensFrameWithRaceAndUserName() throws Exception {
        signIn("uketuke", "pass-uketuke");
        assertEquals("第10回 湖畔サンプルマラソン", text(frame.findViewById(R.id.toolbar_title)));
        Toolbar toolbar = frame.findViewById(R.id.toolbar);
        assertEquals("受付担当 一郎", toolbar.getMenu().findItem(R.id.action_menu).getTitle().toString());
        // the signed-in session, which holds the frame as its activity, still serializes
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(Api._session);
    }

    @Test
    public void wrongPasswordShowsRefusalThenToast() throws Exception {
        signInForm("uketuke", "wrong");
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertTrue(refusal.isShowing());
        assertEquals("IDまたはパスワードが正しくありません。", message(refusal));
        click(((AlertDialog) refusal).getButton(Dialog.BUTTON_POSITIVE));
        assertEquals(loginForm.getString(R.string.error_invalid_idpw), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(loginForm).getNextStartedActivity());
    }

    @Test
    public void idWithLiveSessionIsRefused() throws Exception {
        boolean[] elsewhere = {false};
        Api.GetInstance().Login("uketuke", "pass-uketuke", (id, sts, submes) -> elsewhere[0] = sts);
        await(() -> elsewhere[0]);
        signInForm("uketuke", "pass-uketuke");
        assertEquals(loginForm.getString(R.string.error_duplicate_login), ShadowToast.getTextOfLatestToast());
    }
}
