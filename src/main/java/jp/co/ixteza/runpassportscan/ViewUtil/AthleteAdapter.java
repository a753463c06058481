/*
 * Backs a list of AthleteListItem rows. Callers fill the internal list with addItem or empty it
 * with removeAll, and getView binds each item to a recycled list_item row through a ViewHolder.
 * Neither mutator calls notifyDataSetChanged, so callers must call it after changing the data for
 * the list to redraw.
 */
package jp.co.ixteza.runpassportscan.ViewUtil;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import jp.co.ixteza.runpassportscan.Model.AthleteListItem;
import jp.co.ixteza.runpassportscan.R;

public class AthleteAdapter extends BaseAdapter {
    private ArrayList<AthleteListItem> mData = new ArrayList<AthleteListItem>();
    private LayoutInflater mInflater;

    public AthleteAdapter(Context context) {
        super();
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // データ参照用

    public void addItem(final AthleteListItem item) {
        mData.add(item);
    }

    public void removeAll() {
        mData.clear();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public AthleteListItem getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across removeAll and re-adding.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // A single row type means every recycled convertView came from list_item and carries a
        // ViewHolder tag.
        return 1;
    }

    /**
     * mDataの中身を取得し、viewに表示していく
     *
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Views are looked up once per inflated row and cached in the tag, so recycled rows skip
        // findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.list_item, parent, false);
            holder.accepted = convertView.findViewById(R.id.accepted);
            holder.stepName = convertView.findViewById(R.id.stepName);
            holder.numberCard = convertView.findViewById(R.id.numberCard);
            holder.athleteName = convertView.findViewById(R.id.athleteName);
            holder.athleteId = convertView.findViewById(R.id.athleteId);
            holder.stepId = convertView.findViewById(R.id.stepId);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // dataの中から1つ取得して
        AthleteListItem value = mData.get(position);
        Date now = new Date();
        if (value.accepted != null) {
            // Formats the time as hours and minutes on a 24-hour clock.
            holder.accepted.setText(DateFormat.format("kk:mm", value.accepted));
        } else {
            // Cleared explicitly; otherwise a recycled row would keep the time of the item it
            // showed before.
            holder.accepted.setText("");
        }
        holder.stepName.setText(value.stepName);
        holder.numberCard.setText(value.numberCard);
        holder.athleteName.setText(value.athleteName);
        holder.athleteId.setText(value.athleteId);
        // Converted to a string because setText(int) would treat the number as a string resource
        // id.
        holder.stepId.setText(Integer.toString(value.stepId));

        return convertView;
    }

    public static class ViewHolder {
        public TextView accepted;
        public TextView stepName;
        public TextView numberCard;
        public TextView athleteName;
        public TextView athleteId;
        public TextView stepId;
    }
}
