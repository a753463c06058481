/*
 * Covers the scan flows end to end against the local race API process. On the uketuke account: a
 * QR reception, its repeat and an unknown code, plus direct number input and an athlete who must
 * agree first. On the other accounts: a number card on start, and on check a double check that
 * pairs a QR read with a card read. Results are read from the result page's views, the sounds
 * played and Api._session.history.
 */
package jp.co.ixteza.runpassportscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.journeyapps.barcodescanner.BarcodeCallback;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.ixteza.runpassportscan.Api.Api;
import jp.co.ixteza.runpassportscan.ViewUtil.HoldableViewPager;

public class ScanTest extends AppFlow {
    /**
     * The result page's message text, which states the outcome of the reception.
     */
    String message() {
        return text(result().findViewById(R.id.AthleteAcceptMessage));
    }

    @Test
    public void qrStepReceivesOnceAndRejectsUnknownCodes() throws Exception {
        signIn("uketuke", "pass-uketuke");
        scan("RP-QR-A0001");
        // The first reception of A0001 gives status message 0.
        assertEquals(frame.getString(R.string.result_status_msg_0), message());
        LinearLayout columns = result().findViewById(R.id.athleteColumns);
        assertEquals("フルマラソン", text(columns.getChildAt(0).findViewWithTag("content")));
        // the race's three steps, a separator between each two
        assertEquals(5, ((LinearLayout) result().findViewById(R.id.athleteSteps)).getChildCount());
        // The last sound given to a player is the ok sound.
        assertEquals(sound(R.raw.ok), sounds.get(sounds.size() - 1));
        // The reception enters the local history with the athlete's name.
        assertEquals("山田 太郎", Api._session.history.list.get(0).athleteName);

        click(frame.findViewById(R.id.nextButton));
        scan("RP-QR-A0001");
        // Scanning the same athlete again gives message 1 instead.
        assertEquals(frame.getString(R.string.result_status_msg_1), message());

        click(frame.findViewById(R.id.nextButton));
        // Keeps the current callback to compare with after the error dialog closes.
        BarcodeCallback before = scanner();
        scan("NO-SUCH-CODE");
        AlertDialog invalid = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(frame.getString(R.string.error_invalid_qr), message(invalid));
        click(invalid.getButton(Dialog.BUTTON_POSITIVE));
        // After OK, the barcode view holds a different callback object.
        assertNotSame(before, scanner());
    }

    @Test
    public void barStepReceivesANumberCard() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects each MediaPlayer's shadow as it is created, so the beep's player can be found.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        signIn("start", "pass-start");
        // A number card's code, sent on the start account, gives message 0_2.
        scan("1002");
        assertEquals(frame.getString(R.string.result_status_msg_0_2), message());
        // the beep's player is released once it has played
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 1).getState());
    }

    @Test
    public void directInputSendsTypedNumbersOnly() throws Exception {
        signIn("uketuke", "pass-uketuke");
        // Moves from the QR page to the direct input page.
        click(page(HoldableViewPager.VIEW_PAGE_QR).getView().findViewById(R.id.direct_input_button));
        View input = page(HoldableViewPager.VIEW_PAGE_DIRECT_INPUT).getView();
        Dialog spinnerBefore = ShadowDialog.getLatestDialog();
        // With the field empty, the fail sound plays and no new dialog appears, so no request was
        // sent.
        click(input.findViewById(R.id.dcNextButton));
        assertEquals(sound(R.raw.fail), sounds.get(sounds.size() - 1));
        assertSame(spinnerBefore, ShadowDialog.getLatestDialog());

        EditText number = input.findViewById(R.id.editText);
        // 9999 is a number the server does not know: the no-card panel appears and the field stays
        // disabled until OK.
        number.setText("9999");
        click(input.findViewById(R.id.dcNextButton));
        awaitReply();
        assertEquals(View.VISIBLE, input.findViewById(R.id.noCardDialog).getVisibility());
        assertTrue(!number.isEnabled());
        click(input.findViewById(R.id.ok));
        assertEquals(View.GONE, input.findViewById(R.id.noCardDialog).getVisibility());
        assertTrue(number.isEnabled());

        // A known number is then received the same way as a scan.
        number.setText("1001");
        click(input.findViewById(R.id.dcNextButton));
        awaitReply();
        assertEquals(frame.getString(R.string.result_status_msg_0), message());
    }

    @Test
    public void agreementReceivesTheAthlete() throws Exception {
        signIn("uketuke", "pass-uketuke");
        scan("RP-QR-A0003");
        // A0003 needs agreement first: message 2 shows, and nothing is in history yet.
        assertEquals(frame.getString(R.string.result_status_msg_2), message());
        assertTrue(Api._session.history.list.isEmpty());
        // Agreeing sends the reception, after which it succeeds and the athlete enters history.
        click(result().findViewById(R.id.athleteAgreeButton));
        awaitReply();
        assertEquals(frame.getString(R.string.result_status_msg_0), message());
        assertEquals("A0003", Api._session.history.list.get(0).athleteId);
    }

    /**
     * Starts a double check from the DC top page: the QR read alone gives message 3, the next
     * button asks for the card, and the card's scan is then sent.
     */
    void firstThenCardRead(String qr, String card) throws Exception {
        click(page(HoldableViewPager.VIEW_PAGE_DC_TOP).getView().findViewById(R.id.dcNextButton));
        scan(qr);
        assertEquals(frame.getString(R.string.result_status_msg_3), message());
        assertEquals(frame.getString(R.string.dc_next_bar_button), text(frame.findViewById(R.id.nextButton)));
        click(frame.findViewById(R.id.nextButton));
        scan(card);
    }

    @Test
    public void doubleCheckMatchesCardWithFirstRead() throws Exception {
        signIn("check", "pass-check");
        ViewPager pager = frame.findViewById(R.id.container);
        // The check account opens on the DC top page.
        assertEquals(HoldableViewPager.VIEW_PAGE_DC_TOP, pager.getCurrentItem());
        firstThenCardRead("RP-QR-A0001", "1002");
        // A0001 and card 1002 do not match.
        assertEquals(frame.getString(R.string.dc_ng), text(result().findViewById(R.id.dcResult)));
        click(result().findViewById(R.id.dcOk));
        // dcOk after a mismatch leads back to the card read, and 1001 then matches A0001.
        scan("1001");
        assertEquals(frame.getString(R.string.dc_ok), text(result().findViewById(R.id.dcResult)));
        click(result().findViewById(R.id.dcOk));
        // dcOk after a match returns to the DC top page.
        assertEquals(HoldableViewPager.VIEW_PAGE_DC_TOP, pager.getCurrentItem());

        firstThenCardRead("RP-QR-A0002", "1001");
        assertEquals(frame.getString(R.string.dc_ng), text(result().findViewById(R.id.dcResult)));
        // dcCancel after a mismatch also returns to the top page.
        click(result().findViewById(R.id.dcCancel));
        assertEquals(HoldableViewPager.VIEW_PAGE_DC_TOP, pager.getCurrentItem());
    }
}
