/*
 * Sends login, logout, check, scan, status, oath, cancel and reset requests to a server and turns
 * the JSON replies into the shared Api._session state. Each public request method stores the
 * callback and command in fields, builds a parameter map (mostly the session's login id and
 * authorized key), and starts an HttpAsyncTask on Api._baseUrl plus the command's endpoint. The
 * task reports back through onTaskFinished or onTaskCancelled. onTaskFinished chooses a parser by
 * the stored command, fills Api._session.login or Api._session.athlete, and calls the callback
 * once, either at once or when the user dismisses an error dialog. Since _command and _callback
 * are single fields, a reply is always handled as the most recently issued command.
 */
package jp.co.ixteza.runpassportscan.Api;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import jp.co.ixteza.runpassportscan.Model.ApiSession;
import jp.co.ixteza.runpassportscan.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiControl implements HttpAsyncTaskCallback {
    // access key
    public  static final String READ_STATE_KEY      = "read_state_key";

    // number_card
    private static final String JSON_NUMBER_CARD     = "number_card";

    // RequestParameter
    private static final String API_PARAM_LOGIN_ID   = "id";
    private static final String API_PARAM_LOGIN_PWD  = "password";
    private static final String API_PARAM_AUTH_KEY   = "authorized_key";
    private static final String API_PARAM_ATHLETE_ID = "athlete_id";
    private static final String API_PARAM_RACE_STEP_ID = "race_step_id";
    private static final String API_PARAM_QR_CODE    = "qr_code";
    private static final String API_PARAM_BAR_CODE   = "bar_code";
    private static final String API_PARAM_MANUAL_FLG = "manual_flg";

    // Resultパース用
    private static final String JSON_RESULT         = "result";
    private static final String JSON_RETURN_CODE    = "return_code";
    private static final String JSON_RETURN_CODE_OK = "OK";

    private static final String JSON_LOGIN_AUTH_KEY = "authorized_key";
    private static final String JSON_LOGIN_USER_NAME = "user_name";
    private static final String JSON_LOGIN_RACE_NAME = "race_name";
    private static final String JSON_LOGIN_RACE_STEPS = "race_steps";
    private static final String JSON_LOGIN_CHECK_TYPE = "check_type";
    private static final String JSON_LOGIN_USE_DOUBLE_CHECK = "use_double_check";

    private static final String JSON_LOGIN_STEP_NAME = "name";
    private static final String JSON_LOGIN_STEP_ID = "id";
    private static final String JSON_LOGIN_STEP_ORDER = "disp_order";
    private static final String JSON_LOGIN_QR_CODE = "QR";
    private static final String JSON_LOGIN_BAR_CODE = "BAR";

    private static final String JSON_QR_STATUS = "status";
    private static final String JSON_ATHLETE_ID = "athlete_id";
    private static final String JSON_ATHLETE_TITLE = "title";
    private static final String JSON_ATHLETE_CONTENT = "content";
    private static final String JSON_ATHLETE_ORDER = "order";
    private static final String JSON_ATHLETE_LIST_FIELD = "list_field";
    private static final String JSON_ATHLETE_BLOCK = "block";

    private static final String JSON_ATHLETE_COLUMNS = "entry_columns";
    private static final String JSON_ATHLETE_ENTRY_STEPS = "entry_steps";
    private static final String JSON_ATHLETE_STEP_NAME = "name";
    private static final String JSON_ATHLETE_STEP_ID = "id";
    private static final String JSON_ATHLETE_STEP_ORDER = "disp_order";
    private static final String JSON_ATHLETE_STEP_STATUS = "status";
    private static final String JSON_ATHLETE_STEP_TIME = "reception_time";

    // api preference
    public static final String  PREF_LOGIN_STATE    = "runnet_state";

    // shared_key
    public static final  String ID_KEY           = "id";
    public static final  String AUTH_KEY         = "authorized_key";

    public static final String  ENTRY_COLUMN_NAME = "name";
    public static final String  ENTRY_COLUMN_KANA = "kana";
    public static final String  ENTRY_COLUMN_ORDER= "order";
    public static final String  ENTRY_COLUMN_NUMCARD  = "number_card";
    public static final String  ENTRY_COLUMN_B1TITLE  = "b1title";
    public static final String  ENTRY_COLUMN_BLOCK = "block";

    /**
     * Ids reported to ApiCallback.onFinished; COMMAND_IDS_UNAUTH and COMMAND_IDS_DUPLICATE have no
     * endpoint in Commands and are only produced by onTaskFinished from special reply strings.
     */
    public enum CommandIds {
        COMMAND_IDS_LOGIN,
        COMMAND_IDS_LOGOUT,
        COMMAND_IDS_QRCODE,
        COMMAND_IDS_STATUS,
        COMMAND_IDS_CANCEL,
        COMMAND_IDS_OATH,
        COMMAND_IDS_UNAUTH,
        COMMAND_IDS_DUPLICATE,
        COMMAND_IDS_CHECK,
        COMMAND_RESET_FOR_TEST,
    };

    /**
     * Pairs each request with the path appended to Api._baseUrl; paths carry no leading slash, so
     * the base URL must end with the separator.
     */
    private enum Commands {
        API_LOGIN(CommandIds.COMMAND_IDS_LOGIN, "v2.0/login"),
        API_LOGOUT(CommandIds.COMMAND_IDS_LOGOUT, "v2.0/logout"),
        API_QRCODE(CommandIds.COMMAND_IDS_QRCODE, "v3.0/qrcode"),
        API_STATUS(CommandIds.COMMAND_IDS_STATUS, "v2.0/status"),
        API_CANCEL(CommandIds.COMMAND_IDS_CANCEL, "v2.0/cancel"),
        API_OATH(CommandIds.COMMAND_IDS_OATH,     "v2.0/oath.php"),
        API_CHECK(CommandIds.COMMAND_IDS_CHECK,   "v2.0/check"),
        API_RESET_FOR_TEST(CommandIds.COMMAND_RESET_FOR_TEST,   "v1.0/reset"),
        ;

        private final CommandIds id;
        private final String ep;
        Commands(CommandIds id, String endPoint) {
            this.id = id;
            this.ep = endPoint;
        }

        public String getEndPoint() { return ep; }
    };

    /**
     * Chosen per race step from the login reply's check_type: "BAR" gives SCAN_BARCODE, anything
     * else SCAN_QR.
     */
    public enum ScanType {
        SCAN_QR,
        SCAN_BARCODE,
    };

    /**
     * Values of the scan reply's "status" field as stored in athlete.status; this class only tests
     * RESULT_STATUS_INVALID, and sets RESULT_STATUS_ACCEPT for oath replies.
     */
    public static final int RESULT_STATUS_ACCEPT        =  0;
    public static final int RESULT_STATUS_DUPLICATE     =  1;
    public static final int RESULT_STATUS_AGREEMENT     =  2;
    public static final int RESULT_STATUS_TEMP_ACCEPT   =  3;
    public static final int RESULT_STATUS_DC_REJECT     =  4;
    public static final int RESULT_STATUS_INVALID       = -1;
    public static final int RESULT_STATUS_DIRECT_INPUT_INVALID       = -2;

    /**
     * Request in progress and its listener; overwritten by each request method and read when the
     * reply or a dialog dismissal arrives.
     */
    private Commands      _command;
    private ApiCallback   _callback = null;
    /**
     * Set by QRCode to match the manual_flg it sends.
     */
    private boolean _directInput = false;

    /**
     * Builds the URL from the current _command, so _command must be assigned before this is
     * called; the reply comes back asynchronously to this object's HttpAsyncTaskCallback methods.
     */
    private void sendHttpMessage(HashMap<String,String> param) {
        String url = Api._baseUrl + _command.getEndPoint();
        HttpAsyncTask asyncTask = new HttpAsyncTask(Api._context, url, param, this);
        asyncTask.execute();
    }

    public void Login(String loginId, String loginPwd, final ApiCallback callback) {
        _callback = callback;
        _command  = Commands.API_LOGIN;
        // The login id is stored before the reply so later requests send it; the authorized key is
        // only stored by makeLoginSession after an OK reply.
        Api._session.login.login_id = loginId;

        HashMap<String, String> param = new HashMap<String, String>() ;
        param.put(API_PARAM_LOGIN_ID, loginId);
        param.put(API_PARAM_LOGIN_PWD, loginPwd);
        sendHttpMessage(param);
    }

    /**
     * The parameter map is filled with the current id and key before they are cleared, so the
     * request still carries them while the session is emptied at once rather than on reply.
     */
    public void Logout(final ApiCallback callback) {
        _callback = callback;
        _command  = Commands.API_LOGOUT;

        HashMap<String, String> param = new HashMap<String, String>() ;
        param.put(API_PARAM_LOGIN_ID,  Api._session.login.login_id);
        param.put(API_PARAM_AUTH_KEY,  Api._session.login.authorizedKey);
        sendHttpMessage(param);
        Api._session.login.login_id     = "";
        Api._session.login.authorizedKey    = "";
    }

    /**
     * Validates the stored key; a non-OK return code is passed to the callback as its message
     * instead of being shown in a dialog.
     */
    public void Check(final ApiCallback callback) {
        _callback = callback;
        _command  = Commands.API_CHECK;

        HashMap<String, String> param = new HashMap<String, String>() ;
        param.put(API_PARAM_LOGIN_ID,  Api._session.login.login_id);
        param.put(API_PARAM_AUTH_KEY,  Api._session.login.authorizedKey);
        sendHttpMessage(param);
    }

    /**
     * Sends no parameters at all, not even the login id or key.
     */
    public void ResetForTest(final ApiCallback callback) {
        _callback = callback;
        _command  = Commands.API_RESET_FOR_TEST;

        HashMap<String, String> param = new HashMap<String, String>() ;
        sendHttpMessage(param);
    }

    /**
     * Step id comes from sel.selectStepId, which makeLoginSession sets to the single race step's
     * id; a null or empty code is left out, so both codes may be absent from the request.
     */
    public void QRCode(String qr, String bar, final ApiCallback callback, boolean isDirectInput) {
        _callback = callback;
        _command  = Commands.API_QRCODE;
        _directInput = isDirectInput;

        HashMap<String, String> param = new HashMap<String, String>() ;
        param.put(API_PARAM_LOGIN_ID,  Api._session.login.login_id);
        param.put(API_PARAM_AUTH_KEY,  Api._session.login.authorizedKey);
        param.put(API_PARAM_RACE_STEP_ID, Integer.toString(Api._session.sel.selectStepId));

        if(qr != null && !"".equals(qr)){
            param.put(API_PARAM_QR_CODE, qr);
        }

        if(bar != null && !"".equals(bar)){
            param.put(API_PARAM_BAR_CODE, bar);
        }

        if(isDirectInput){
            param.put(API_PARAM_MANUAL_FLG, "1"); // 手入力の場合は、"1"を設定
        }else{
            param.put(API_PARAM_MANUAL_FLG, "0"); // バーコードから読み取りの場合は、"0"を設定
        }

        sendHttpMessage(param);
    }

    /**
     * Fetches an athlete's record; the reply is parsed by makeAthleteInfo into
     * Api._session.athlete.
     */
    public void Status(String athleteId, final ApiCallback callback) {
        _callback = callback;
        _command  = Commands.API_STATUS;

        HashMap<String, String> param = new HashMap<String, String>() ;
        param.put(API_PARAM_LOGIN_ID,  Api._session.login.login_id);
        param.put(API_PARAM_AUTH_KEY,  Api._session.login.authorizedKey);
        param.put(API_PARAM_ATHLETE_ID, athleteId);
        sendHttpMessage(param);
    }

    /**
     * Uses the same athlete parsing as Status, then records the athlete as accepted.
     */
    public void Oath(String athleteId, final ApiCallback callback) {
        _callback = callback;
        _command  = Commands.API_OATH;

        HashMap<String, String> param = new HashMap<String, String>() ;
        param.put(API_PARAM_LOGIN_ID,  Api._session.login.login_id);
        param.put(API_PARAM_AUTH_KEY,  Api._session.login.authorizedKey);
        param.put(API_PARAM_ATHLETE_ID, athleteId);
        sendHttpMessage(param);
    }

    /**
     * stepId is sent as given, unlike QRCode, which takes the step from the session selection.
     */
    public void Cancel(String athleteId, String stepId, final ApiCallback callback) {
        _callback = callback;
        _command  = Commands.API_CANCEL;

        HashMap<String, String> param = new HashMap<String, String>() ;
        param.put(API_PARAM_LOGIN_ID,  Api._session.login.login_id);
        param.put(API_PARAM_AUTH_KEY,  Api._session.login.authorizedKey);
        param.put(API_PARAM_ATHLETE_ID, athleteId);
        param.put(API_PARAM_RACE_STEP_ID, stepId);
        sendHttpMessage(param);
    }

    /**
     * Shows msg in an error dialog on the session activity and reports failure for the current
     * command only when the user presses OK or cancels, so callers receive no onFinished until the
     * dialog is dismissed.
     */
    private void SetMessage(String msg){

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(Api._session.activity, R.style.AlertDialogStyle);

        alertDialog.setTitle(R.string.error_dlg_title);
        alertDialog.setMessage(msg);

        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog) {
                _callback.onFinished(_command.id, false, null);
            }
        });
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                _callback.onFinished(_command.id, false, null);
            }
        });

        AlertDialog dlg = alertDialog.show();

        // タイトルを隠し、メッセージの文字サイズを指定
        TextView ttl = dlg.findViewById(R.id.alertTitle);
        // Height 0 collapses the dialog's title row while keeping the view.
        ttl.setHeight(0);

        TextView txt = dlg.findViewById(android.R.id.message);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);

        // 音を鳴らす
        playBeep(false);

        // スタックトレースを出力する
        // Only logs the call stack showing which path raised the error; nothing is thrown.
        new Exception().printStackTrace();
    }

    /**
     * Static so other classes can sound success or failure; needs Api._session.activity to be set.
     */
    public static void playBeep(boolean isOK){
        MediaPlayer mp;
        // Plays the "ok" sound on success and the "fail" sound otherwise. A new player is created
        // on each call and released when it has played.
        mp = MediaPlayer.create(Api._session.activity, isOK ? R.raw.ok : R.raw.fail);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        });
        mp.start();
    }

    /**
     * Checks special reply strings first, then parses JSON; every path ends in either one callback
     * or one error dialog.
     */
    @Override
    public void onTaskFinished(String result) {

        if (result == null) {
            // 接続に失敗したのでエラー表示
            SetMessage(Api._context.getResources().getString(R.string.error_canceled_api));
            return;
        } else {
            // An authentication failure is reported with success true and no message, skipping
            // JSON parsing, so callers must branch on the id rather than the flag.
            if (result == "relogin_top") {
                // 認証エラー
                _callback.onFinished(CommandIds.COMMAND_IDS_UNAUTH, true, null);
                return;
            }

            if (result == "duplicate") {
                // 重複エラー
                _callback.onFinished(CommandIds.COMMAND_IDS_DUPLICATE, true, null);
                return;
            }

            // Reported as a plain failure of the current command without a dialog or beep.
            if(result == "param_error"){
                //バーコードのパラメータとしてNG
                _callback.onFinished(_command.id, false, null);
                return;
            }

            // 正常にアクセス完了したのでJSONをパースして結果をみる
            // ネストが深いので適宜JSONObjectにとる
            try {
                JSONObject json = new JSONObject(result);
                // getJSONObject and getString throw JSONException when "result" or "return_code"
                // is missing, which leads to the generic error dialog in the catch block.
                String returnCode = json.getJSONObject(JSON_RESULT).getString(JSON_RETURN_CODE);

                if ("".equals(returnCode) || returnCode == null) {
                    SetMessage(Api._context.getResources().getString(R.string.error_canceled_api));
                    return;
                }

                // Any code other than "OK" is shown verbatim as the dialog message, e.g. a reply
                // code "NG" shows the text NG.
                if (!JSON_RETURN_CODE_OK.equals(returnCode)) {
                    // NG ret を表示
                    if(_command.id == CommandIds.COMMAND_IDS_CHECK){
                        // 認証チェックなので戻す
                        _callback.onFinished(_command.id, false, returnCode);
                        return;
                    }
                    SetMessage(returnCode);
                    return;
                } else {
                    // OK なのでペイロードを展開
                    boolean decode = false;
                    // Parsers return false on a missing or mistyped field; COMMAND_IDS_CHECK and
                    // COMMAND_RESET_FOR_TEST need nothing from the payload.
                    switch (_command.id) {
                        case COMMAND_IDS_LOGIN: {
                            decode = makeLoginSession(json);
                            break;
                        }
                        case COMMAND_IDS_LOGOUT: {
                            Api._session.login.authorizedKey = "";
                            Api._session.login.userName = "";
                            decode = true;
                            break;
                        }
                        case COMMAND_IDS_QRCODE: {
                            decode = makeQRCodeSession(json);
                            if(decode){
                                int statusType = Api._session.athlete.status;
                                // A parsed reply can still mark the code as unknown (RESULT_STATUS_INVALID).
                                // That counts as a failure, and the callback is not called with
                                // success.
                                if(statusType == RESULT_STATUS_INVALID){
                                    // 取り合えずエラーメッセージ
                                    SetMessage(Api._context.getResources().getString(R.string.error_invalid_qr));
                                    return;
                                }
                            }else{
                                // Scan parse failures use the invalid-code message instead of the
                                // generic error used for other commands below.
                                SetMessage(Api._context.getResources().getString(R.string.error_invalid_qr));
                                // エラー
                                return;
                            }
                            break;
                        }
                        case COMMAND_IDS_OATH: {
                            decode = makeOathInfo(json);
                            break;
                        }
                        case COMMAND_IDS_STATUS: {
                            decode = makeAthleteInfo(json);
                            break;
                        }
                        case COMMAND_IDS_CANCEL: {
                            decode = makeAthleteInfo(json);
                            break;
                        }
                        case COMMAND_IDS_CHECK:  {
                            decode = true;
                            break;
                        }
                        case COMMAND_RESET_FOR_TEST:
                            decode = true;
                            break;
                    }
                    if (!decode) {
                        // パースエラー
                        SetMessage(Api._context.getResources().getString(R.string.error_canceled_api));
                        return;
                    } else {
                        // Success carries no message; the parsed data is read from Api._session by
                        // the caller.
                        _callback.onFinished(_command.id, true, null);
                        return;
                    }
                }
            } catch (JSONException e) {
                SetMessage(Api._context.getResources().getString(R.string.error_canceled_api));
                return;
            }
        }
    }

    @Override
    public void onTaskCancelled() {
        // A cancelled task is treated like a failed connection: error dialog, beep, then a failure
        // callback.
        SetMessage(Api._context.getResources().getString(R.string.error_canceled_api));
    }

    /**
     * race_steps is read as one object, not an array, and stored as a one-element raceSteps array.
     * raceName and the step are written before the key, so a missing step field returns false
     * after raceName has already changed but with the old key intact.
     */
    private boolean makeLoginSession(final JSONObject json) {
        try {
            Api._session.login.raceName = json.getJSONObject(JSON_RESULT).getString(JSON_LOGIN_RACE_NAME);

            JSONObject data = json.getJSONObject(JSON_RESULT).getJSONObject(JSON_LOGIN_RACE_STEPS);
            Api._session.login.raceSteps = new ApiSession.LoginObject.RaceStep[1];
            Api._session.login.raceSteps[0] = Api._session.login.newStep();
            Api._session.login.raceSteps[0].name = data.getString(JSON_LOGIN_STEP_NAME);
            Api._session.login.raceSteps[0].id = data.getInt(JSON_LOGIN_STEP_ID);
            Api._session.login.raceSteps[0].dispOrder = data.getInt(JSON_LOGIN_STEP_ORDER);
            ScanType scan_type = ScanType.SCAN_QR;
            String check_type = data.getString(JSON_LOGIN_CHECK_TYPE);
            // The match is case-sensitive: "BAR" selects barcode, while "bar", "QR" or any other
            // value falls to QR.
            switch (check_type)
            {
                case JSON_LOGIN_BAR_CODE:
                    scan_type = ScanType.SCAN_BARCODE;
                    break;
                case JSON_LOGIN_QR_CODE:
                default:
                    scan_type = ScanType.SCAN_QR;
                    break;
            }
            Api._session.login.raceSteps[0].check_type = scan_type;
            // org.json getBoolean also accepts the strings "true" and "false".
            Api._session.login.raceSteps[0].use_double_check = data.getBoolean(JSON_LOGIN_USE_DOUBLE_CHECK);

            Api._session.login.authorizedKey = json.getJSONObject(JSON_RESULT).getString(JSON_LOGIN_AUTH_KEY);
            Api._session.login.userName = json.getJSONObject(JSON_RESULT).getString(JSON_LOGIN_USER_NAME);

            // 部門選択のデフォルト設定
            Api._session.sel.selectStepId = -1;
            // TODO レギュラー用の部門IDを保存必要か？
            Api._session.sel.selectStepId = Api._session.login.raceSteps[0].id;
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Athlete data is cleared first and then filled field by field, so a JSONException midway
     * leaves a partly filled athlete. Required fields are athlete_id, and title, content and order
     * for each ordered column; number_card, entry_columns and entry_steps may be absent.
     */
    private void makeCommonAthleteInfo(JSONObject json) throws JSONException {
        Api._session.athlete.Clear();

        Api._session.athlete.athleteId = json.getJSONObject(JSON_RESULT).getString(JSON_ATHLETE_ID);

        if(json.getJSONObject(JSON_RESULT).has(JSON_NUMBER_CARD)) {
            Api._session.athlete.numberCard = json.getJSONObject(JSON_RESULT).getString(JSON_NUMBER_CARD);
        }

        List<JSONObject> orderedColumns = new ArrayList<JSONObject>();

        if (!json.getJSONObject(JSON_RESULT).isNull(JSON_ATHLETE_COLUMNS)) {
            JSONArray old = json.getJSONObject(JSON_RESULT).getJSONArray(JSON_ATHLETE_COLUMNS);

            for (int i = 0; i < old.length(); i++) {
                JSONObject data = old.getJSONObject(i);

                // A column with a non-null list_field becomes a history entry and also needs
                // content; the same column may also be displayed below when it has an order.
                if (!data.isNull(JSON_ATHLETE_LIST_FIELD)) {
                    ApiSession.HistoryColumn history = Api._session.athlete.newHistory();
                    history.listField = data.getString(JSON_ATHLETE_LIST_FIELD);
                    history.content = data.getString(JSON_ATHLETE_CONTENT);
                    Api._session.athlete.histories.add(history);
                }

                if (!data.isNull(JSON_ATHLETE_ORDER)) {
                    orderedColumns.add(data);
                }
            }

            // Sorts ascending by order, e.g. orders 3, 1, 2 become 1, 2, 3; Collections.sort is
            // stable, so equal orders keep reply order. Only columns with an order reach here, so
            // the 0 fallback does not change the result.
            Collections.sort(orderedColumns, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject jsonObject, JSONObject t1) {
                    try {
                        return jsonObject.getInt(JSON_ATHLETE_ORDER) - t1.getInt(JSON_ATHLETE_ORDER);
                    } catch (JSONException e) {
                        return 0;
                    }
                }
            });
        }

        for (JSONObject data : orderedColumns) {
            ApiSession.AthleteColumn column = Api._session.athlete.newColumn();
            column.title = data.getString(JSON_ATHLETE_TITLE);
            column.content = data.getString(JSON_ATHLETE_CONTENT);
            column.order = data.getInt(JSON_ATHLETE_ORDER);
            // list_field and block are optional on displayed columns and keep the newColumn
            // defaults when absent.
            if(data.has(JSON_ATHLETE_LIST_FIELD)) {
                column.listField = data.getString(JSON_ATHLETE_LIST_FIELD);
            }
            if(data.has(JSON_ATHLETE_BLOCK)) {
                column.block = data.getInt(JSON_ATHLETE_BLOCK);
            }

            Api._session.athlete.columns.add(column);
        }

        // When entry_steps is absent or null, steps is not assigned here and keeps whatever Clear
        // left.
        if (!json.getJSONObject(JSON_RESULT).isNull(JSON_ATHLETE_ENTRY_STEPS)) {
            JSONArray old = json.getJSONObject(JSON_RESULT).getJSONArray(JSON_ATHLETE_ENTRY_STEPS);
            // The array is sized from the unsorted input and filled by index from the sorted copy,
            // which has the same length.
            Api._session.athlete.steps = new ApiSession.AthleteStep[old.length()];

            // Steps are ordered by disp_order ascending, e.g. 2, 1 becomes 1, 2, independent of
            // reply order.
            JSONArray sorted = jsonSort(old, new Comparator<Object>() {
                @Override
                public int compare(Object o, Object t1) {
                    try {
                        JSONObject ja = (JSONObject) o;
                        JSONObject jb = (JSONObject) t1;
                        return ja.getInt(JSON_ATHLETE_STEP_ORDER) - jb.getInt(JSON_ATHLETE_STEP_ORDER);
                    } catch (JSONException e) {
                        return 0;
                    }
                }
            });
            for (int i = 0; i < sorted.length(); i++) {
                JSONObject data = sorted.getJSONObject(i);

                Api._session.athlete.steps[i] = Api._session.athlete.newStep();
                Api._session.athlete.steps[i].name = data.getString(JSON_ATHLETE_STEP_NAME);
                Api._session.athlete.steps[i].id = data.getInt(JSON_ATHLETE_STEP_ID);
                Api._session.athlete.steps[i].dispOrder = data.getInt(JSON_ATHLETE_STEP_ORDER);
                Api._session.athlete.steps[i].status = data.getBoolean(JSON_ATHLETE_STEP_STATUS);

                if (data.isNull(JSON_ATHLETE_STEP_TIME)) {
                    Api._session.athlete.steps[i].receptionTime = null;
                } else {
                    String dateString = data.getString(JSON_ATHLETE_STEP_TIME);
                    // Parsed in the device's default time zone; DateFormat.parse reads from the
                    // start of the text, so trailing text such as seconds is ignored, while an
                    // unparsable value becomes null.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    try {
                        Api._session.athlete.steps[i].receptionTime = sdf.parse(dateString);
                    } catch (ParseException e) {
                        Api._session.athlete.steps[i].receptionTime = null;
                    }
                }
            }
        }
    }

    /**
     * "status" is read after the shared athlete fields and must be an int; a missing status
     * returns false with the athlete data already filled.
     */
    private boolean makeQRCodeSession(final JSONObject json)
    {
        try {
            makeCommonAthleteInfo(json);
            Api._session.athlete.status = json.getJSONObject(JSON_RESULT).getInt(JSON_QR_STATUS);
        } catch (JSONException e) {
            return false;
        }
        return true;
    }

    private boolean makeOathInfo(final JSONObject json)
    {
        try {
            makeCommonAthleteInfo(json);
            // An oath reply has no status of its own, so it is recorded as accepted.
            Api._session.athlete.status = RESULT_STATUS_ACCEPT;
        } catch (JSONException e) {
            return false;
        }
        return true;
    }

    /**
     * Used for both status and cancel replies; athlete.status is left as Clear set it.
     */
    private boolean makeAthleteInfo(final JSONObject json) {
        try {
            makeCommonAthleteInfo(json);
        } catch (JSONException e) {
            return false;
        }
        return true;
    }

    /**
     * Returns a new sorted JSONArray and leaves the input untouched; opt copies each element,
     * including JSONObject.NULL entries, which the step comparator's cast would reject.
     */
    private static JSONArray jsonSort(JSONArray array, Comparator comparator) {
        List list = new ArrayList(array.length());
        for (int i = 0, l = array.length(); i < l; i++) {
            list.add(array.opt(i));
        }
        Collections.sort(list, comparator);
        JSONArray result = new JSONArray();
        for (Object obj : list) {
            result.put(obj);
        }
        return result;
    }
}
