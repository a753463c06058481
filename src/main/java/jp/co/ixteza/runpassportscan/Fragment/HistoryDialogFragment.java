/*
 * Shows the session's accept history as a full-screen dialog list. Tapping or long-pressing an
 * entry asks the server for that athlete's status and passes the outcome to the hosting
 * FrameActivity. onCreateDialog reads the shared session from Api._session, wires the list and
 * fills it through refreshList before the dialog is built. onResume then stretches both the window
 * and the root layout to match the parent. A selection shows a non-cancelable spinner; onFinished
 * removes it and closes the dialog, except when the session must log in again.
 */
package jp.co.ixteza.runpassportscan.Fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.ixteza.runpassportscan.Api.Api;
import jp.co.ixteza.runpassportscan.Api.ApiCallback;
import jp.co.ixteza.runpassportscan.Api.ApiControl;
import jp.co.ixteza.runpassportscan.FrameActivity;
import jp.co.ixteza.runpassportscan.FrameOnFragmentInteractionListener;
import jp.co.ixteza.runpassportscan.Model.ApiSession;
import jp.co.ixteza.runpassportscan.Model.AthleteListItem;
import jp.co.ixteza.runpassportscan.R;
import jp.co.ixteza.runpassportscan.ViewUtil.AthleteAdapter;

public class HistoryDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ApiCallback {
    private ApiSession _api;
    private Context _context;
    public AthleteAdapter mAdapter;
    private TextView mEmptyMessage;
    protected ListView lv;
    private ProgressDialog progressDialog;
    private FrameOnFragmentInteractionListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // refreshList, called below, reads the history from this session, so this assignment has
        // to come first.
        _api = Api._session;

        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated with a null parent because the AlertDialog supplies the container
        // through setView.
        View root = inflater.inflate(R.layout.fragment_dialog_history, null);

        builder.setView(root);

        /* リストアイテムを表示するアダプタの生成 */
        this.mAdapter = new AthleteAdapter(getActivity());

        /* OnItemClickListener の指定 */
        this.lv = root.findViewById(R.id.athlete_list_view);
        this.lv.setOnItemClickListener(this);
        this.lv.setOnItemLongClickListener(this);
        this.lv.setAdapter(this.mAdapter);

        this.mEmptyMessage = root.findViewById(R.id.emptyMessage);
        this.mEmptyMessage.setVisibility(View.GONE);
        this.mEmptyMessage.setClickable(false);
        // The listener comes from this cast rather than from onAttach, so a host that is not a
        // FrameActivity fails here with a ClassCastException.
        FrameActivity _activity = (FrameActivity)getActivity();
        mListener = _activity;

        TextView backButton = root.findViewById(R.id.backButton2);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        refreshList();

        Dialog dlg = builder.create();
        return dlg;
    }

    @Override
    public void onResume() {
        // Window attributes are a WindowManager.LayoutParams; they are read through the ViewGroup
        // superclass and cast back for setAttributes.
        ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;

        getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);

        // The inner layout is also set to MATCH_PARENT so the content fills the enlarged window
        // and does not keep its wrapped size.
        LinearLayout fdlg = getDialog().findViewById(R.id.fdlg);
        params=fdlg.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        fdlg.setLayoutParams(params);
        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        itemClick(i);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Returning true consumes the long press, so the list does not also deliver a normal click
        // for the same touch.
        itemClick(i);
        return true;
    }

    public void itemClick(int position) {
        FrameActivity act = (FrameActivity)getActivity();
        act.hideInput();

        AthleteListItem item = mAdapter.getItem(position);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.progress_msg));
        progressDialog.setCancelable(false);
        progressDialog.show();

        ApiControl api = Api.GetInstance();
        // The reply arrives later through onFinished on this fragment; until then the spinner
        // blocks the screen.
        api.Status(item.athleteId, this);
    }

    @Override
    public void onFinished(ApiControl.CommandIds cmdId, boolean sts, String msg) {
        progressDialog.dismiss();
        if (sts) {
            // An unauthorized reply still comes with sts true. It sends the host back to the login
            // top and returns early, leaving this dialog open. When sts is false, neither
            // instruction is sent and the dialog just closes.
            if (cmdId == ApiControl.CommandIds.COMMAND_IDS_UNAUTH) {
                mListener.onFragmentInteraction(FrameActivity.INSTRUCTION_RELOGIN_TOP);
                return;
            }
            mListener.onFragmentInteraction(FrameActivity.INSTRUCTION_SHOW_RESULT_FROM_HISTORY);
        }
        dismiss();
    }


    public void refreshList() {
        // The adapter is emptied before refilling, so repeated calls do not duplicate entries.
        this.mAdapter.removeAll();

        // For example, three history entries give three list rows with the list shown; zero
        // entries hide the list and show the empty message.
        if (_api.history.list.size() > 0) {
            for (ApiSession.AcceptHistory.AcceptObject h : _api.history.list) {
                AthleteListItem ali = new AthleteListItem();
                ali.athleteId = h.athleteId;
                ali.accepted = h.accepted;
                ali.athleteName = h.athleteName;
                ali.numberCard = h.numberCard;
                ali.stepId = h.stepId;
                ali.stepName = h.stepName;
                mAdapter.addItem(ali);
            }
            mEmptyMessage.setVisibility(View.GONE);
            lv.setVisibility(View.VISIBLE);
        }
        else {
            mEmptyMessage.setVisibility(View.VISIBLE);
            lv.setVisibility(View.GONE);
        }
        this.mAdapter.notifyDataSetChanged();
    }

}
