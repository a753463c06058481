/*
 * Runs a camera screen that decodes a QR code or 1D barcode for the selected race step, sends the
 * decoded text to the server through ApiControl.QRCode, and then moves to the result screen.
 * refreshTitle sets the title, the instruction text and the accepted formats from the session's
 * race steps, then arms a single decode. The decode callback pauses the camera and calls
 * askCodeToServer, and the server's reply arrives in onFinished, which either calls
 * checkServerResultAndGo or arms a new decode. The onScanning flag is the shared state: it is true
 * while a decode is armed, and the pause and resume calls touch the camera only while it is true.
 * The two static helpers take the context, session and callback as arguments, so they read no
 * fragment fields.
 */
package jp.co.ixteza.runpassportscan.Fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.ResultPoint;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.util.List;

import jp.co.ixteza.runpassportscan.Api.Api;
import jp.co.ixteza.runpassportscan.Api.ApiCallback;
import jp.co.ixteza.runpassportscan.Api.ApiControl;
import jp.co.ixteza.runpassportscan.BuildConfig;
import jp.co.ixteza.runpassportscan.FrameActivity;
import jp.co.ixteza.runpassportscan.FrameOnFragmentInteractionListener;
import jp.co.ixteza.runpassportscan.Model.ApiSession;
import jp.co.ixteza.runpassportscan.R;

public class ViewQrFragment extends Fragment implements ApiCallback {
    private static final String TAG = "ksy";

    /**
     * Use this factory method to create a new instance of
     * this fragment
     *
     * @return A new instance of fragment ViewQrFragment
     */
    public static ViewQrFragment newInstance() {
        ViewQrFragment fragment = new ViewQrFragment();
        return fragment;
    }

    /**
     * The inflated view is kept across onCreateView calls, and inflation and listener wiring
     * happen only while it is null, so a recreated view reuses the same hierarchy and listeners.
     */
    private View _root;
    private FrameOnFragmentInteractionListener mListener;
    private Context _context;
    /**
     * Holds the session taken from Api._session in onCreate: the login race steps, the selected
     * step id, the doubleCheckInQr flag, recentQr, the athlete result and the history.
     */
    private ApiSession _api;
    private CompoundBarcodeView mBarcodeView;
    /**
     * Holds the spinner shown while a server request is outstanding. onFinished dismisses it, so
     * testQr and the decode callback assign it before any reply can arrive.
     */
    private ProgressDialog progressDialog;

    public ViewQrFragment() {
        // Required empty public constructor
    }

    /**
     * Is true from the moment decodeSingle is armed until a code is read. It stops startScan from
     * arming a second decode and makes the pause and resume helpers do nothing while no decode is
     * pending.
     */
    private boolean onScanning;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _api = Api._session;
        onScanning = false;
        Log.d(TAG, "onCreate onScanning:" + onScanning);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (_root == null) {
            _root = inflater.inflate(R.layout.fragment_view_qr, container, false);

            mBarcodeView = _root.findViewById(R.id.barcodeView);

            final FrameActivity frame = (FrameActivity) getActivity();
            {
                // On API level 20 and below the scanner gets an extra top margin equal to the
                // action bar height, plus 18 px of bottom padding. For example, a 56 px bar and a
                // 10 px layout margin give a topMargin of 66. The cast requires the parent to
                // supply MarginLayoutParams.
                if (Build.VERSION.SDK_INT <= 20) {
                    ViewGroup.LayoutParams layoutParams = mBarcodeView.getLayoutParams();
                    ViewGroup.MarginLayoutParams barcodeMlp = (ViewGroup.MarginLayoutParams) layoutParams;
                    barcodeMlp.topMargin = barcodeMlp.topMargin + frame.getActionBarHeight();
                    mBarcodeView.setLayoutParams(barcodeMlp);
                    mBarcodeView.setPadding(0, 0, 0, 18);
                }
            }

            // Runs after mBarcodeView is found because refreshTitle configures that view and
            // starts scanning. It returns early unless _root is already set.
            refreshTitle();

            View viewById = _root.findViewById(R.id.qr_page);
            {
                ViewGroup.LayoutParams layoutParams = viewById.getLayoutParams();
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) layoutParams;
                // Replaces the layout's top margin with the action bar height, and on API 20 and
                // below doubles it, so a 56 px bar gives 112.
                mlp.topMargin = frame.getActionBarHeight();
                if (Build.VERSION.SDK_INT <= 20) {
                    mlp.topMargin = mlp.topMargin + frame.getActionBarHeight();
                }
                viewById.setLayoutParams(mlp);
            }

            Button directInputBtn = _root.findViewById(R.id.direct_input_button);

            directInputBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    frame.onFragmentInteraction(FrameActivity.INSTRUCTION_DIRECT_INPUT);
                }
            });

            {
                // Hides the test panel, but its two buttons still get listeners that send fixed
                // strings through testQr.
                _root.findViewById(R.id.testQrView).setVisibility(View.GONE);
                Button testQr1 = _root.findViewById(R.id.testQr1);
                Button testQr2 = _root.findViewById(R.id.testQr2);
                testQr1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        testQr("MESOK", false);
                    }
                });
                testQr2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        testQr("MESNG", false);
                    }
                });
            }
        }
        return _root;
    }

    /**
     * Clears onScanning and pauses the camera first, so the lifecycle pause and resume calls leave
     * the camera alone while the request runs. It then shows its own spinner and passes qrmes as
     * the first (QR) or second (barcode) argument. Unlike askCodeToServer, it never reads or
     * writes recentQr.
     */
    private void testQr(String qrmes, boolean isDirectInput) {
        onScanning = false;
        mBarcodeView.pause();
        progressDialog = new ProgressDialog(_context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.progress_msg));
        progressDialog.setCancelable(false);
        progressDialog.show();
        ApiControl api = Api.GetInstance();
        // Routing reads raceSteps[0] whatever sel.selectStepId is, so an empty raceSteps array
        // throws here.
        if (_api.login.raceSteps[0].use_double_check) {
            // 二段チェック機能
            if (_api.doubleCheckInQr) {
                api.QRCode(null , qrmes, this, isDirectInput);
            } else {
                // 選手証チェック機能
                api.QRCode(qrmes, null, this, isDirectInput);
            }
        } else {
            // 通常機能
            if (_api.login.raceSteps[0].check_type == ApiControl.ScanType.SCAN_BARCODE) {
                api.QRCode(null, qrmes, this, isDirectInput);
            } else {
                // QRモードはバーコードもOK
                api.QRCode(qrmes, null, this, isDirectInput);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _context = context;
        // The host activity must implement the listener, otherwise attaching fails at once. The
        // context is kept for building progress dialogs.
        if (context instanceof FrameOnFragmentInteractionListener) {
            mListener = (FrameOnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Finds the race step whose id matches sel.selectStepId, shows its name and reads its
     * check_type (null is treated as SCAN_QR) and its double-check flag. If no step matches, the
     * title text is left unchanged and plain QR mode is used. It then picks the instruction text
     * and decode formats, and ends by arming a scan.
     */
    public void refreshTitle() {
        if (_root == null) return;
        TextView tv = _root.findViewById(R.id.qr_fragment_title);
        TextView info = _root.findViewById(R.id.qr_info);

        ApiControl.ScanType checkMode = ApiControl.ScanType.SCAN_QR;
        boolean isDoubleCheck = false;
        for(ApiSession.LoginObject.RaceStep rs : _api.login.raceSteps) {
            if (rs.id == _api.sel.selectStepId) {
                tv.setText(rs.name);
                checkMode = (rs.check_type != null ? rs.check_type : ApiControl.ScanType.SCAN_QR);
                isDoubleCheck = rs.use_double_check;
                break;
            }
        }

        WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point size = new Point();
        disp.getSize(size);
        final float w = size.x;
        // The instruction text size is fixed at 12 × 1.5 = 18, which setTextSize(float) treats as
        // sp.
        final float scale = 1.5f;
        info.setTextSize(12f * scale);
        Log.d(TAG, "scale:" + Float.toString(scale));

        // IntentIntegrator only builds a scan Intent that carries the wanted formats.
        // initializeFromIntent reads them, so the camera view decodes only QR codes or only 1D
        // codes.
        IntentIntegrator integrator = new IntentIntegrator(getActivity());
        // With double check on, doubleCheckInQr true means the second stage: it reads a 1D
        // athlete-card barcode under the verify title. Otherwise it is the first stage, which
        // reads a QR code.
        if (isDoubleCheck) {
            if (_api.doubleCheckInQr) {
                //2段QRー＞選手証
                info.setText(R.string.dc_bar_read_info);
                tv.setText(R.string.verify_label);
                integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
                mBarcodeView.setStatusText(getString(R.string.barcode_info));
            } else {
                // 2段QR->ゼッケン読み取り
                info.setText(R.string.dc_qr_read_info);
                integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
                mBarcodeView.setStatusText(getString(R.string.qr_info));
            }
        } else {
            switch (checkMode) {
                // Any check type other than SCAN_BARCODE falls through to QR handling.
                default:
                case SCAN_QR:
                    info.setText(R.string.qr_read_info);
                    integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
                    mBarcodeView.setStatusText(getString(R.string.qr_info));
                    break;
                case SCAN_BARCODE:
                    info.setText(R.string.bar_read_info);
                    integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
                    mBarcodeView.setStatusText(getString(R.string.barcode_info));
                    break;
            }
        }
        mBarcodeView.initializeFromIntent(integrator.createScanIntent());

        FrameActivity frame = (FrameActivity) getActivity();
        frame.setNextButton(false, FrameActivity.NextScreen.ToTop, 0, 0);
        tv.setVisibility(View.VISIBLE);
        info.setVisibility(View.VISIBLE);

        // Runs on every refresh. If a decode is already armed, this only resumes the camera.
        startScan();
    }

    /**
     * Always resumes the camera but arms a decode only if none is pending. The callback clears the
     * flag and pauses the camera before sending, so the camera stays paused during the request. A
     * new decode is armed only by onFinished after a failure, or by another refreshTitle.
     */
    private void startScan() {
        // デコード開始
        mBarcodeView.resume();
        // スキャン済みでなければ
        if (!onScanning) {
            onScanning = true;
            mBarcodeView.decodeSingle(new BarcodeCallback() {
                @Override
                public void barcodeResult(BarcodeResult barcodeResult) {
                    onScanning = false;
                    mBarcodeView.pause();
                    // サーバに送信
                    progressDialog = askCodeToServer(_context, _api, ViewQrFragment.this, barcodeResult.getText(), false);
                }

                @Override
                public void possibleResultPoints(List<ResultPoint> list) {

                }
            });
        }
    }

    /**
     * Works the same as PauseAndWaitScan: both call pauseAndWait, and only while a decode is
     * pending.
     */
    public void PauseScan() {
        Log.d(TAG, "PauseScan onScanning:" + onScanning);
        if (onScanning) {
            mBarcodeView.pauseAndWait();
        }
    }

    public void ResumeScan() {
        Log.d(TAG, "ResumeScan onScanning:" + onScanning);
        if (onScanning) {
            mBarcodeView.resume();
        }
    }

    public void PauseAndWaitScan() {
        Log.d(TAG, "PauseAndWaitScan onScanning:" + onScanning);
        if (onScanning) {
            mBarcodeView.pauseAndWait();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ResumeScan();
    }

    @Override
    public void onPause() {
        super.onPause();
        PauseScan();
    }

    @Override
    public void setUserVisibleHint (boolean isVisibleToUser) {
        Log.d(TAG, "setUserVisibleHint isVisibleToUser:" + isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            ResumeScan();
        } else {
            PauseAndWaitScan();
        }
    }

    @Override
    public void onFinished(ApiControl.CommandIds id, boolean sts, String submes) {
        progressDialog.dismiss();
        if (sts) {
            checkServerResultAndGo(_context, _api, mListener, id);
        } else {
            startScan();
        }
    }

    // 読み取ったコードをサーバに送る
    public static ProgressDialog askCodeToServer(Context context, ApiSession apiSession, ApiCallback callback,
                                                 String code, boolean isDirectInput) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(context.getString(R.string.progress_msg));
        progressDialog.setCancelable(false);
        progressDialog.show();
        ApiControl api = Api.GetInstance();
        // In double-check mode the first stage stores the code in recentQr and sends it as the QR.
        // The second stage sends the stored QR together with the new barcode. For example, stage
        // one reads "A", giving QRCode("A", null), and stage two reads "B", giving QRCode("A",
        // "B"). This method never changes doubleCheckInQr.
        if (apiSession.login.raceSteps[0].use_double_check) {
            if (apiSession.doubleCheckInQr) {
                // 二段QRコードチェックの段2のQR読み取り
                String qr = null;
                if (apiSession.recentQr != null) {
                    qr = apiSession.recentQr;
                }
                api.QRCode(qr, code, callback, isDirectInput);
            } else {
                // 二段QRコードチェックの段1のQR読み取り
                // 選手証IDを取得するために読み取った1回目のQRコードを
                // 一時保存
                apiSession.recentQr = code;
                api.QRCode(code, null, callback, isDirectInput);
            }
        } else {
            // 通常機能
            if (apiSession.login.raceSteps[0].check_type == ApiControl.ScanType.SCAN_BARCODE) {
                // バーコードをゼッケン番号とみなす
                api.QRCode(null, code, callback, isDirectInput);
            } else {
                // QRコードのみを選手証情報として読み取るモードだが
                // Android側でQRとバーコードを明示的にわけていないため
                // モードが優先しそれ以外を自動判別する。
                api.QRCode(code, null, callback, isDirectInput);
            }
        }

        return progressDialog;
    }

    // 成功時合格の場合は履歴を記録する
    // bip音をならす
    // 結果画面へ遷移
    public static void checkServerResultAndGo(Context context, ApiSession apiSession,
                                              FrameOnFragmentInteractionListener toActivity, ApiControl.CommandIds id) {
        // An unauthorized reply sends the user to re-login and skips both the beep and the history
        // record.
        if (id == ApiControl.CommandIds.COMMAND_IDS_UNAUTH) {
            toActivity.onFragmentInteraction(FrameActivity.INSTRUCTION_RELOGIN_TOP);
        } else {
            // Accepted and temporarily accepted count as success. A duplicate counts only when
            // USE_DUP_HISTORY is on; otherwise it takes the failure beep.
            if (apiSession.athlete.status == ApiControl.RESULT_STATUS_ACCEPT
                    || apiSession.athlete.status == ApiControl.RESULT_STATUS_TEMP_ACCEPT
                    || (BuildConfig.USE_DUP_HISTORY && apiSession.athlete.status == ApiControl.RESULT_STATUS_DUPLICATE)) {
                // 以下、成功判定
                {
                    // 成功だったのでHISTORYに情報を記録する
                    ApiSession.AcceptHistory.AcceptObject hist = apiSession.history.newAccept();
                    // The athlete name and number card come from the history columns whose
                    // listField matches. If a field appears twice, the later column wins.
                    hist.athleteId = apiSession.athlete.athleteId;
                    for (ApiSession.HistoryColumn c : apiSession.athlete.histories) {
                        if (ApiControl.ENTRY_COLUMN_NAME.equals(c.listField)) {
                            hist.athleteName = c.content;
                        } else if (ApiControl.ENTRY_COLUMN_NUMCARD.equals(c.listField)) {
                            hist.numberCard = c.content;
                        }
                    }
                    // AddAccept is called only when the athlete step matching the selected step id
                    // has status true. A successful result without such a step adds no entry.
                    boolean stepAccepted = false;
                    for (ApiSession.AthleteStep as : apiSession.athlete.steps) {
                        if (as.id == apiSession.sel.selectStepId) {
                            hist.stepId = as.id;
                            hist.stepName = as.name;
                            hist.accepted = as.receptionTime;
                            stepAccepted = as.status;
                            break;
                        }
                    }
                    if (stepAccepted) {
                        apiSession.history.AddAccept(hist);
                    }
                }

                // 再入場の場合は完了音にしない
                if (apiSession.athlete.status == ApiControl.RESULT_STATUS_DUPLICATE) {
                    // 再入場は量感済みのbib音
                    ApiControl.playBeep(false);
                } else {
                    // 以外は完了bip音
                    ApiControl.playBeep(true);
                }
            } else {
                // 失敗時は完了音をならさない
                ApiControl.playBeep(false);
            }
            // 結果画面へ遷移
            toActivity.onFragmentInteraction(FrameActivity.INSTRUCTION_SHOW_RESULT);
        }
    }
}
