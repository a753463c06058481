/*
 * Holds one scanning session's state as a serializable object graph: login data with its race
 * steps, the selected step, the currently loaded athlete, a newest-first history of accepted
 * check-ins, and the most recent QR and athlete id. Every nested type is an inner (non-static)
 * class. Instances are therefore made through an owning object, as the factory methods such as
 * login.newStep() do. Each instance also carries a reference to its enclosing object, which is
 * serialized along with it. The Context field is transient and is not written out.
 */
package jp.co.ixteza.runpassportscan.Model;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.ixteza.runpassportscan.Api.ApiControl;

public class ApiSession implements Serializable {
    /**
     * Transient, so serializing the session skips the Context; after deserialization it is null
     * until it is set again.
     */
    public transient Context activity;
    public ApiSession() {
        login = new LoginObject();
        // Starts with a single default step (empty name, id 0, display order 0), so raceSteps
        // holds one usable entry before login data is loaded.
        login.raceSteps = new LoginObject.RaceStep[1];
        login.raceSteps[0] = login.newStep();
        sel = new SelectObject();
        athlete = new AthleteObject();
        history = new AcceptHistory();
        doubleCheckInQr = false;
        recentQr = null;
        recentAthleteId = null;
    }
    public LoginObject login;
    public AthleteObject athlete;
    public AcceptHistory history;
    public SelectObject sel;
    public boolean doubleCheckInQr;
    public String recentQr;
    public String recentAthleteId;

    public class AcceptHistory implements Serializable {
        public AcceptHistory() {
            list = new ArrayList<AcceptObject>();
        }
        public AcceptObject newAccept() {
            AcceptObject data = new AcceptObject();
            return data;
        }
        /**
         * Removes any earlier entry with the same athlete id and step id, then inserts at index 0.
         * Entries added this way keep the list newest first, with one entry per athlete/step pair.
         * Example: [A("1",2), B("3",1)] plus C("1",2) becomes [C, B].
         */
        public void AddAccept(final AcceptObject obj) {
            removeAthlete(obj.athleteId, obj.stepId);
            list.add(0, obj);
        }
        public void removeAthlete(final String athleteid, final int stepid) {
            // Matches are collected first and removed afterwards, because removing from list
            // inside the for-each would throw ConcurrentModificationException. AcceptObject does
            // not override equals, so list.remove drops exactly those collected objects.
            List<AcceptObject> dellist = new ArrayList<ApiSession.AcceptHistory.AcceptObject>();
            for (AcceptObject a : list) {
                if (a.athleteId.equals(athleteid) && a.stepId == stepid) {
                    dellist.add(a);
                }
            }
            if (dellist.size() > 0) {
                for (AcceptObject a : dellist) {
                    list.remove(a);
                }
            }
        }
        public class AcceptObject implements Serializable {
            public String athleteId;
            public String athleteName;
            public String numberCard;
            public int stepId;
            public String stepName;
            public Date accepted;
        }
        public List<AcceptObject> list;
    }

    public class SelectObject implements Serializable {
        public SelectObject() {
            // Is -1 before any step is chosen, which differs from the default step id 0.
            selectStepId = -1;
        }
        public int selectStepId;
    }

    public class LoginObject implements Serializable {
        public LoginObject() {
            login_id = "";
            raceName = "";
            authorizedKey = "";
            userName = "";
        }
        public String login_id;
        public String raceName;
        public String authorizedKey;
        public String userName;
        public RaceStep newStep() {
            RaceStep data = new RaceStep();
            return data;
        }
        public class RaceStep implements Serializable {
            public RaceStep() {
                name = ""; id = 0; dispOrder = 0;
            }
            public String name;
            public int id;
            public int dispOrder;
            public ApiControl.ScanType check_type;
            public boolean use_double_check;
            public int viewId, viewId2, viewId3;
        }
        public RaceStep[] raceSteps;
    }

    public class AthleteObject implements Serializable {
        public AthleteObject() {
            athleteId = "";
            numberCard = "";
            status = 0;
            columns = new ArrayList<AthleteColumn>();
            histories = new ArrayList<HistoryColumn>();
        }
        /**
         * Resets columns and histories to fresh empty lists and sets status to Integer.MAX_VALUE
         * rather than the constructor's 0; athleteId, numberCard and steps keep their values.
         */
        public void Clear() {
            columns = new ArrayList<AthleteColumn>();
            histories = new ArrayList<HistoryColumn>();
            status = Integer.MAX_VALUE;
        }
        public String athleteId;
        public String numberCard;
        public int status;

        public AthleteColumn newColumn() {
            AthleteColumn item = new AthleteColumn();
            return item;
        }
        public HistoryColumn newHistory() {
            HistoryColumn item = new HistoryColumn();
            return item;
        }
        public AthleteStep newStep() {
            AthleteStep item = new AthleteStep();
            return item;
        }
        public List<AthleteColumn> columns;
        public List<HistoryColumn> histories;
        /**
         * Not set by the constructor, so it stays null until assigned; its entries are built with
         * newStep.
         */
        public AthleteStep[] steps;
    }

    public class AthleteColumn implements Serializable {
        public AthleteColumn() {
            block = 1;
            order = -1;
        }
        public String title;
        public String content;
        public String listField;
        public int block;
        public int order;
    }
    public class HistoryColumn implements Serializable {
        public String listField;
        public String content;
    }
    public class AthleteStep implements Serializable {
        public AthleteStep() {
            id = 0;
            status = false;
            dispOrder = 0;
        }
        public int id;
        public String name;
        public boolean status;
        public int dispOrder;
        public Date receptionTime;
    }
}
