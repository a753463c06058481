package jp.co.ixteza.runpassportscan;

/**
 * This interface must be implemented by activities that contain this
 * fragment to allow an interaction in this fragment to be communicated
 * to the activity and potentially other fragments contained in that
 * activity.
 */
public interface FrameOnFragmentInteractionListener {
    /**
     * command is one of the FrameActivity.INSTRUCTION_* strings.
     */
    void onFragmentInteraction(String command);
}
