/*
 * Walks the password reset against the test server: an email is sent, the emailed code is typed
 * into a dialog, and the change screen sets the new password. A real login afterwards proves the
 * change took effect. The other two tests cover refusals: an unknown email, a wrong code that
 * brings the code dialog back, passwords that differ, and a token the server does not accept. The
 * helpers askForCode, answer and ok wrap the dialog steps; answer skips the progress dialog so
 * that it returns the dialog the server's reply produced.
 */
package com.velvidor.activities.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velvidor.AccountsFlow;
import com.velvidor.AppTestRunner;
import com.velvidor.Backend;
import com.velvidor.Idle;
import com.velvidor.activities.buyer.SelectModeActivity;
import com.velvidor.activities.seller.SellerOrdersActivity;
import com.velvidor.browser.v1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class ForgotPasswordActivityTest {

    /** Job 30: email (first left empty), the emailed code, the new password twice, then home, where the new password logs in. */
    @Test
    public void sellerRecoversAForgottenPassword() throws Exception {
        // A unique login keeps this seller apart from accounts made by earlier runs.
        String login = AccountsFlow.unique("forgetful");
        Backend.registerSeller(login);
        SelectModeActivity home = AccountsFlow.home();
        AccountsFlow.tap(home, "Forgot password?");
        ForgotPasswordActivity forgot = AccountsFlow.open(shadowOf(home).getNextStartedActivity());

        TextView error = (TextView) forgot.findViewById(R.id.tvError);
        AccountsFlow.tap(forgot, "Continue");
        // An empty email is caught on the screen itself: the error shows, and the next line checks
        // that no dialog, not even a progress one, opened.
        assertEquals(View.VISIBLE, error.getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        AlertDialog codeWindow = askForCode(forgot, login + "@shop.test");
        // Once an email is accepted, the earlier error is hidden again.
        assertEquals(View.GONE, error.getVisibility());
        ((EditText) codeWindow.findViewById(R.id.etText)).setText(AppTestRunner.server().lastResetCode(login));
        ok(codeWindow);
        // A correct code finishes the forgot screen and starts the change screen.
        Idle.until(forgot::isFinishing);

        Intent next = shadowOf(forgot).getNextStartedActivity();
        // The email travels to the change screen as the Change_Password_Email extra.
        assertEquals(login + "@shop.test", next.getStringExtra(ForgotPasswordActivity.Change_Password_Email));
        ChangePaswordActivity change = AccountsFlow.open(next);
        ((EditText) change.findViewById(R.id.etPassword)).setText("fresh1");
        ((EditText) change.findViewById(R.id.etPasswordAgain)).setText("fresh1");
        AccountsFlow.tap(change, "Change password");
        AlertDialog done = answer();
        assertEquals("Password was changed successfully.", shadowOf(done).getMessage().toString());
        ok(done);
        // Confirming success starts the home screen and finishes the change screen.
        assertEquals(SelectModeActivity.class.getName(), shadowOf(change).getNextStartedActivity().getComponent().getClassName());
        assertTrue(change.isFinishing());

        // AccountsFlow.logIn returns the started intent. A seller lands on the orders screen, and
        // the stale-token test shows it returns null when the password is refused.
        Intent in = AccountsFlow.logIn(AccountsFlow.home(), login, "fresh1");
        assertEquals(SellerOrdersActivity.class.getName(), in.getComponent().getClassName());
    }

    /** Job 30: an email nobody has shows the error and asks for no code; a link on the clipboard pastes as text; a wrong code says so and asks for the code again. */
    @Test
    public void unknownEmailAndWrongCodeAreRefused() throws Exception {
        ForgotPasswordActivity forgot = AccountsFlow.open(new Intent(RuntimeEnvironment.getApplication(), ForgotPasswordActivity.class));
        TextView error = (TextView) forgot.findViewById(R.id.tvError);
        ((EditText) forgot.findViewById(R.id.etEmail)).setText(AccountsFlow.unique("nobody") + "@shop.test");
        AccountsFlow.tap(forgot, "Continue");
        // Waits until the progress dialog is hidden, which is how the server's answer about the
        // unknown email shows up.
        Idle.until(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(View.VISIBLE, error.getVisibility());
        // The latest dialog is still the progress one, so no code dialog was opened for the
        // unknown email.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);

        String login = AccountsFlow.unique("typo");
        Backend.registerSeller(login);
        AlertDialog codeWindow = askForCode(forgot, login + "@shop.test");
        ClipboardManager clipboard = (ClipboardManager) forgot.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds a raw URI, not text, and the paste button must still put the link's
        // string into the field.
        clipboard.setPrimaryClip(ClipData.newRawUri("link", Uri.parse("https://shop.test/code/123456")));
        codeWindow.findViewById(R.id.ivPaste).performClick();
        assertEquals("https://shop.test/code/123456", ((EditText) codeWindow.findViewById(R.id.etText)).getText().toString());
        ((EditText) codeWindow.findViewById(R.id.etText)).setText("wrong");
        ok(codeWindow);
        AlertDialog refused = answer();
        // A wrong code brings up a dialog with the codeIsWrong message.
        assertEquals(forgot.getString(R.string.codeIsWrong), shadowOf(refused).getMessage().toString());
        ok(refused);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // OK on the refusal opens a new code dialog, a different instance from the first but with
        // the same prompt, and the forgot screen stays open.
        assertNotSame(codeWindow, again);
        assertTrue(again.isShowing());
        assertEquals("Insert security code from email", shadowOf(again).getMessage().toString());
        assertFalse(forgot.isFinishing());
    }

    /** Job 30: passwords that differ are refused on the screen; a token the server no longer has shows the server's reason. */
    @Test
    public void changePasswordRefusesMismatchAndAStaleToken() throws Exception {
        String login = AccountsFlow.unique("late");
        Backend.registerSeller(login);
        // Starts a reset for this login directly on the server. The screen is then opened with the
        // token "stale", which the server refuses.
        Backend.call("POST", "selleruser/" + login + "/ResetPassword/", null, null, "\"\"");
        ChangePaswordActivity change = AccountsFlow.open(new Intent(RuntimeEnvironment.getApplication(), ChangePaswordActivity.class)
                .putExtra(ForgotPasswordActivity.Change_Password_Email, login)
                .putExtra(ForgotPasswordActivity.Change_Password_Token, "stale"));
        TextView error = (TextView) change.findViewById(R.id.tvError);

        ((EditText) change.findViewById(R.id.etPassword)).setText("fresh1");
        ((EditText) change.findViewById(R.id.etPasswordAgain)).setText("fresh2");
        AccountsFlow.tap(change, "Change password");
        // Mismatched passwords are caught on the screen: the error shows and no dialog opens, so
        // no request is sent.
        assertEquals(View.VISIBLE, error.getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ((EditText) change.findViewById(R.id.etPasswordAgain)).setText("fresh1");
        AccountsFlow.tap(change, "Change password");
        // After the server refuses, the error text becomes the codeIsWrong string.
        Idle.until(() -> change.getString(R.string.codeIsWrong).contentEquals(error.getText()));
        assertFalse(change.isFinishing());
        // The new password must not work, so logIn gives null.
        assertNull(AccountsFlow.logIn(AccountsFlow.home(), login, "fresh1"));
    }

    /** Taps the dialog's positive button. */
    private static void ok(AlertDialog dialog) {
        // Idling the main looper after the click runs the button's handlers, and any dialog they
        // open, before the caller checks anything.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the email, taps Continue and returns the window that asks for the code. */
    private static AlertDialog askForCode(ForgotPasswordActivity forgot, String email) throws Exception {
        ((EditText) forgot.findViewById(R.id.etEmail)).setText(email);
        AccountsFlow.tap(forgot, "Continue");
        return answer();
    }

    /** Waits for the dialog shown once the server has answered. */
    private static AlertDialog answer() throws Exception {
        // The progress dialog shows while the request runs, so it is excluded; only a showing
        // dialog that is not a progress dialog counts as the answer.
        Idle.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
