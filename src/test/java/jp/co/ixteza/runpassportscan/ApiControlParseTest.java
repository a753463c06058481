/*
 * Drives ApiControl through Api commands against an HttpServer on a free loopback port, which
 * answers every request with the JSON held in reply. Each test then checks what was parsed into
 * Api._session, or which error dialog was shown. answer sets the reply, runs the command with a
 * callback that records the success flag, and waits for that flag or an AlertDialog.
 */
package jp.co.ixteza.runpassportscan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.function.Consumer;

import jp.co.ixteza.runpassportscan.Api.Api;
import jp.co.ixteza.runpassportscan.Api.ApiCallback;
import jp.co.ixteza.runpassportscan.Api.ApiControl;
import jp.co.ixteza.runpassportscan.Model.ApiSession;

/** ApiControl's parsing of replies, each served as it is by a small local server. */
public class ApiControlParseTest extends AppFlow {
    HttpServer server;
    /**
     * The server's handler thread reads this on each request, so it must be set before the command
     * runs.
     */
    String reply;

    @Before
    public void serveReply() throws Exception {
        // Port 0 lets the system pick a free port; the real port is read back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // The status is always 200 with the set body, so each outcome comes from parsing alone
            // and not from HttpAsyncTask's status markers.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // JUnit runs AppFlow's @Before first, so this replaces the URL set there and points every
        // Api request at this server.
        Api._baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Each test starts with a LoginActivity that is created, resumed and visible.
        Robolectric.setupActivity(LoginActivity.class);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Sends the command with this reply; true when ApiControl reports success. */
    boolean answer(String result, Consumer<ApiCallback> command) throws InterruptedException {
        reply = result;
        // Held in an array slot so the lambda can set it; null means the callback has not run yet.
        Boolean[] sts = {null};
        command.accept((id, ok, submes) -> sts[0] = ok);
        // An AlertDialog ends the wait even if the callback never ran, and false is returned in
        // that case.
        await(() -> sts[0] != null || ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return Boolean.TRUE.equals(sts[0]);
    }

    @Test
    public void athleteColumnsFollowOrderAndStepsDispOrder() throws Exception {
        // Columns arrive in order 3, 1, 2 and steps in disp_order 2, 3, 1. The third column lacks
        // list_field and block, and the reception times are a date text, a plain word and null.
        answer("{\"result\":{\"return_code\":\"OK\",\"athlete_id\":\"A1\",\"entry_columns\":["
                + "{\"title\":\"c\",\"content\":\"3\",\"order\":3,\"list_field\":null,\"block\":2},"
                + "{\"title\":\"a\",\"content\":\"1\",\"order\":1,\"list_field\":\"name\",\"block\":1},"
                + "{\"title\":\"b\",\"content\":\"2\",\"order\":2}],\"entry_steps\":["
                + "{\"id\":12,\"name\":\"s2\",\"disp_order\":2,\"status\":true,\"reception_time\":\"2026-12-01 08:30\"},"
                + "{\"id\":13,\"name\":\"s3\",\"disp_order\":3,\"status\":true,\"reception_time\":\"later\"},"
                + "{\"id\":11,\"name\":\"s1\",\"disp_order\":1,\"status\":false,\"reception_time\":null}]}}",
                callback -> Api.GetInstance().Status("A1", callback));
        ApiSession.AthleteObject athlete = Api._session.athlete;
        String[] titles = new String[athlete.columns.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = athlete.columns.get(i).title;
        }
        // The columns end up sorted by order: 1, 2, 3 gives a, b, c.
        assertArrayEquals(new String[] {"a", "b", "c"}, titles);
        // Column a's list_field, name, is what histories holds first.
        assertEquals("name", athlete.histories.get(0).listField);
        // Steps are sorted by disp_order, so id 11, with disp_order 1, comes first.
        assertEquals(11, athlete.steps[0].id);
        assertNull(athlete.steps[0].receptionTime);
        // The second step's time text parses to a Date that formats back to the same month, day,
        // hour and minute.
        assertEquals("12/01 08:30", new SimpleDateFormat("MM/dd HH:mm").format(athlete.steps[1].receptionTime));
        // A time text that cannot be parsed leaves receptionTime null and does not fail the reply.
        assertNull(athlete.steps[2].receptionTime);
    }

    @Test
    public void loginReadsBarAsBarcodeAndAnythingElseAsQr() throws Exception {
        // Each pair is the JSON check_type and the enum name expected; NFC, which is not BAR, also
        // becomes SCAN_QR.
        for (String[] type : new String[][] {{"BAR", "SCAN_BARCODE"}, {"QR", "SCAN_QR"}, {"NFC", "SCAN_QR"}}) {
            answer("{\"result\":{\"return_code\":\"OK\",\"authorized_key\":\"k\",\"user_name\":\"u\",\"race_name\":\"r\","
                    + "\"race_steps\":{\"id\":5,\"name\":\"n\",\"disp_order\":1,\"check_type\":\"" + type[0]
                    + "\",\"use_double_check\":false}}}", callback -> Api.GetInstance().Login("id", "pw", callback));
            assertEquals(type[1], Api._session.login.raceSteps[0].check_type.name());
            // The id of the login's step, 5, becomes the selected step.
            assertEquals(5, Api._session.sel.selectStepId);
        }
    }

    @Test
    public void replyWithoutResultShowsTheConnectionError() throws Exception {
        // A reply with no result member counts as a failure and shows the canceled-API error.
        assertFalse(answer("{}", callback -> Api.GetInstance().Check(callback)));
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(error.getContext().getString(R.string.error_canceled_api), message(error));
        click(error.getButton(Dialog.BUTTON_POSITIVE));
    }
}
