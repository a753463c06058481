/*
 * Runs the crash-mail cycle in one pass. With nothing stored, setLogMail starts nothing; after an
 * uncaught exception, the default handler in place passes the throwable on to the one set before
 * it, and the next setLogMail mails the trace once. It then checks that a stored trace is dropped
 * when no app can take the mail Intent, and that the dialog's positive button mails its own
 * message.
 */
package jp.co.ixteza.runpassportscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import jp.co.ixteza.runpassportscan.ErrorReport.ErrorDialogFragment;

public class CrashReportTest extends AppFlow {
    @Test
    public void storedTraceIsMailedOnceAndTheDialogMailsOnOk() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        // The JVM-wide default handler is saved and restored in finally, so the replacement set
        // here does not reach other tests.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handedOn = {null};
        try {
            // Installed before setLogMail, so this lambda is the handler the crash handler hands
            // on to.
            Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn[0] = ex);
            ErrorDialogFragment.setLogMail(activity, "log@example.com");
            // No trace has been stored yet, so no mail is started.
            assertNull(shadowOf(activity).getNextStartedActivity());
            RuntimeException crash = new RuntimeException("scanner crashed");
            // Calls the handler directly instead of throwing, so the test thread survives while
            // the trace is stored in the shared preferences.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, handedOn[0]);

            ErrorDialogFragment.setLogMail(activity, "log@example.com");
            Intent mail = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertEquals("mailto:log@example.com", mail.getDataString());
            // The mail body is the stack trace text, which includes the exception's message.
            assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("scanner crashed"));
            ErrorDialogFragment.setLogMail(activity, "log@example.com");
            // A second call finds the trace already cleared and starts nothing.
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }

        // with no app for mail, the trace is dropped instead of crashing every start
        SharedPreferences traces = activity.getSharedPreferences(ErrorDialogFragment.PREF_NAME_SAMPLE, Context.MODE_PRIVATE);
        traces.edit().putString(ErrorDialogFragment.EX_STACK_TRACE, "trace text").commit();
        // With activity checking on, Robolectric refuses any Intent that no installed activity
        // handles, as on a device with no mail app.
        shadowOf(activity.getApplication()).checkActivities(true);
        ErrorDialogFragment.setLogMail(activity, "log@example.com");
        assertFalse(traces.contains(ErrorDialogFragment.EX_STACK_TRACE));
        // Turned back off so the dialog's mail below can start.
        shadowOf(activity.getApplication()).checkActivities(false);

        ErrorDialogFragment dialog = new ErrorDialogFragment();
        dialog.setMessage("trace text", "log@example.com");
        dialog.show(activity.getFragmentManager(), "error");
        // Idles so the DialogFragment's dialog is created and shown before its button is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
        assertEquals("trace text", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
