/*
 * Sets up the shared Api state when the process starts and drops the session on terminate.
 */
package jp.co.ixteza.runpassportscan;

import android.app.Application;

import jp.co.ixteza.runpassportscan.Api.Api;

public class ScanApp extends Application {

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Application.onCreate runs before any activity is created, so Api._session exists when
        // LoginActivity uses it.
        Api.SetupApi(getApplicationContext());

    }

    @Override
    public void onTerminate()
    {
        Api._session = null;

        super.onTerminate();
    }
}
