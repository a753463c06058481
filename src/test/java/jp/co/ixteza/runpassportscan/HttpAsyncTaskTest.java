/*
 * Posts straight to the local race API process with HttpAsyncTask and checks that each refused
 * status becomes its marker and that other failures become null.
 */
package jp.co.ixteza.runpassportscan;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import jp.co.ixteza.runpassportscan.Api.Api;
import jp.co.ixteza.runpassportscan.Api.HttpAsyncTask;
import jp.co.ixteza.runpassportscan.Api.HttpAsyncTaskCallback;

public class HttpAsyncTaskTest extends AppFlow {
    static String post(String url, String... keysAndValues) throws InterruptedException {
        HashMap<String, String> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // A sentinel distinct from every possible reply, null included, so await can tell when the
        // callback has run.
        String[] result = {"not yet"};
        new HttpAsyncTask(RuntimeEnvironment.getApplication(), url, params, new HttpAsyncTaskCallback() {
            @Override
            public void onTaskFinished(String reply) {
                result[0] = reply;
            }

            @Override
            public void onTaskCancelled() {
            }
        }).execute();
        // onPostExecute is posted to the main looper, so await's idling is what delivers the
        // result.
        await(() -> !"not yet".equals(result[0]));
        return result[0];
    }

    @Test
    public void refusedStatusesBecomeMarkersAndOtherFailuresNull() throws Exception {
        String api = Api._baseUrl;
        // assertSame holds because the markers are string literals, which are interned and so are
        // the same object.
        assertSame("relogin_top", post(api + "v2.0/status", "id", "uketuke", "authorized_key", "unknown"));
        String key = new JSONObject(post(api + "v2.0/login", "id", "start", "password", "pass-start"))
                .getJSONObject("result").getString("authorized_key");
        // The same login sent a second time gets 409 from the server, which becomes duplicate.
        assertSame("duplicate", post(api + "v2.0/login", "id", "start", "password", "pass-start"));
        // A bar_code containing a letter is refused with 400.
        assertSame("param_error", post(api + "v3.0/qrcode", "id", "start", "authorized_key", key, "bar_code", "12a"));
        assertNull(post(api + "nothing-here"));
        // Nothing listens on that port, so the connection fails and the catch returns null.
        assertNull(post(unreachableApi() + "v2.0/check"));
    }
}
