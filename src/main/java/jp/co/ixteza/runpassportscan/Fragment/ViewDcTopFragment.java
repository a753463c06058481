package jp.co.ixteza.runpassportscan.Fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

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
 * Use the {@link ViewDcTopFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ViewDcTopFragment extends Fragment implements View.OnClickListener, ApiCallback {
    /**
     * Start screen whose only action is the button that moves to QR reading. The click, title and
     * API callbacks do nothing.
     */
    private View _root;

    private ApiSession _api;
    private Context _context;
    private ProgressDialog progressDialog;
    private ViewGroup _container;
    private FrameOnFragmentInteractionListener mListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ViewDcTopFragment.
     */
    public static ViewDcTopFragment newInstance() {
        ViewDcTopFragment fragment = new ViewDcTopFragment();
        return fragment;
    }

    /**
     * A public no-argument constructor is needed so the framework can recreate the fragment. Use
     * newInstance instead of passing arguments here.
     */
    public ViewDcTopFragment() {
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
        _container = container;

        _root = inflater.inflate(R.layout.fragment_view_dctop, container, false);
        // The button calls this captured activity, not mListener, so the host must be a
        // FrameActivity or this cast fails.
        FrameActivity activity = (FrameActivity)getActivity();

        Button doNext = _root.findViewById(R.id.dcNextButton);
        doNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onFragmentInteraction(FrameActivity.INSTRUCTION_MOVE_TO_QR);
            }
        });

        return _root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _context = context;
        // The host must implement the listener, otherwise attaching throws at once rather than
        // failing later on a click.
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
        // Cleared so the detached fragment keeps no reference to the activity.
        mListener = null;
    }

    @Override
    public void onClick(View view) {
    }

    public void refreshTitle(boolean fromHistory) {

    }

    @Override
    public void onFinished(ApiControl.CommandIds cmdId, boolean sts, String submes) {
    }

}
