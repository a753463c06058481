/*
 * Shows the outcome of scanning one athlete at the selected race step and lets staff accept,
 * cancel or double-check that entry. refreshTitle reads the shared ApiSession: the athlete's
 * status, the selected step and the login's race steps. From these it picks the title, messages,
 * the double-check panel and the host activity's next button, then rebuilds the column and step
 * rows. The agree button and the step cancel buttons start Oath and Cancel requests, each behind a
 * blocking spinner. Their results return to onFinished, which may record history and asks the
 * listener to redraw. onCreate must run before the listeners fire, and onCreateView must run
 * before refreshTitle, because they use _api and _root.
 */
package jp.co.ixteza.runpassportscan.Fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import jp.co.ixteza.runpassportscan.Api.Api;
import jp.co.ixteza.runpassportscan.Api.ApiCallback;
import jp.co.ixteza.runpassportscan.Api.ApiControl;
import jp.co.ixteza.runpassportscan.FrameActivity;
import jp.co.ixteza.runpassportscan.FrameOnFragmentInteractionListener;
import jp.co.ixteza.runpassportscan.Model.ApiSession;
import jp.co.ixteza.runpassportscan.R;

/**
 * Serves as the click listener for the agree button and the step-row cancel buttons, and as the
 * callback for its own API requests.
 */
public class ViewResultFragment extends Fragment implements View.OnClickListener, ApiCallback {
    /**
     * Points to the session object taken from Api._session, so any flag changed here is also seen
     * by other screens that use the same object.
     */
    private ApiSession _api = null;
    private View _root = null;
    private FrameOnFragmentInteractionListener mListener;
    private Context _context;
    /**
     * Used only as the parent for inflating rows with attachToRoot false, so the rows get layout
     * params but are added by hand.
     */
    private ViewGroup _container;
    /**
     * A new dialog is made for each request, and onFinished dismisses the most recent one.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the step id text of the cancel in progress. The next refreshTitle uses it to drop that
     * step from history and then resets it to null in its finally block.
     */
    private String cancelingStep = null;

    public ViewResultFragment() {
        // Required empty public constructor
    }

    public static ViewResultFragment newInstance() {
        ViewResultFragment fragment = new ViewResultFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the shared session when the fragment is created. The button listeners and
        // refreshTitle dereference it without a null check.
        _api = Api._session;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle b) {
        // Kept for later inflation in refreshTitle, which runs after this method.
        _container = parent;
        _root = inflater.inflate(R.layout.fragment_view_result, parent, false);
        // The cast needs the host to be a FrameActivity, and the listeners below use that activity
        // to navigate.
        final FrameActivity activity = (FrameActivity) getActivity();
        Button ok = _root.findViewById(R.id.dcOk);
        Button cancel = _root.findViewById(R.id.dcCancel);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirms the double-check panel: when the session's doubleCheckInQr flag is set,
                // it moves to the barcode double-check screen, otherwise to the double-check top.
                if (_api.doubleCheckInQr == true) {
                    activity.onFragmentInteraction(FrameActivity.INSTRUCTION_MOVE_TO_DOUBLECHECK_BAR);
                } else {
                    activity.onFragmentInteraction(FrameActivity.INSTRUCTION_MOVE_TO_DOUBLECHECK_TOP);
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears all three double-check fields before leaving, so the next accepted scan
                // is not judged against a stale recentAthleteId.
                _api.doubleCheckInQr = false;
                _api.recentQr = null;
                _api.recentAthleteId = null;
                activity.onFragmentInteraction(FrameActivity.INSTRUCTION_MOVE_TO_DOUBLECHECK_TOP);
            }
        });

        return _root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _context = context;

        // The host must implement the listener, otherwise attaching fails at once with a
        // RuntimeException.
        if (context instanceof FrameOnFragmentInteractionListener) {
            mListener = (FrameOnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    // 受付許可ボタンの処理
    @Override
    public void onClick(View v) {
        // Only the agree button is matched by id. Every other view, such as the cancel buttons on
        // step rows, is checked by tag in onClickOther.
        if (v.getId() != R.id.athleteAgreeButton) {
            this.onClickOther(v);
        } else { // 承認済の場合は受付確認

            onClickAgree();
        }
    }

    private void onClickAgree() {
        // The spinner cannot be dismissed by the user, so input stays blocked until onFinished
        // dismisses it.
        progressDialog = new ProgressDialog(_context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.progress_msg));
        progressDialog.setCancelable(false);
        progressDialog.show();

        ApiControl api = Api.GetInstance();
        // Sends the request for the athlete currently held in the session, and the result arrives
        // in onFinished.
        api.Oath(_api.athlete.athleteId, this);
    }

    private void onClickOther(View v) {
        // Views whose tag is not the cancel tag string are ignored.
        String cancelTag = getString(R.string.result_fragment_cancel_tag);
        if (cancelTag.equals(v.getTag())) {
            // The parent is the step row built in refreshTitle, whose id-tagged TextView holds
            // that row's step id.
            LinearLayout parent = (LinearLayout)v.getParent();
            String step = "";
            try {
                // If the lookup or cast fails, the error is printed and step stays an empty
                // string, which is still passed on to the cancel request.
                TextView si = (TextView)parent.findViewWithTag(getString(R.string.result_fragment_id_tag));
                step = si.getText().toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            AlertDialog.Builder alertDlg = new AlertDialog.Builder(getContext(), R.style.AskAlertStyle);
            alertDlg.setTitle(R.string.confirm_dlg_title);
            alertDlg.setMessage("受付を取り消します。よろしいですか？");
            // A final copy is needed so the anonymous listener can capture the step.
            final String finalStep = step;
            alertDlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancelCheckPoint(finalStep);
                }
            });

            alertDlg.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel button clicked
                }
            });

            // The dialog is shown first because its title and message views can only be found
            // after show.
            AlertDialog dlg = alertDlg.create();
            dlg.show();

            // Hides the title by giving it zero height and enlarges the message to 22dip.
            TextView t = dlg.findViewById(R.id.alertTitle);
            t.setHeight(0);
            t = dlg.findViewById(android.R.id.message);
            t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        }
    }

    private void cancelCheckPoint(String step) {
        progressDialog = new ProgressDialog(_context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.progress_msg));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Recorded before the request so the refresh after a successful cancel knows which step to
        // remove from history.
        cancelingStep = step;

        ApiControl api = Api.GetInstance();
        // Asks the server to cancel this athlete's reception at the given step, and the outcome is
        // handled in onFinished.
        api.Cancel(_api.athlete.athleteId, step, this);
    }

    // 画面表示
    public void refreshTitle(boolean fromHistory) {
        // Needs _root from onCreateView. The flag fromHistory controls whether step cancel buttons
        // may appear.
        TextView tv = _root.findViewById(R.id.result_fragment_title);

        // These defaults hold when no race step matches selectStepId: no double check, QR scan
        // text on the next button, and the title left as it was.
        boolean useDoubleCheck = false;
        ApiControl.ScanType scanType = ApiControl.ScanType.SCAN_QR;

        boolean taikaiUketsukeStep = false;
        // The step counts as tournament reception only when its name equals this string resource,
        // and that choice picks the message variant for the ACCEPT and DUPLICATE statuses.
        String taikaiUketsuke = getString(R.string.taikai_uketuke_check);
        for (ApiSession.LoginObject.RaceStep rs : _api.login.raceSteps) {
            if (rs.id == _api.sel.selectStepId) {
                tv.setText(rs.name);
                useDoubleCheck = rs.use_double_check;
                scanType = rs.check_type;
                if (taikaiUketsuke.equals(rs.name)) {
                    taikaiUketsukeStep = true;
                }
                break;
            }
        }

        FrameActivity frame = (FrameActivity)getActivity();
        TextView msg = _root.findViewById(R.id.AthleteAcceptMessage);
        TextView msg2 = _root.findViewById(R.id.AthleteAcceptMessage2);
        Button btn = _root.findViewById(R.id.athleteAgreeButton);
        LinearLayout as = _root.findViewById(R.id.athleteSteps);
        FrameLayout dcDialog = _root.findViewById(R.id.dcDialog);

        // Hidden first so that only branches calling showDcDialog show the panel.
        dcDialog.setVisibility(View.GONE);
        switch (_api.athlete.status) {
            case ApiControl.RESULT_STATUS_ACCEPT: // トピック: まだ受付してませんでした。
                // During a pending double check, a different athlete is a mismatch. For example,
                // with recentAthleteId "A" saved by a temporary accept, scanning athlete "B" shows
                // the NG panel instead of accepting.
                if (useDoubleCheck == true
                    && _api.doubleCheckInQr == true
                    && !_api.athlete.athleteId.equals(_api.recentAthleteId)) {
                    showDoubleCheckNgDialog(tv, frame, msg, msg2, btn, as, dcDialog, _api.athlete.numberCard);
                    break;
                }

                if (taikaiUketsukeStep) {
                    msg.setText(R.string.result_status_msg_0);
                } else {
                    msg.setText(R.string.result_status_msg_0_2);
                }
                msg.setTextColor(ContextCompat.getColor(_context, R.color.result_status_msg_normal));
                msg.setVisibility(View.VISIBLE);
                msg2.setVisibility(View.GONE);
                as.setVisibility(View.VISIBLE);
                btn.setVisibility(View.GONE);
                // On a double-check step the panel shows the OK state and the activity's next
                // button is disabled, so the user goes on through the panel's OK button.
                if (useDoubleCheck == true) {
                    showDcDialog(dcDialog, true, _api.athlete.numberCard);
                    frame.setNextButton(false, FrameActivity.NextScreen.ToTop, 0, 0);
                } else {
                    frame.setNextButton(true, FrameActivity.NextScreen.ToTop,
                            (scanType == ApiControl.ScanType.SCAN_BARCODE ? R.string.next_bar_button : R.string.next_qr_button),  // テキスト
                            R.drawable.shape_rounded_corners_frame_red);  // ボタンの色
                }

                // After a normal accept, the double-check state is cleared so the next scan starts
                // fresh.
                _api.doubleCheckInQr = false;
                _api.recentQr = null;
                _api.recentAthleteId = null;
                break;

            case ApiControl.RESULT_STATUS_DUPLICATE: // トピック: すでに受付されてました。
                // Unlike ACCEPT, a duplicate during a pending double check is NG whatever the
                // athlete id.
                if (useDoubleCheck == true && _api.doubleCheckInQr == true) {
                    showDoubleCheckNgDialog(tv, frame, msg, msg2, btn, as, dcDialog, _api.athlete.numberCard);
                    break;
                }

                if (taikaiUketsukeStep) {
                    msg.setText(R.string.result_status_msg_1);
                } else {
                    msg.setText(R.string.result_status_msg_1_2);
                }
                msg.setTextColor(ContextCompat.getColor(_context, R.color.result_status_msg_alert));
                msg.setVisibility(View.VISIBLE);
                msg2.setVisibility(View.GONE);
                as.setVisibility(View.VISIBLE);
                btn.setVisibility(View.GONE);
                frame.setNextButton(true, FrameActivity.NextScreen.ToTop,
                        (scanType == ApiControl.ScanType.SCAN_BARCODE ? R.string.next_bar_button : R.string.next_qr_button),  // テキスト
                        R.drawable.shape_rounded_corners_frame_red);  // ボタンの色

                _api.doubleCheckInQr = false;
                _api.recentQr = null;
                _api.recentAthleteId = null;
                break;

            case ApiControl.RESULT_STATUS_AGREEMENT: // トピック: 【受付エラー】（受付）
                    // ボタン 【この人を受け付ける】
                msg.setText(R.string.result_status_msg_2);
                msg.setTextColor(ContextCompat.getColor(_context, R.color.result_status_msg_alert));
                msg.setVisibility(View.VISIBLE);
                msg2.setText(R.string.result_status_msg_2_append);
                msg2.setTextColor(getResources().getColor(R.color.result_status_msg_alert));
                msg2.setVisibility(View.VISIBLE);
                as.setVisibility(View.GONE);
                btn.setVisibility(View.VISIBLE);
                btn.setOnClickListener(this);
                frame.setNextButton(true, FrameActivity.NextScreen.ToTop,
                        (scanType == ApiControl.ScanType.SCAN_BARCODE ? R.string.next_bar_button : R.string.next_qr_button),  // テキスト
                        R.drawable.shape_rounded_corners_frame_red);  // ボタンの色
                break;

            case ApiControl.RESULT_STATUS_TEMP_ACCEPT:
                msg.setText(R.string.result_status_msg_3);
                msg.setVisibility(View.VISIBLE);
                msg.setTextColor(ContextCompat.getColor(_context, R.color.result_status_msg_normal));
                msg2.setText(R.string.result_status_msg_3_append);
                msg2.setTextColor(ContextCompat.getColor(_context, R.color.result_status_msg_alert));
                msg2.setVisibility(View.VISIBLE);
                as.setVisibility(View.VISIBLE);
                btn.setVisibility(View.GONE);

                // Saves the athlete id so a later double-check scan can be compared against it in
                // the ACCEPT case. The next button leads to the double-check reader, while
                // doubleCheckInQr is not changed here.
                tv.setText(R.string.result_default_title);
                _api.recentAthleteId = _api.athlete.athleteId;
                frame.setNextButton(true, FrameActivity.NextScreen.ToDoubleCheckReader,
                        R.string.dc_next_bar_button,  // テキスト
                        R.drawable.shape_rounded_corners_frame_red);  // ボタンの色
                break;

            case ApiControl.RESULT_STATUS_DC_REJECT: // トピック: ダブルチェック対象エラー
                showDoubleCheckNgDialog(tv, frame, msg, msg2, btn, as, dcDialog, _api.athlete.numberCard);
                break;

            default:
                // Any other status shows no message and a gray button back to the history screen.
                msg.setVisibility(View.GONE);
                msg2.setVisibility(View.GONE);
                as.setVisibility(View.VISIBLE);
                btn.setVisibility(View.GONE);
                tv.setText(R.string.result_default_title);
                frame.setNextButton(true, FrameActivity.NextScreen.ToHistory,
                        R.string.back_button,  // テキスト
                        R.drawable.shape_rounded_corners_frame_gray);  // ボタンの色
                break;
        }

        LinearLayout ac = _root.findViewById(R.id.athleteColumns);
        LinearLayout ac2 = _root.findViewById(R.id.athleteColumns2);
        // Removes rows left from an earlier refresh, since refreshTitle can run many times on the
        // same view.
        ac.removeAllViewsInLayout();
        ac2.removeAllViewsInLayout();
        as.removeAllViewsInLayout();

        // Each one tracks the last separator added to its container, so the extra separator after
        // the final row can be removed.
        View separator = null;
        View separator2 = null;

        try {
            LayoutInflater inflater = getActivity().getLayoutInflater();

            // The layout is chosen by listField first: number card, kana, then the b1 title. After
            // that, block 1 gets its own layout and every other column gets the generic titled
            // row. Block 2 rows go into the second column list and all others into the first.
            for (int i = 0; i < _api.athlete.columns.size(); i++) {
                ApiSession.AthleteColumn clm = _api.athlete.columns.get(i);
                LinearLayout line;

                if (ApiControl.ENTRY_COLUMN_NUMCARD.equals(clm.listField)) {
                    line = (LinearLayout) inflater.inflate(R.layout.athlete_column_number_frame, _container, false);

                } else if (ApiControl.ENTRY_COLUMN_KANA.equals(clm.listField)) {
                    line = (LinearLayout) inflater.inflate(R.layout.athlete_column_kana_frame, _container, false);

                } else if (ApiControl.ENTRY_COLUMN_B1TITLE.equals(clm.listField)) {
                    line = (LinearLayout) inflater.inflate(R.layout.athlete_column_b1title_frame, _container, false);

                    // Only the b1 title and generic layouts get the column title set, and the
                    // other layouts keep whatever their layout provides.
                    TextView t = (TextView) line.findViewWithTag(getString(R.string.result_fragment_title_tag));
                    t.setText(clm.title);

                } else if (clm.block == 1) {
                    line = (LinearLayout) inflater.inflate(R.layout.athlete_column_block1_frame, _container, false);

                } else {
                    line = (LinearLayout)inflater.inflate(R.layout.athlete_column_frame, _container, false);

                    TextView t = (TextView) line.findViewWithTag(getString(R.string.result_fragment_title_tag));
                    t.setText(clm.title);
                }

                TextView c = (TextView)line.findViewWithTag(getString(R.string.result_fragment_content_tag));
                c.setText(clm.content);

                if (clm.block == 2) {
                    ac2.addView(line);

                    separator2 = inflater.inflate(R.layout.view_separator, _container, false);
                    ac2.addView(separator2);

                } else {
                    ac.addView(line);

                    separator = inflater.inflate(R.layout.view_separator, _container, false);
                    ac.addView(separator);
                }
            }

            // Every row is followed by a separator. For example, three block 0 columns give line,
            // separator, line, separator, line, separator, and removing the last separator leaves
            // two between the rows.
            if (separator != null) {
                ac.removeView(separator);
            }
            if (separator2 != null) {
                ac2.removeView(separator2);
            }

            // A null, empty or non-numeric cancelingStep leaves cancelStep at -1.
            int cancelStep = -1;
            if (cancelingStep != null) {
                try {
                    cancelStep = Integer.parseInt(cancelingStep);
                } catch (Exception e) {}
            }

            // In the AGREEMENT status the step list is hidden and left empty.
            if (_api.athlete.status != ApiControl.RESULT_STATUS_AGREEMENT) {
                separator = null;
                for (int i = 0; i < _api.athlete.steps.length; i++) {

                    ApiSession.AthleteStep athleteStep = _api.athlete.steps[i];

                    LinearLayout stepLine = (LinearLayout) inflater.inflate(R.layout.athlete_step_frame, _container, false);

                    TextView n = (TextView) stepLine.findViewWithTag(getString(R.string.result_fragment_step_tag));
                    n.setText(athleteStep.name);

                    TextView rt = (TextView) stepLine.findViewWithTag(getString(R.string.result_fragment_time_tag));
                    if (athleteStep.receptionTime != null) {
                        // Formats the time as month/day hour:minute with the default locale and
                        // time zone, and leaves the field untouched when there is no reception
                        // time.
                        rt.setText(new SimpleDateFormat("MM/dd HH:mm").format(athleteStep.receptionTime));
                    }

                    ImageView iv = (ImageView) stepLine.findViewWithTag(getString(R.string.result_fragment_mark_tag));
                    // INVISIBLE rather than GONE keeps the mark's space, so rows stay aligned.
                    if (athleteStep.status) {
                        iv.setVisibility(View.VISIBLE);
                    } else {
                        iv.setVisibility(View.INVISIBLE);
                    }

                    Button cancelButton = (Button) stepLine.findViewWithTag(getString(R.string.result_fragment_cancel_tag));
                    // A cancel button appears only when the screen was opened from history, and
                    // only for an accepted step equal to the first race step of the login. For a
                    // row matching the step just cancelled, the athlete's entry for that step is
                    // removed from the local history.
                    if (fromHistory) {
                        if (athleteStep.status && athleteStep.id == _api.login.raceSteps[0].id) {
                            cancelButton.setVisibility(View.VISIBLE);
                            cancelButton.setOnClickListener(this);
                        } else {
                            cancelButton.setVisibility(View.INVISIBLE);
                            if (cancelingStep != null && cancelStep == athleteStep.id ) {
                                _api.history.removeAthlete(_api.athlete.athleteId, cancelStep);
                            }
                        }
                    } else {
                        cancelButton.setVisibility(View.INVISIBLE);
                    }

                    TextView idView = (TextView) stepLine.findViewWithTag(getString(R.string.result_fragment_id_tag));
                    // This is the text that onClickOther reads back from the row to know which
                    // step to cancel.
                    idView.setText(Integer.toString(_api.athlete.steps[i].id));

                    as.addView(stepLine);
                    separator = inflater.inflate(R.layout.view_separator, _container, false);
                    as.addView(separator);
                }

                if (separator != null) {
                    as.removeView(separator);
                }
            }

        } catch (Exception e) {
            // If any lookup, cast or inflation fails while rows are built, the screen is abandoned
            // and the user goes back to the top.
            mListener.onFragmentInteraction(FrameActivity.INSTRUCTION_RETURN_TOP);
        } finally {
            // Cleared in every case, so the history removal above happens only on the first
            // refresh after a cancel.
            cancelingStep = null;
        }
    }

    /**
     * Builds the double-check failure view: it hides the messages and agree button, resets the
     * title, shows the NG panel and disables the activity's next button so that only the panel's
     * buttons can move on.
     */
    private void showDoubleCheckNgDialog(TextView tv,
                                         FrameActivity frame,
                                         TextView msg,
                                         TextView msg2,
                                         Button btn,
                                         LinearLayout as,
                                         FrameLayout dcDialog,
                                         String numberCard) {
        msg.setVisibility(View.GONE);
        msg2.setVisibility(View.GONE);
        as.setVisibility(View.VISIBLE);
        btn.setVisibility(View.GONE);

        tv.setText(R.string.result_default_title);
        showDcDialog(dcDialog, false, numberCard);
        frame.setNextButton(false, FrameActivity.NextScreen.ToTop, 0, 0);
    }

    private void showDcDialog(FrameLayout dcDialog, boolean ok, String id) {
        // The OK and cancel listeners on these buttons were set in onCreateView, and this method
        // changes only texts and visibility.
        dcDialog.setVisibility(View.VISIBLE);

        Button okBtn = dcDialog.findViewById(R.id.dcOk);
        Button cancel = dcDialog.findViewById(R.id.dcCancel);
        LinearLayout cancelbox = dcDialog.findViewById(R.id.dcCancelBox);
        TextView dcresults = dcDialog.findViewById(R.id.dcResult);
        TextView dcnumber = dcDialog.findViewById(R.id.dcNumberCard);
        TextView dcinfo1 = dcDialog.findViewById(R.id.dcInfo);
        TextView dcinfo2 = dcDialog.findViewById(R.id.dcInfo2);

        // A null or empty number card leaves the panel's number text as it was.
        if (id != null && !id.equals("")) {
            dcnumber.setText(id);
        }

        // In OK mode there is one "yes" button and no cancel. In NG mode the OK button becomes a
        // barcode retry and the cancel box is shown.
        if (ok) {
            dcresults.setText(R.string.dc_ok);
            dcresults.setTextColor(ContextCompat.getColor(_context, R.color.blue));

            okBtn.setText(R.string.dc_yes);
            dcinfo1.setText(R.string.dc_ok_info);
            dcinfo2.setVisibility(View.GONE);

            cancel.setVisibility(View.GONE);
            cancelbox.setVisibility(View.GONE);
        } else {
            dcresults.setText(R.string.dc_ng);
            dcresults.setTextColor(ContextCompat.getColor(_context, R.color.next_red));

            okBtn.setText(R.string.dc_retry_bar);

            dcinfo1.setText(R.string.dc_ng_info);
            dcinfo2.setVisibility(View.VISIBLE);

            cancel.setVisibility(View.VISIBLE);
            cancelbox.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFinished(ApiControl.CommandIds id, boolean sts, String submes) {
        // Both API calls that report back here (onClickAgree and cancelCheckPoint) create and show
        // progressDialog first, so it is set whenever a result arrives. It is dismissed before any
        // branch, including failures.
        progressDialog.dismiss();

        // A failed request does nothing beyond dismissing the spinner, and the current screen
        // stays as it is.
        if (sts) {
            if (id == ApiControl.CommandIds.COMMAND_IDS_UNAUTH) {
                // An unauthorized reply sends the user to log in again.
                mListener.onFragmentInteraction(FrameActivity.INSTRUCTION_RELOGIN_TOP);
                return;

            } else if (id == ApiControl.CommandIds.COMMAND_IDS_OATH && _api.athlete.status == ApiControl.RESULT_STATUS_ACCEPT) {
                // 履歴を更新
                ApiSession.AcceptHistory.AcceptObject hist = _api.history.newAccept();
                // After a successful Oath that leaves the athlete in ACCEPT status, a history
                // entry is filled in, taking the name and number card from the athlete's history
                // columns.
                hist.athleteId = _api.athlete.athleteId;
                for (ApiSession.HistoryColumn c : _api.athlete.histories) {
                    if (ApiControl.ENTRY_COLUMN_NAME.equals(c.listField)) {
                        hist.athleteName = c.content;
                    } else if (ApiControl.ENTRY_COLUMN_NUMCARD.equals(c.listField)) {
                        hist.numberCard = c.content;
                    }
                }

                // The entry is added only when the selected step is among the athlete's steps and
                // is marked accepted, and it is not added when no step matches.
                boolean stepAccepted = false;
                for (ApiSession.AthleteStep as : _api.athlete.steps) {
                    if (as.id == _api.sel.selectStepId) {
                        hist.stepId = as.id;
                        hist.stepName = as.name;
                        hist.accepted = as.receptionTime;
                        stepAccepted = as.status;
                        break;
                    }
                }
                if (stepAccepted) {
                    _api.history.AddAccept(hist);
                }

            } else if (id == ApiControl.CommandIds.COMMAND_IDS_CANCEL) {
                // After a cancel, the result screen is requested in its history form, which is
                // where cancel buttons and history removal apply.
                mListener.onFragmentInteraction(FrameActivity.INSTRUCTION_SHOW_RESULT_FROM_HISTORY);
                return;
            }

            // A successful Oath, whether or not history was added, redraws the result screen.
            mListener.onFragmentInteraction(FrameActivity.INSTRUCTION_SHOW_RESULT);

        }
    }
}
