package jp.co.ixteza.runpassportscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import jp.co.ixteza.runpassportscan.Api.Api;
import jp.co.ixteza.runpassportscan.Model.ApiSession;

public class SessionTest extends AppFlow {
    void assertBackToSignIn() {
        assertTrue(frame.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(frame).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutAsksThenClearsTheStoredLogin() throws Exception {
        signIn("uketuke", "pass-uketuke");
        assertTrue(frame.getSharedPreferences("runnet_state", Context.MODE_PRIVATE).contains("id"));
        menu(R.id.action_logout);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(frame.getString(R.string.confirm_dlg_msg), message(ask));
        click(ask.getButton(Dialog.BUTTON_POSITIVE));
        await(frame::isFinishing);
        assertBackToSignIn();
        assertFalse(frame.getSharedPreferences("runnet_state", Context.MODE_PRIVATE).contains("id"));
    }

    @Test
    public void endedSessionLeadsBackToSignIn() throws Exception {
        signIn("uketuke", "pass-uketuke");
        resetStandIn();
        scan("RP-QR-A0001");
        AlertDialog expired = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(frame.getString(R.string.confirm_expired), message(expired));
        click(expired.getButton(Dialog.BUTTON_POSITIVE));
        assertBackToSignIn();
    }

    @Test
    public void checkOnResumeShowsTheRefusal() throws Exception {
        signIn("uketuke", "pass-uketuke");
        resetStandIn();
        frameController.pause().resume();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("ログインの有効期限が切れました。再度ログインしてください。", message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void helpOpensTheHelpPage() throws Exception {
        signIn("uketuke", "pass-uketuke");
        menu(R.id.action_help);
        Intent help = shadowOf(frame).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(frame.getString(R.string.help_url), help.getDataString());
    }

    @Test
    public void unreachableServerShowsTheConnectionError() throws Exception {
        signIn("uketuke", "pass-uketuke");
        Api._baseUrl = unreachableApi();
        scan("RP-QR-A0001");
        assertEquals(frame.getString(R.string.error_canceled_api), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void resetForTestTakesReceptionsBack() throws Exception {
        signIn("uketuke", "pass-uketuke");
        scan("RP-QR-A0001");
        resetStandIn();
        boolean[] done = {false};
        Api.GetInstance().Login("uketuke", "pass-uketuke", (id, sts, submes) ->
                Api.GetInstance().Status("A0001", (id2, sts2, submes2) -> done[0] = sts2));
        await(() -> done[0]);
        for (ApiSession.AthleteStep step : Api._session.athlete.steps) {
            assertFalse(step.status);
        }
    }
}
