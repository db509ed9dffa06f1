/*
 * Builds a mailto intent from the subject and message fields and hands it to a chooser, so the
 * user picks the mail app. The fields are found in init, so init must have run before
 * onClickSendEmail can read them.
 */
package com.velvidor.activities.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.velvidor.activities.base.BaseActionBarActivity;
import com.velvidor.browser.v1.R;

/**
 * "Contact us" form: the subject and message are handed to a mail app addressed to support.
 */
public class SendEmailActivity extends BaseActionBarActivity {
    private static final String SUPPORT_EMAIL = "support@helpdesk.example";

    EditText etEmailSubject;
    EditText etEmailMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void init() {
        etEmailSubject = (EditText) findViewById(R.id.etEmailSubject);
        etEmailMessage = (EditText) findViewById(R.id.etEmailMessage);
    }

    public void onClickSendEmail(View v) {
        // ACTION_SENDTO with a mailto URI offers only apps that handle mail addresses in the
        // chooser.
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + SUPPORT_EMAIL));
        i.putExtra(Intent.EXTRA_SUBJECT, etEmailSubject.getText().toString());
        i.putExtra(Intent.EXTRA_TEXT, etEmailMessage.getText().toString());
        startActivity(Intent.createChooser(i, "Send email"));
        // The form closes as soon as the chooser starts, so its text is gone even if the user
        // backs out of the mail app.
        finish();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_send_email;
    }
}
