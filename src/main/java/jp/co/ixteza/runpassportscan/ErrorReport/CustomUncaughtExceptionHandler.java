package jp.co.ixteza.runpassportscan.ErrorReport;

import android.app.Activity;
import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Keeps the stack trace of an uncaught exception for ErrorDialogFragment.setLogMail to mail on
 * the next start, then hands the exception on to the handler that was the default before.
 */
public class CustomUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Context mContext;
    private final Thread.UncaughtExceptionHandler mDefaultHandler;

    public CustomUncaughtExceptionHandler(Activity context) {
        mContext = context.getApplicationContext();
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        mContext.getSharedPreferences(ErrorDialogFragment.PREF_NAME_SAMPLE, Context.MODE_PRIVATE).edit()
                .putString(ErrorDialogFragment.EX_STACK_TRACE, trace.toString()).commit();
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
