/*
 * Drives the history dialog from the toolbar menu after real scans. It starts empty, then lists
 * receptions newest first and opens an athlete's result page from a row. On that page a step's
 * cancel button asks for confirmation and takes the reception back, which removes the athlete from
 * Api._session.history.
 */
package jp.co.ixteza.runpassportscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import jp.co.ixteza.runpassportscan.Api.Api;
import jp.co.ixteza.runpassportscan.Model.AthleteListItem;

public class HistoryTest extends AppFlow {
    ListView historyList() {
        // The list belongs to the latest dialog, so this works only while the history dialog is on
        // top.
        return ShadowDialog.getLatestDialog().findViewById(R.id.athlete_list_view);
    }

    void openFromHistory(int position) throws InterruptedException {
        ListView list = historyList();
        // Builds the row's view and clicks it as a tap would; the position also serves as the row
        // id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        awaitReply();
    }

    @Test
    public void historyListsReceptionsNewestFirstAndOpensTheirResult() throws Exception {
        signIn("uketuke", "pass-uketuke");
        menu(R.id.action_history);
        // Before any scan, the dialog shows its empty message.
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.emptyMessage).getVisibility());
        // Closes the empty history dialog before scanning starts.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.backButton2));

        scan("RP-QR-A0001");
        // The next button returns to scanning so a second athlete can be read.
        click(frame.findViewById(R.id.nextButton));
        scan("RP-QR-A0002");
        menu(R.id.action_history);
        ListView list = historyList();
        assertEquals(2, list.getAdapter().getCount());
        // A0002 was scanned last, so it is row 0.
        assertEquals("A0002", ((AthleteListItem) list.getAdapter().getItem(0)).athleteId);

        // Row 1 is A0001, the older reception.
        openFromHistory(1);
        View result = result();
        assertEquals(frame.getString(R.string.result_default_title), text(result.findViewById(R.id.result_fragment_title)));
        // The fifth column row's content view holds the athlete's name.
        assertEquals("山田 太郎", text(((LinearLayout) result.findViewById(R.id.athleteColumns)).getChildAt(4).findViewWithTag("content")));
        // Opened from history, the next button reads as back.
        assertEquals(frame.getString(R.string.back_button), text(frame.findViewById(R.id.nextButton)));
        click(frame.findViewById(R.id.nextButton));
        // Back returns to the history dialog, which still lists both receptions.
        assertEquals(2, historyList().getAdapter().getCount());
    }

    @Test
    public void cancelAsksThenTakesTheReceptionBack() throws Exception {
        signIn("uketuke", "pass-uketuke");
        scan("RP-QR-A0001");
        menu(R.id.action_history);
        openFromHistory(0);
        // Child 0 of the steps layout is the first step's row; its mark and cancel views are found
        // by tag.
        View firstStep = ((LinearLayout) result().findViewById(R.id.athleteSteps)).getChildAt(0);
        click(firstStep.findViewWithTag("cancel"));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("受付を取り消します。よろしいですか？", message(ask));
        // Confirming the question sends the cancel request.
        click(ask.getButton(Dialog.BUTTON_POSITIVE));
        awaitReply();

        firstStep = ((LinearLayout) result().findViewById(R.id.athleteSteps)).getChildAt(0);
        // After the cancel, the step's mark and cancel button become INVISIBLE and keep their
        // space.
        assertEquals(View.INVISIBLE, firstStep.findViewWithTag("mark").getVisibility());
        assertEquals(View.INVISIBLE, firstStep.findViewWithTag("cancel").getVisibility());
        // The reception is also gone from the local history.
        assertFalse(Api._session.history.list.stream().anyMatch(h -> h.athleteId.equals("A0001")));
    }
}
