/*
 * Shows one buyer feedback and lets the seller answer it. init takes the Feedback passed under
 * "feedback_obj" and loadFeedback fetches a fresh copy from its URL, and only that fetch fills the
 * views through initFeedback. A non-empty answer is sent by PUT, and a successful reply triggers
 * another load, which then finds an answer and locks the form. Without a network neither request
 * runs and nothing is shown.
 */
package com.velvidor.activities.seller;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.velvidor.activities.base.BaseActionBarProtectedActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.enums.FeedbackTypes;
import com.velvidor.helpers.ControlHelper;
import com.velvidor.helpers.DateTimeHelper;
import com.velvidor.helpers.HttpResponseHelper;
import com.velvidor.helpers.StringHelper;
import com.velvidor.model.Feedback;
import com.velvidor.model.request.FeedbackRequest;
import com.velvidor.utils.SecurityHelper;
import com.velvidor.utils.Utils;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

public class SellerFeedbackDetailsActivity extends BaseActionBarProtectedActivity {

    /**
     * Replaced by each successful load, so it always holds the last server copy.
     */
    Feedback feedback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void init() {
        // The extra must be present, since loadFeedback reads its URL right away.
        feedback = (Feedback) getIntent().getSerializableExtra("feedback_obj");
        loadFeedback();
    }

    private void initFeedback() {
        // The order ID and date are shown, so a feedback without an order closes the screen.
        if (feedback == null || feedback.getOrder() == null) {
            finish();
            return;
        }
        // For an order ID of 42 this shows "Order# 42".
        setTextViewText(R.id.tvOrderDetailsOrderID, String.format("Order# %1$s", Integer.toString(feedback.getOrder().ID)));
        // "hh" is the 12-hour clock with no AM/PM marker, so 14:05 is shown as 02:05.
        setTextViewText(R.id.tvOrderDetailsDate, DateTimeHelper.getDateTimeStringByFormat(feedback.getOrder().CreatedDate, "dd MMM yyyy hh:mm"));
        setTextViewText(R.id.txtFeedbackComment, feedback.getBuyerComment());
        RatingBar rbRating = (RatingBar) findViewById(R.id.rbRating);
        rbRating.setRating(feedback.getSummaryRating());

        if (feedback.getType() == FeedbackTypes.Product) {
            // The product section is made visible only for product feedback; for other types it
            // keeps its layout state.
            LinearLayout llFeedbackProduct = (LinearLayout) findViewById(R.id.llFeedbackProduct);
            llFeedbackProduct.setVisibility(View.VISIBLE);

            setTextViewText(R.id.tvFeedbackProductName, feedback.getProductName());
        }

        final Button btnAnswer = (Button) findViewById(R.id.btnAnswer);
        final EditText etComment = (EditText) findViewById(R.id.etComment);

        // The click handler is attached only while there is no answer yet. After an answer exists,
        // the text is shown read-only and the button is hidden.
        if (!feedback.hasAnswer()) {
            btnAnswer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The tapped button's window token serves even when no view has focus.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    FeedbackRequest feedbackRequest = new FeedbackRequest();

                    // An empty comment sends no request and shows no message.
                    if(!StringHelper.isNullOrEmpty(etComment.getText().toString())) {
                        feedbackRequest.comment = etComment.getText().toString();
                        postAnswer(feedbackRequest);
                    }
                }
            });
        } else {
            etComment.setText(feedback.getSellerAnswer());
            etComment.setEnabled(false);
            etComment.setBackgroundColor(getResources().getColor(R.color.WHITE));
            btnAnswer.setVisibility(View.GONE);
        }

    }

    /**
     * Sends the answer as a JSON body with Basic auth from localUser. Without a network nothing
     * happens.
     */
    private void postAnswer(FeedbackRequest feedbackRequest) {
        if(Utils.isNetworkAvailable(getApplicationContext())) {
            final ProgressDialog progressDialog = ControlHelper.showCustomDialog(SellerFeedbackDetailsActivity.this, R.string.updating);
            Ion.with(getApplicationContext()) // PUT operation
                    .load("PUT", feedback.getPostFeedbackURL())
                    .setHeader("Authorization", SecurityHelper.getB64Auth(localUser.Login, localUser.Password))
                    .setJsonObjectBody(feedbackRequest)
                    .asJsonObject()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<JsonObject>>() {
                        @Override
                        public void onCompleted(final Exception e, final Response<JsonObject> result) {
                            progressDialog.dismiss();
                            if(e == null) {
                                if(HttpResponseHelper.isResponseJsonOk(result)){
                                    // Reloading gives hasAnswer() true, so initFeedback disables
                                    // the field and hides the button.
                                    loadFeedback();
                                }
                            }
                        }
                });
        }
    }

    private void loadFeedback() {
        if(Utils.isNetworkAvailable(getApplicationContext())) {
            final ProgressDialog progressDialog = ControlHelper.showCustomDialog(SellerFeedbackDetailsActivity.this, R.string.loading);
            Ion.with(getApplicationContext())
                    .load(feedback.getFeedbackURL())
                    .asJsonObject()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<JsonObject>>() {
                        @Override
                        public void onCompleted(final Exception e, final Response<JsonObject> result) {
                            progressDialog.dismiss();
                            if(e == null) {
                                if(HttpResponseHelper.isResponseJsonOk(result)) {
                                    // Builds the Feedback from the JSON response, and initFeedback
                                    // then renders it.
                                    feedback = new Feedback(result.getResult());
                                    initFeedback();
                                }
                            }
                        }
                    });
        }
    }

    public void onClickSellerDetails(View v) {
        // Opens the order details with the order of the currently held feedback and the seller.
        if(feedback != null) {
            Intent i = new Intent(this, SellerOrderDetailsActivity.class);
            i.putExtra("sellerUser_obj", sellerUser);
            i.putExtra("order_obj", feedback.getOrder());
            startActivity(i);
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_seller_feedback_details;
    }
}
