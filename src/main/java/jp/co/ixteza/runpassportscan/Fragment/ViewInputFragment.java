/*
 * Screen for typing a code by hand instead of scanning it. onCreateView wires the text field and
 * two buttons, and onStart clears the field, focuses it and raises the soft keyboard each time the
 * fragment starts. Next sends non-empty text through ViewQrFragment.askCodeToServer, which returns
 * the spinner that onFinished later dismisses. If the server reports the typed code as invalid
 * direct input, an overlay in the layout disables the field and buttons until its OK is pressed;
 * any other successful reply goes to ViewQrFragment.checkServerResultAndGo. The back button
 * returns to the scan screen and is labelled barcode or QR from the first race step's settings.
 */
package jp.co.ixteza.runpassportscan.Fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.co.ixteza.runpassportscan.Api.Api;
import jp.co.ixteza.runpassportscan.Api.ApiCallback;
import jp.co.ixteza.runpassportscan.Api.ApiControl;
import jp.co.ixteza.runpassportscan.FrameActivity;
import jp.co.ixteza.runpassportscan.FrameOnFragmentInteractionListener;
import jp.co.ixteza.runpassportscan.Model.ApiSession;
import jp.co.ixteza.runpassportscan.R;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link FrameOnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ViewInputFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ViewInputFragment extends Fragment implements View.OnClickListener, ApiCallback {
    private View _root;

    private ApiSession _api;
    private Context _context;
    private ProgressDialog progressDialog;
    private FrameOnFragmentInteractionListener mListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ViewInputFragment.
     */
    public static ViewInputFragment newInstance() {
        ViewInputFragment fragment = new ViewInputFragment();
        return fragment;
    }

    public ViewInputFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _api = Api._session;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        _root = inflater.inflate(R.layout.fragment_view_input_code, container, false);


        EditText edit = _root.findViewById(R.id.editText);

        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                FrameActivity activity = (FrameActivity)getActivity();
                EditText et = _root.findViewById(R.id.editText);
            }
        });

        // 入力位置が先頭のときは左移動キーと削除キーを無効にする
        edit.setOnKeyListener(new View.OnKeyListener(){
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                Log.d("ksy", "keycode:" + Integer.toHexString(keyCode));
                // With the cursor at position 0 the event is consumed (true) for both key down and
                // up. At any other position it passes on to the EditText.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DEL) {
                    int pos = edit.getSelectionStart();
                    if (pos == 0) {
                        return true;
                    }
                }
                return false;
            }
        });

        // The activity and input method manager are captured once here and reused by both click
        // handlers below; the cast requires the host to be a FrameActivity.
        FrameActivity activity = (FrameActivity)getActivity();
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        Button doNext = _root.findViewById(R.id.dcNextButton);
        doNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String input = edit.getText().toString();
                // An empty field only plays the negative beep; no request is sent and the keyboard
                // stays up.
                if (input.isEmpty()) {
                    ApiControl.playBeep(false);
                    return;
                }

                // getCurrentFocus can be null when no view holds focus, and the system service can
                // be null, so both are checked before the keyboard is hidden.
                if (activity.getCurrentFocus() != null && imm != null) {
                    imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                // The text is read again at click time, so edits made after the button was created
                // are sent.
                askCodeToServer(edit.getText().toString());
            }
        });

        Button doQr = _root.findViewById(R.id.dc_back);
        doQr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity.getCurrentFocus() != null && imm != null) {
                    imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                activity.onFragmentInteraction(FrameActivity.INSTRUCTION_MOVE_TO_QR);
            }
        });

        // Only raceSteps[0] is consulted, so the array must hold at least one step. For example,
        // use_double_check true with doubleCheckInQr false and a non-barcode check type gives the
        // QR label; a barcode check type gives the barcode label whatever the double-check flags
        // are.
        if ((_api.login.raceSteps[0].use_double_check && _api.doubleCheckInQr)
            || (_api.login.raceSteps[0].check_type == ApiControl.ScanType.SCAN_BARCODE)) {
            doQr.setText(R.string.back_to_barcode);
        }
        else {
            doQr.setText(R.string.back_to_qr);
        }


        return _root;
    }

    @Override
    public void onStart() {
        super.onStart();
        FrameActivity activity = (FrameActivity) getActivity();
        EditText edit = _root.findViewById(R.id.editText);
        // Because the field is cleared on every start, a code typed before leaving the screen is
        // gone on return.
        edit.getText().clear();
        edit.requestFocus();
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(edit, 0);
        }
    }

    private void askCodeToServer(String inputCode) {
        // The returned spinner is stored because onFinished dismisses it; onFinished therefore
        // expects this to have run first.
        progressDialog = ViewQrFragment.askCodeToServer(_context, _api, this, inputCode,true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _context = context;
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

    @Override
    public void onClick(View v) {
    }

    public void refreshTitle(boolean fromHistory) {
        // This can be called before onCreateView has run; with no view yet there is nothing to
        // update.
        if (_root == null) {
            return;
        }

        TextView titleText = _root.findViewById(R.id.qr_fragment_title);

        // The first step whose id equals the selected step id sets the title. If none matches, the
        // title keeps its current text.
        for (ApiSession.LoginObject.RaceStep st : _api.login.raceSteps) {
            if (st.id == _api.sel.selectStepId) {
                titleText.setText(st.name);
                break;
            }
        }
    }

    /**
     * The overlay is part of the layout, not a separate dialog. The field and both buttons are
     * disabled while it shows, so no second request can start. Its OK button reverses each of
     * these and reopens the keyboard on the field.
     */
    private void showNotMatchDialog() {
        FrameLayout layoutDialog = _root.findViewById(R.id.noCardDialog);
        FrameActivity activity = (FrameActivity) getActivity();
        EditText edit = _root.findViewById(R.id.editText);
        layoutDialog.setVisibility(View.VISIBLE);
        Button doNext = _root.findViewById(R.id.dcNextButton);
        doNext.setEnabled(false);
        Button doQr = _root.findViewById(R.id.dc_back);
        doQr.setEnabled(false);

        Button okBtn = layoutDialog.findViewById(R.id.ok);
        edit.setEnabled(false);
        okBtn.setText(R.string.dc_yes);
        // Focus moves to OK because the field that held it has just been disabled.
        okBtn.requestFocus();
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutDialog.setVisibility(View.GONE);

                edit.setEnabled(true);
                doNext.setEnabled(true);
                doQr.setEnabled(true);
                edit.requestFocus();

                InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(edit, 0);
                }
            }
        });
        // Same negative beep as the empty-input case on Next.
        ApiControl.playBeep(false);
    }


    @Override
    public void onFinished(ApiControl.CommandIds cmdId, boolean sts, String submes) {
        // The spinner is closed first, whatever the outcome.
        progressDialog.dismiss();

        // When sts is false nothing further happens: no overlay appears and the typed text stays
        // in the field.
        if (sts) {
            // An unmatched typed number shows the overlay instead of the shared result handling,
            // whatever cmdId is.
            if (_api.athlete.status == ApiControl.RESULT_STATUS_DIRECT_INPUT_INVALID) {
                showNotMatchDialog();
                return;
            }
            // The shared handler gets this fragment's saved context, session, listener and the
            // command id of the reply.
            ViewQrFragment.checkServerResultAndGo(_context, _api, mListener, cmdId);
        }
    }

}
