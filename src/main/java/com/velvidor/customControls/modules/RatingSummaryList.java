/*
 * Shows a rating summary for a rated entity: a half-step star bar, the average to one decimal, the
 * vote count and up to five feedback entries. setRating builds the view and, the first time,
 * fetches the feedback list from the entity's own URL and caches it in a field; later calls reuse
 * that list. loadFeedbackItemView renders the entries and drives a show-all button that rebuilds
 * the list with every entry.
 */
package com.velvidor.customControls.modules;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.velvidor.browser.v1.R;
import com.velvidor.contracts.IRatingEntity;
import com.velvidor.helpers.DateTimeHelper;
import com.velvidor.helpers.HttpResponseHelper;
import com.velvidor.model.Feedback;
import com.velvidor.model.FeedbackComment;
import com.velvidor.utils.Utils;
import com.google.gson.JsonArray;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;

public class RatingSummaryList extends LinearLayout {
    /**
     * Bound in setRating and used in loadFeedbackItemView, so entries can only be rendered after
     * setRating has run.
     */
    Button btnShowAll;

    public RatingSummaryList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Cached feedback list; null means not yet fetched, so the first setRating call with a
     * positive rating triggers the download.
     */
    ArrayList<Feedback> feedbacks;

    public void setRating(IRatingEntity ratingEntity) {
        // A rating of zero or less adds nothing, not even the summary header.
        if (ratingEntity.getRating() > 0) {
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            View layout = inflater.inflate(R.layout.rating_summary_control, null);

            TextView tvRatingValue = (TextView) layout.findViewById(R.id.tvRatingValue);
            TextView tvRating = (TextView) layout.findViewById(R.id.tvRating);
            btnShowAll = (Button) layout.findViewById(R.id.btnShowAll);

            LinearLayout vRatingBar = (LinearLayout) layout.findViewById(R.id.llRatingBar);

            RatingBar ratingBar = new RatingBar(getContext(), null, android.R.attr.ratingBarStyleSmall);

            ratingBar.setNumStars(5);
            // Half steps let the summary show averages such as 3.5, while each feedback bar below
            // uses whole stars.
            ratingBar.setStepSize(0.5f);

            ratingBar.setIsIndicator(true);
            ratingBar.setRating((float) ratingEntity.getRating());

            vRatingBar.addView(ratingBar);

            // %.1f rounds the average, so 4.66 shows as 4.7.
            tvRatingValue.setText(String.format("%.1f", ratingEntity.getRating()));
            // %2s pads the count to two characters, so 7 votes shows as "Total  7 vote(s)" with
            // two spaces, while 12 shows unpadded.
            tvRating.setText(String.format("Total %2s vote(s)", ratingEntity.getRatingVotes()));

            final LinearLayout llRatingList = (LinearLayout) layout.findViewById(R.id.llRatingList);

            if (feedbacks == null) {
                // With no network and no cached list the entry area stays empty, though the header
                // is still added.
                if (Utils.isNetworkAvailable(getContext())) {
                    Ion.with(getContext())
                            .load(ratingEntity.getFeedbacksURL())
                            .asJsonArray()
                            .withResponse()
                            .setCallback(new FutureCallback<Response<JsonArray>>() {
                                @Override
                                public void onCompleted(Exception e, Response<JsonArray> result) {
                                    if (e == null && HttpResponseHelper.isResponseJsonArrayOk(result)) {
                                        feedbacks = Feedback.getFeedbacks(result.getResult());
                                        // This runs when the reply arrives, after the layout below
                                        // has already been added.
                                        loadFeedbackItemView(inflater, llRatingList, 5);
                                    }
                                }
                            });
                }
            } else {
                loadFeedbackItemView(inflater, llRatingList, 5);
            }

            addView(layout);
        }
    }

    private void loadFeedbackItemView(final LayoutInflater inflater, final LinearLayout container, int max) {
        // remaining items to show; a max of -1 never reaches 0 and shows all
        int i = max;
        // An empty list renders nothing and leaves the show-all button as the layout has it.
        if (feedbacks.size() > 0) {
            for (Feedback feedback : feedbacks) {
                // With max 5, i counts down from 5 and the loop stops once five entries are added.
                if (max != 1 && i == 0)
                    break;

                View layout_item = inflater.inflate(R.layout.feedback_list_item, null);
                TextView tvCommentDate = (TextView) layout_item.findViewById(R.id.tvCommentDate);
                TextView tvComment = (TextView) layout_item.findViewById(R.id.tvComment);

                // Each feedback must carry at least one comment, since only the first supplies the
                // date and text.
                FeedbackComment fc = feedback.getComments().get(0);
                tvCommentDate.setText(DateTimeHelper.getDateTimeStringByFormat(fc.getCreated(), "dd MMM yyyy"));
                tvComment.setText(fc.getComment());

                LinearLayout llCommentRatingBar = (LinearLayout) layout_item.findViewById(R.id.llCommentRatingBar);

                RatingBar rb = new RatingBar(getContext(), null, android.R.attr.ratingBarStyleSmall);

                rb.setNumStars(5);
                rb.setStepSize(1);

                rb.setIsIndicator(true);
                rb.setRating(feedback.getSummaryRating());

                llCommentRatingBar.addView(rb);

                // The answer block is made visible only when an answer exists; otherwise it keeps
                // the layout's visibility.
                if (feedback.hasAnswer()) {
                    LinearLayout llSellerAnswer = (LinearLayout) layout_item.findViewById(R.id.llSellerAnswer);
                    llSellerAnswer.setVisibility(VISIBLE);

                    TextView tvAnswer = (TextView) layout_item.findViewById(R.id.tvAnswer);
                    tvAnswer.setText(feedback.getSellerAnswer());
                }

                container.addView(layout_item);
                i--;
            }

            // With 8 feedbacks and max 5 the button reads "Show all 8 feedbacks"; a tap clears the
            // entries and renders all of them with max -1, which takes the else branch and hides
            // the button.
            if (max != -1 && feedbacks.size() > max) {
                btnShowAll.setVisibility(VISIBLE);
                btnShowAll.setText(String.format("Show all %1s feedbacks", feedbacks.size()));

                btnShowAll.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        container.removeAllViews();

                        loadFeedbackItemView(inflater, container, -1);
                    }
                });
            } else
                btnShowAll.setVisibility(GONE);
        }
    }
}
