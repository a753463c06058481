/*
 * Base class for the end-to-end tests. Before each test it logs every sound a MediaPlayer is
 * given, grants camera permission, points Api at the local race API process and waits for that
 * process to reset. The helpers then drive the real activities as a user would: sign in, pick menu
 * items, tap views and feed codes to the barcode view's callback. Each helper waits by idling the
 * main looper until the asynchronous API reply has landed.
 */
package jp.co.ixteza.runpassportscan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.ixteza.runpassportscan.Api.Api;
import jp.co.ixteza.runpassportscan.ViewUtil.HoldableViewPager;

/**
 * Runs the app as the manifest joins it, against the race API stand-in in stubs/, which the first
 * test starts once on a free port of 127.0.0.1. Every test begins with the stand-in reset.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppFlow {
    static final List<DataSource> sounds = new ArrayList<>();
    LoginActivity loginForm;
    ActivityController<FrameActivity> frameController;
    FrameActivity frame;

    /**
     * Starts the process once per JVM: the URL is kept in a system property, so later tests reuse
     * it, and a race.api.url set from outside skips the start.
     */
    static String standIn() throws Exception {
        String url = System.getProperty("race.api.url");
        if (url == null) {
            // Runs the single-file stub source with port 0 and stderr merged, so the first line it
            // prints on either stream is taken as the URL.
            Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RaceApiStub.java", "0")
                    .redirectErrorStream(true).start();
            // The child process is destroyed when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
            // readLine blocks until the process prints its first line.
            url = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
            System.setProperty("race.api.url", url);
        }
        return url;
    }

    @Before
    public void startWithResetStandIn() throws Exception {
        sounds.clear();
        // Every data source is logged, and the MediaInfo gives each player a 200 ms duration with
        // no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(source);
            return new ShadowMediaPlayer.MediaInfo(200, 0);
        });
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Must be set before the reset request below, which is sent to Api._baseUrl.
        Api._baseUrl = standIn();
        resetStandIn();
    }

    static void resetStandIn() throws InterruptedException {
        boolean[] reset = {false};
        // The flag turns true only on a successful reply; if it never does, await fails the test.
        Api.GetInstance().ResetForTest((id, sts, submes) -> reset[0] = sts);
        await(() -> reset[0]);
    }

    /** Idles the main looper until the condition holds, for ten seconds at most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms make the ten seconds; the looper is idled each round, so work posted
        // from worker threads, such as onPostExecute, gets to run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("waited in vain", condition.getAsBoolean());
    }

    /** Waits until the request's spinner is gone or a dialog stands over it. */
    static void awaitReply() throws InterruptedException {
        // The wait ends once the latest dialog is not a ProgressDialog or is no longer showing;
        // with no dialog at all it ends at once.
        await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
    }

    static DataSource sound(int raw) {
        // Builds the android.resource URI of a raw resource by its id, for comparison with the
        // entries of sounds.
        return DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + raw);
    }

    void signInForm(String id, String password) throws InterruptedException {
        loginForm = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) loginForm.findViewById(R.id.login_id)).setText(id);
        ((EditText) loginForm.findViewById(R.id.password)).setText(password);
        // The click sends the login request, and awaitReply waits until its spinner is gone.
        loginForm.findViewById(R.id.sign_in_button).performClick();
        awaitReply();
    }

    FrameActivity signIn(String id, String password) throws InterruptedException {
        signInForm(id, password);
        // Builds FrameActivity from the Intent the login screen started, taken off the shadow's
        // queue of started activities.
        frameController = Robolectric.buildActivity(FrameActivity.class, shadowOf(loginForm).getNextStartedActivity()).setup();
        frame = frameController.get();
        // Runs the work the frame posted while it was starting.
        shadowOf(Looper.getMainLooper()).idle();
        return frame;
    }

    /** Picks an item of the toolbar's menu, as a tap on it does. */
    void menu(int item) {
        ((Toolbar) frame.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
        // Idles so the work posted by the menu action has run before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    <T extends Fragment> T page(int position) {
        ViewPager pager = frame.findViewById(R.id.container);
        // Asks the pager's adapter for the fragment at that position; the unchecked cast relies on
        // the caller choosing the right T.
        return (T) ((FrameActivity.SectionsPagerAdapter) pager.getAdapter()).findFragmentByPosition(pager, position);
    }

    /** The result page's view. */
    View result() {
        return page(HoldableViewPager.VIEW_PAGE_RESULT).getView();
    }

    /** A base URL on a port of 127.0.0.1 that nothing listens on. */
    static String unreachableApi() throws IOException {
        // The port was free when bound and is closed on return, so connections to it are normally
        // refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            return "http://127.0.0.1:" + closed.getLocalPort() + "/api/";
        }
    }

    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The barcode view's decodeSingle callback, as the camera's decoder would call it. */
    BarcodeCallback scanner() {
        CompoundBarcodeView view = page(HoldableViewPager.VIEW_PAGE_QR).getView().findViewById(R.id.barcodeView);
        // Read by reflection because the inner BarcodeView keeps it in a private field named
        // callback.
        return ReflectionHelpers.getField(view.getBarcodeView(), "callback");
    }

    void scan(String code) throws InterruptedException {
        // A QR_CODE result with no raw bytes, points or image; the callback sends the code, and
        // awaitReply waits for the reply.
        scanner().barcodeResult(new BarcodeResult(new Result(code, null, null, BarcodeFormat.QR_CODE), null));
        awaitReply();
    }
}
