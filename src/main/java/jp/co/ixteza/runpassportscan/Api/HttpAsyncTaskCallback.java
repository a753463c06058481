/*
 * Receives an HTTP task's outcome: a reply body or cancellation.
 */
package jp.co.ixteza.runpassportscan.Api;

public interface HttpAsyncTaskCallback {
	// タスク成功
    void onTaskFinished(String result);
    // タスクキャンセル
    void onTaskCancelled();
}
