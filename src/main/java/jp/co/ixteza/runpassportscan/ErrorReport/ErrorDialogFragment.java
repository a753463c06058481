/*
 * Offers crash traces by email. setLogMail replaces the process-wide default uncaught exception
 * handler, then reads a trace stored under EX_STACK_TRACE in the private "stacklogmail"
 * preferences and, when one is present, opens a mail composer addressed to the given address. The
 * dialog is a second route to the same mail: setMessage stores the trace and address, and the OK
 * button builds the intent from them. Cancel only closes the dialog.
 */
package jp.co.ixteza.runpassportscan.ErrorReport;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

public class ErrorDialogFragment extends DialogFragment {


    private String mExStackTrace;

    private String mailAddr;

    public static final String EX_STACK_TRACE = "exStackTrace";
    public static final String PREF_NAME_SAMPLE = "stacklogmail";

    /**
     * The OK handler reads these fields when it is clicked, not when the dialog is built, so this
     * must be called before the user presses OK.
     */
    public void setMessage(String stackTrace, String mail) {
            mExStackTrace = stackTrace;
            mailAddr = mail;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("前回強制終了したときのエラー情報を送信します。\nよろしいですか？");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SENDTO);
                // ACTION_SENDTO with a mailto URI limits the choice to apps that handle that
                // scheme; the trace travels as the body text.
                intent.setData(Uri.parse("mailto:" + mailAddr));
                intent.putExtra(Intent.EXTRA_SUBJECT, "Error Log");
                intent.putExtra(Intent.EXTRA_TEXT, mExStackTrace);
                // If no app handles the intent, the ActivityNotFoundException is swallowed and the
                // dialog closes with nothing sent.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // メールアプリがなければ送らない
                }
            }
        });
        builder.setNegativeButton("キャンセル", null);
        return builder.create();
    }

    /**
     * Installs the crash handler first, then mails any trace left from the last run. The key is
     * removed once the mail is offered, even when no app can send it, so a trace is offered once.
     */
    public static void setLogMail(Activity context,String useMailLog) {
        // デフォルトのUncaughtExceptionHandlerを差し替える
        Thread.UncaughtExceptionHandler handler = new CustomUncaughtExceptionHandler(context);
        // The handler is set for every thread in the process, not only the caller's.
        Thread.setDefaultUncaughtExceptionHandler(handler);
        // SharedPreferencesからスタックトレースを呼び出す
        // PREF_NAME_SAMPLEは任意のSharedPreferencesの名前を指定
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME_SAMPLE,Context.MODE_PRIVATE);
        // A missing key gives null, and TextUtils.isEmpty treats null like an empty string, so
        // neither case opens a mail or touches the preferences.
        String exStackTrace = pref.getString(EX_STACK_TRACE,null);

        // スタックトレースが空文字出なければスタックトレースを投げる
        if (!TextUtils.isEmpty(exStackTrace)) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:" + useMailLog));
            intent.putExtra(Intent.EXTRA_SUBJECT, "Error Log");
            intent.putExtra(Intent.EXTRA_TEXT, exStackTrace);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // メールアプリがなければ送らずにクリアする
            }
            // 値をクリアする
            pref.edit().remove(EX_STACK_TRACE).commit();
        }
    }

}
