/*
 * A group of a rating bar and a label, filled by setRating from a rating value and its vote count.
 */
package com.velvidor.customControls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.velvidor.browser.v1.R;

public class RatingBarWithCount extends LinearLayout {

    TextView tvRating;
    RatingBar rb;
    Context cntx;

    public RatingBarWithCount(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.cntx = context;
    }

    /**
     * The first call inflates the layout into this view; later calls reuse its children.
     */
    public void setRating(double val, int numVotes) {

        if (tvRating == null) {
            View layout = LayoutInflater.from(cntx)
                .inflate(R.layout.ratingbar_with_count, this);

            tvRating = (TextView)layout.findViewById(R.id.tvRating);

            rb = (RatingBar) layout.findViewById(R.id.rb);
        }

        // Only a positive rating shows the label; zero or a negative value hides it and empties
        // the bar. For example, 4.5 with 12 votes shows Rated 4.5 (12 votes) and 4.5 stars.
        if (val > 0) {
            tvRating.setVisibility(View.VISIBLE);
            // The 1 in %1s sets a minimum width of one character, so values print in full.
            tvRating.setText(String.format("Rated %1s (%2s votes)", val, numVotes));
            rb.setRating((float)val);
        } else {
            rb.setRating(0f);
            tvRating.setVisibility(View.GONE);
        }

    }
}
