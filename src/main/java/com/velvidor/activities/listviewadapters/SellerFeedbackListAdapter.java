/*
 * Shows feedback entries for a seller. Each row has the date and text of the entry's first
 * comment, its summary rating, the product name or "Seller Rating", and a pale red background when
 * the entry has an answer. Unlike the other adapters it extends BaseAdapter, so getCount, getItem
 * and getItemId all read dataSource directly, and updateValues swaps that list and redraws.
 */
package com.velvidor.activities.listviewadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.velvidor.browser.v1.R;
import com.velvidor.enums.FeedbackTypes;
import com.velvidor.helpers.DateTimeHelper;
import com.velvidor.model.Feedback;

import java.util.List;

public class SellerFeedbackListAdapter extends BaseAdapter {

    Context context;
    /**
     * Public and may be null; getCount treats null as empty, so the list then shows no rows.
     */
    public List<Feedback> dataSource;

    public SellerFeedbackListAdapter(Context context, List<Feedback> fullList) {
        this.context = context;
        this.dataSource = fullList;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;

        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.list_view_feedback_item, parent, false);
            //get view elements to local holder
            holder = new ViewHolder();
            holder.tvDate = (TextView) rowView.findViewById(R.id.tvDate);
            holder.tvComment = (TextView) rowView.findViewById(R.id.tvComment);
            holder.tvFeedbackType = (TextView) rowView.findViewById(R.id.tvFeedbackType);

            holder.rbRating = (RatingBar) rowView.findViewById(R.id.rbRating);


            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        //set data
        Feedback feedback = dataSource.get(position);
        // Each Feedback must have at least one comment, because both date and text come from the
        // comment at index 0; the date shows only month and day.
        holder.tvDate.setText(DateTimeHelper.getDateTimeStringByFormat(feedback.getComments().get(0).getCreated(), "MM/dd"));
        holder.rbRating.setRating(feedback.getSummaryRating());
        holder.tvComment.setText(feedback.getComments().get(0).getComment());

        // Both colors are set explicitly so a recycled row does not keep REDPALE from an answered
        // entry.
        int color = context.getResources().getColor(feedback.hasAnswer() ? R.color.REDPALE : R.color.WHITE);
        rowView.setBackgroundColor(color);

        holder.tvFeedbackType.setText(
                feedback.getType() == FeedbackTypes.Product ?
                        feedback.getProductName() : "Seller Rating");


        return rowView;
    }

    static class ViewHolder {
        TextView tvDate;
        TextView tvComment;
        RatingBar rbRating;
        TextView tvFeedbackType;
    }

    public void updateValues(List<Feedback> fullList) {
        // A null or empty list is ignored, so the current rows stay on screen rather than being
        // cleared.
        if (fullList != null && fullList.size() > 0) {
            this.dataSource = fullList;
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return this.dataSource == null || this.dataSource.size() <= 0 ? 0 : this.dataSource.size();

    }


    @Override
    public Feedback getItem(int position) {
        return this.dataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the feedback's own id, not its position.
        return dataSource.get(position).getId();
    }
}
