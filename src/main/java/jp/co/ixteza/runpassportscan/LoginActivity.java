/*
 * Runs the login screen. On start it logs out any login left in the preferences and asks for the
 * camera permission; on resume it rechecks a stored login. The sign-in button sends the entered id
 * and password through a new ApiControl, and results come back to onFinished, which opens
 * FrameActivity on success. The static helpers move the login id and authorized key between a
 * private SharedPreferences store and Api._session before calling the server, so Api.SetupApi must
 * already have created that session.
 */
package jp.co.ixteza.runpassportscan;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.ixteza.runpassportscan.Api.Api;
import jp.co.ixteza.runpassportscan.Api.ApiCallback;
import jp.co.ixteza.runpassportscan.Api.ApiControl;
import jp.co.ixteza.runpassportscan.ErrorReport.ErrorDialogFragment;

public class LoginActivity extends AppCompatActivity implements ApiCallback {

    private ProgressDialog progressDialog;
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1;

    /**
     * Rejects the tap if either field is empty. Otherwise it hides the keyboard, shows a spinner
     * and starts Login with this activity as the callback. onFinished later dismisses the spinner.
     */
    class SignInButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            EditText id = findViewById(R.id.login_id);
            EditText pw = findViewById(R.id.password);

            Editable idTxt = id.getText();
            Editable pwTxt = pw.getText();
            // Only a zero-length field is rejected, so an id made of spaces still goes to the
            // server.
            if (idTxt.toString().isEmpty() || pwTxt.toString().isEmpty()) {
                Toast t = Toast.makeText(getApplicationContext(), R.string.error_invalid_idpw, Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
                return;
            }
            // キーボードを隠す
            if (getCurrentFocus() != null) {
                IBinder bind = getCurrentFocus().getWindowToken();
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(bind, InputMethodManager.HIDE_NOT_ALWAYS);

            }
            progressDialog = new ProgressDialog(LoginActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.progress_msg));
            // The user can cancel the spinner, but the request still runs and onFinished still
            // handles its result.
            progressDialog.setCancelable(true);
            progressDialog.show();

            ApiControl api = Api.GetInstance();
            api.Login(idTxt.toString(), pwTxt.toString(), LoginActivity.this);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When this activity is not the first in its task, for example because the launcher
        // started it again over a running task, it closes at once.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        // A login id saved by an earlier run triggers a Logout. ReserveKey then rewrites the store
        // from the session fields that logoutIfNotLogout has just filled in.
        if (logoutIfNotLogout(getApplicationContext(), this)) {
            ReserveKey(getApplicationContext());
        }

        setContentView(R.layout.activity_login);


        // A null or empty USE_MAIL_LOG leaves error-log mailing unset.
        if((BuildConfig.USE_MAIL_LOG != null ) && (!BuildConfig.USE_MAIL_LOG.equals("")))
            ErrorDialogFragment.setLogMail(this, BuildConfig.USE_MAIL_LOG);

        Button btnLogin = findViewById(R.id.sign_in_button);
        btnLogin.setOnClickListener(new SignInButtonClickListener());

        // Throws if Api._session is null, so ScanApp must have called SetupApi first.
        Api._session.activity = this;

        ShowBuildInfo();


        // The returned scale is not used here.
        calcFontScale(this);


        // When a rationale should be shown, a dialog appears whose only button exits the process.
        // Otherwise the system asks the user, and the answer arrives in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // カメラ権限がない
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA)) {

                new AlertDialog.Builder(this, R.style.AskAlertStyle)
                        .setTitle(R.string.need_camera_title)
                        .setMessage(R.string.need_camera_mes)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                System.exit(0);
                            }
                        })
                        .show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ android.Manifest.permission.CAMERA },
                        MY_PERMISSIONS_REQUEST_CAMERA
                );
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // リクエストをキャンセルされた場合は、結果配列は空になります。
                if (!((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))) {
                    // 権限なし
                    new AlertDialog.Builder(this, R.style.AskAlertStyle)
                            .setTitle(R.string.need_camera_title)
                            .setMessage(R.string.need_camera_mes)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    System.exit(0);
                                }
                            })
                            .show();
                }
            }
        }
    }


    /**
     * Returns 1.5f whatever the display width.
     */
    public static float calcFontScale(Context context)
    {
        int deviceWidth;
        WindowManager wm= (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point size = new Point();
        disp.getSize(size);
        deviceWidth = size.x;


        return 1.5f;
    }


    @Override
    public void onFinished(ApiControl.CommandIds id, boolean sts, String submes)
    {
        // progressDialog is only set by a sign-in tap. Results from the Logout in onCreate or the
        // Check in onResume are dropped until that first tap. After it, the field stays non-null,
        // so a successful Check on resume also clears the password and opens FrameActivity.
        if(progressDialog == null)
            return;

        progressDialog.dismiss();

        if(sts == true)
        {
            // A success reported as DUPLICATE or UNAUTH only shows a toast and keeps the user on
            // this screen.
            if(id == ApiControl.CommandIds.COMMAND_IDS_DUPLICATE) {
                Toast t = Toast.makeText(getApplicationContext(), R.string.error_duplicate_login, Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();

                return;
            }
            else if(id == ApiControl.CommandIds.COMMAND_IDS_UNAUTH){
                Toast t = Toast.makeText(getApplicationContext(), R.string.error_server_auth, Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();

                return;
            }
            else if(id == ApiControl.CommandIds.COMMAND_IDS_CHECK) {
                if(sts == false) {
                    return;
                }
            }

            // Clears the password before leaving, so it is not shown again when the user comes
            // back.
            EditText pw = findViewById(R.id.password);
            pw.setText("");


            Intent intent = new Intent();
            intent.setClassName(getPackageName(), FrameActivity.class.getCanonicalName());
            startActivity(intent);

        } else {
            // Only a failed LOGIN shows a message; failures of other commands are ignored without
            // a message.
            if(id == ApiControl.CommandIds.COMMAND_IDS_LOGIN) {
                Toast t = Toast.makeText(getApplicationContext(), R.string.error_invalid_idpw, Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
                return;
            }

        }

    }


    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {

        super.onSaveInstanceState(outState, outPersistentState);

    }


    /**
     * 非表示になる直前。メモリ不足でアプリが停止するときも必ず呼び出される
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * ２回目以降の表示時は onCreate()の後このメソッドが呼び出される
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkNowLogin(getApplicationContext(), this);

    }

    /**
     * Clears the login store first, so when no login id is written the store is left empty. commit
     * writes synchronously before returning.
     */
    public static void ReserveKey(Context context)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(ApiControl.PREF_LOGIN_STATE, Context.MODE_PRIVATE).edit();

        editor.clear();
        if(Api._session.login.login_id != "") {
            editor.putString(ApiControl.ID_KEY, Api._session.login.login_id);
            editor.putString(ApiControl.AUTH_KEY, Api._session.login.authorizedKey);
        }

        editor.commit();
    }

    /**
     * Returns true only if a non-empty id was stored and Logout was started with it. Any exception
     * is swallowed and gives false.
     */
    public static boolean logoutIfNotLogout(Context context, ApiCallback callback)
    {
        try {
            SharedPreferences pref = context.getSharedPreferences(ApiControl.PREF_LOGIN_STATE, Context.MODE_PRIVATE);
            String id = pref.getString(ApiControl.ID_KEY, "");
            if(id != null && id != "") {
                String auth = pref.getString(ApiControl.AUTH_KEY, "");
                ApiControl api = Api.GetInstance();
                // Copies the stored id and key into the shared session before Logout is called.
                Api._session.login.login_id = id;
                Api._session.login.authorizedKey = auth;
                api.Logout(callback);

                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Works like logoutIfNotLogout but sends Check and reports nothing. With no stored id it does
     * nothing, and any exception is swallowed.
     */
    public static void checkNowLogin(Context context, ApiCallback callback)
    {
        try {
            SharedPreferences pref = context.getSharedPreferences(ApiControl.PREF_LOGIN_STATE, Context.MODE_PRIVATE);
            String id = pref.getString(ApiControl.ID_KEY, "");
            if(id != null && id != "") {
                String auth = pref.getString(ApiControl.AUTH_KEY, "");
                ApiControl api = Api.GetInstance();
                Api._session.login.login_id = id;
                Api._session.login.authorizedKey = auth;
                api.Check(callback);
            }
        } catch (Exception e) {
        }

    }
    /**
     * Answers from the stored id alone and makes no server call. A missing or empty id, or any
     * exception, gives false.
     */
    public static boolean isNowLogin(Context context)
    {
        try {
            SharedPreferences pref = context.getSharedPreferences(ApiControl.PREF_LOGIN_STATE, Context.MODE_PRIVATE);
            String id = pref.getString(ApiControl.ID_KEY, "");
            if(id != null && id != "") {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Shows the title, the version name and the build timestamp. Any failure leaves the text
     * as it was.
     */
    private void ShowBuildInfo()
    {
        String info = getString(R.string.build_info_title);
        {
            PackageManager pm = this.getPackageManager();
            try {
                PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);

                String version = packageInfo.versionName;
                // ビルド日時
                Date date = new Date(BuildConfig.TIMESTAMP);
                // The leading space in the pattern separates the version from the date. kk counts
                // hours from 1 to 24, so midnight prints as 24.
                SimpleDateFormat sdf = new SimpleDateFormat(" yyyy/MM/dd kk:mm:ss");

                TextView t = findViewById(R.id.build_info);
                t.setText(info + version + sdf.format(date));

            }catch(Exception e){
            }

        }

    }


}
