/*
 * Shows the session's accept history as a list inside the frame activity, the embedded counterpart
 * of the history dialog. onCreate picks up the shared session and onCreateView wires the list
 * without filling it, so refreshList must be called after the view exists. onAttach requires a
 * host that implements FrameOnFragmentInteractionListener. Selecting an entry asks the server for
 * that athlete's status behind a spinner. onFinished then routes the host either to the login top
 * or to the result screen; on failure it only closes the spinner.
 */
package jp.co.ixteza.runpassportscan.Fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link FrameOnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ViewHistoryFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ViewHistoryFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ApiCallback {
    /**
     * Shared session taken from Api._session in onCreate; refreshList reads its history list.
     */
    private ApiSession _api;
    private Context _context;
    /**
     * Created anew on every onCreateView, so any rows from an earlier view are dropped until
     * refreshList runs again.
     */
    public AthleteAdapter mAdapter;
    private TextView mEmptyMessage;
    protected ListView lv;
    private ProgressDialog progressDialog;
    private FrameOnFragmentInteractionListener mListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ViewHistoryFragment.
     */
    public static ViewHistoryFragment newInstance() {
        ViewHistoryFragment fragment = new ViewHistoryFragment();
        return fragment;
    }

    public ViewHistoryFragment() {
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
        View root = inflater.inflate(R.layout.fragment_view_history, container, false);
        /* リストアイテムを表示するアダプタの生成 */
        this.mAdapter = new AthleteAdapter(getContext());

        /* OnItemClickListener の指定 */
        this.lv = root.findViewById(R.id.athlete_list_view);
        this.lv.setOnItemClickListener(this);
        this.lv.setOnItemLongClickListener(this);
        this.lv.setAdapter(this.mAdapter);

        this.mEmptyMessage = root.findViewById(R.id.emptyMessage);
        mEmptyMessage.setVisibility(View.GONE);
        // The empty message stays hidden until refreshList decides between it and the list.
        mEmptyMessage.setClickable(false);

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _context = context;
        // A host without the listener interface fails at attach time with a RuntimeException, not
        // later when a result arrives.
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
        // Released on detach so the fragment keeps no reference to the old host.
        mListener = null;
    }


    /**
     * This method relies on onCreate and onCreateView having run, since it uses _api, mAdapter, lv
     * and mEmptyMessage. It clears and refills the adapter each call; with two history entries it
     * shows two rows, and with none it shows only the empty message.
     */
    public void refreshList() {
        this.mAdapter.removeAll();

        if (_api.history.list.size() > 0) {
            // Each history entry's six fields are copied into a new AthleteListItem for the
            // adapter.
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

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        itemClick(position);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        itemClick(i);
        // True consumes the long press so no normal click follows for the same touch.
        return true;
    }

    public void itemClick(int position) {
        AthleteListItem item = mAdapter.getItem(position);
        // Built on the context saved in onAttach; setCancelable(false) keeps it up until
        // onFinished dismisses it.
        progressDialog = new ProgressDialog(_context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.progress_msg));
        progressDialog.setCancelable(false);
        progressDialog.show();

        ApiControl api = Api.GetInstance();
        // The status request reports back asynchronously to this fragment's onFinished.
        api.Status(item.athleteId, this);
    }

    @Override
    public void onFinished(ApiControl.CommandIds cmdId, boolean sts, String submes) {
        progressDialog.dismiss();
        // An unauthorized reply arrives with sts true and goes to the login top instead of the
        // result screen.
        if (sts) {
            if (cmdId == ApiControl.CommandIds.COMMAND_IDS_UNAUTH) {
                mListener.onFragmentInteraction(FrameActivity.INSTRUCTION_RELOGIN_TOP);
                return;
            }
            mListener.onFragmentInteraction(FrameActivity.INSTRUCTION_SHOW_RESULT_FROM_HISTORY);
        }
    }

}
