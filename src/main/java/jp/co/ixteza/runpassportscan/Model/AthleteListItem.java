/*
 * Plain data row for one accepted athlete at one step, as shown by AthleteAdapter.
 */
package jp.co.ixteza.runpassportscan.Model;

import java.util.Date;

public class AthleteListItem {
    public String athleteId;
    public int stepId;
    public String stepName;
    public String athleteName;
    public String numberCard;
    public Date accepted;
}
