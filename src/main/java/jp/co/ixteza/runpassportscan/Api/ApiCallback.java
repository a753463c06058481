/*
 * Delivers an ApiControl command's id, success flag and extra message to the caller.
 */
package jp.co.ixteza.runpassportscan.Api;

public interface ApiCallback {
	public void onFinished(ApiControl.CommandIds id, boolean sts, String submes);
}
