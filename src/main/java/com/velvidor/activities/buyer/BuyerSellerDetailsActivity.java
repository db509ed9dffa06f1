/*
 * Fills the seller profile page once, in init, from the seller passed as "seller_obj". Each text
 * field goes through setTextViewTextVisible. The address is joined from its parts by getAddress,
 * the weekly hours are built line by line by getOpeningHours and getDayLine, and the rating view
 * receives the whole seller.
 */
package com.velvidor.activities.buyer;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.velvidor.activities.base.BaseActionBarActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.customControls.modules.RatingSummaryList;
import com.velvidor.helpers.StringHelper;
import com.velvidor.model.OpeningHours;
import com.velvidor.model.Seller;
import com.velvidor.model.WeekDay;
import com.koushikdutta.ion.Ion;

/**
 * Read-only public profile of a seller ("seller_obj"): logo, description, address, contact
 * details, opening hours and rating with feedbacks.
 */
public class BuyerSellerDetailsActivity extends BaseActionBarActivity {

    Seller seller;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void init() {
        seller = (Seller) getIntent().getSerializableExtra("seller_obj");

        actionBar.setTitle(seller.Name);

        ImageView ivSellerImage = (ImageView) findViewById(R.id.ivSellerImage);
        // Without an image the view is hidden rather than left empty.
        if (seller.hasImage()) {
            Ion.with(this).load(seller.getImageURLFull()).withBitmap().intoImageView(ivSellerImage);
        } else {
            ivSellerImage.setVisibility(View.GONE);
        }

        setTextViewText(R.id.tvSellerName, seller.Name);
        setTextViewTextVisible(R.id.tvSellerDescription, seller.Description);
        setTextViewTextVisible(R.id.tvSellerAddress, getAddress());
        setTextViewTextVisible(R.id.tvSellerPhone, seller.Phone);
        setTextViewTextVisible(R.id.tvSellerEmail, seller.Email);
        setTextViewTextVisible(R.id.tvSellerWebsite, seller.Website);
        setTextViewTextVisible(R.id.tvSellerOtherInfo, seller.OtherInfo);

        // Hours are shown only when they exist and are not disabled; otherwise the opening hours
        // view stays as the layout defines it.
        if (seller.WorkingHours != null && !seller.WorkingHours.isDisabled) {
            setTextViewTextVisible(R.id.tvSellerOpeningHours, getOpeningHours(seller.WorkingHours));
        }

        RatingSummaryList rsSellerRating = (RatingSummaryList) findViewById(R.id.rsSellerRating);
        rsSellerRating.setRating(seller);
    }

    /**
     * Joins the non-empty address parts with commas.
     */
    private String getAddress() {
        // Example: Street1 "1 Main St", City null, State "", Zip "12345" and Country "US" give "1
        // Main St, 12345, US"; if every part is empty the result is "".
        String[] parts = {seller.Street1, seller.City, seller.State, seller.Zip, seller.Country};
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (!StringHelper.isNullOrEmpty(part)) {
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append(part);
            }
        }
        return sb.toString();
    }

    private String getOpeningHours(OpeningHours hours) {
        // The method call binds tighter than +, so trim applies only to the Sunday line. It drops
        // that line's newline, and the text ends on Sunday's line.
        return getDayLine("Monday", hours.monday)
                + getDayLine("Tuesday", hours.tuesday)
                + getDayLine("Wednesday", hours.wednesday)
                + getDayLine("Thursday", hours.thursday)
                + getDayLine("Friday", hours.friday)
                + getDayLine("Saturday", hours.saturday)
                + getDayLine("Sunday", hours.sunday).trim();
    }

    private String getDayLine(String dayName, WeekDay day) {
        // Example: open "09:00" and closed "17:00" give "Monday: 09:00 - 17:00\n", and a closed
        // day gives "Monday: Closed\n"; every day passed in must be non-null.
        String time = day.getIsClosed() ? "Closed" : day.getOpenHours().concat(" - ").concat(day.getClosedHours());
        return dayName.concat(": ").concat(time).concat("\n");
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_buyer_seller_details;
    }
}
