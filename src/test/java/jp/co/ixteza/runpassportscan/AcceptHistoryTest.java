/*
 * Checks that AcceptHistory, given four receptions through newAccept and AddAccept, keeps one
 * entry per athlete and step, with the newest first.
 */
package jp.co.ixteza.runpassportscan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import jp.co.ixteza.runpassportscan.Model.ApiSession;

public class AcceptHistoryTest {
    @Test
    public void keepsOneEntryPerAthleteAndStepNewestFirst() {
        ApiSession.AcceptHistory history = new ApiSession().history;
        for (String entry : new String[] {"A0001@11", "A0002@11", "A0001@12", "A0001@11"}) {
            ApiSession.AcceptHistory.AcceptObject accept = history.newAccept();
            accept.athleteId = entry.split("@")[0];
            accept.stepId = Integer.parseInt(entry.split("@")[1]);
            history.AddAccept(accept);
        }
        List<String> order = new ArrayList<>();
        for (ApiSession.AcceptHistory.AcceptObject accept : history.list) {
            order.add(accept.athleteId + "@" + accept.stepId);
        }
        // The repeated A0001@11 is added last, so it leads, and its earlier copy is gone: four
        // adds leave three entries.
        assertEquals(List.of("A0001@11", "A0001@12", "A0002@11"), order);
    }
}
