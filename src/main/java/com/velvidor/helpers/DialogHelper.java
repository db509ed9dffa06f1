/*
 * Builds and shows the app's dialogs: plain alert boxes, a scan error that can restart the QR
 * scanner, a product sharing card, a report-abuse picker, a list of a seller's abuse reports, and
 * two info dialogs opened from a fragment. Each method creates, fills, wires and shows its dialog
 * in a single call. No state is kept between calls; button listeners work only on the arguments
 * and views captured as final locals.
 */
package com.velvidor.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidor.activities.buyer.Share;
import com.velvidor.browser.v1.R;
import com.velvidor.model.LocalUser;
import com.velvidor.model.Product;
import com.velvidor.model.ReportAbuseModel;
import com.velvidor.model.Seller;
import com.velvidor.utils.AppSettings;
import com.google.zxing.integration.android.IntentIntegrator;
import com.service.ServiceURL;

public class DialogHelper {

    /**
     * Shows errorMessage with a button that starts a new QR code scan from the same activity, so
     * the scan result comes back to that activity. Cancel just closes the box.
     */
    public static void ShowScanAlertError(final Activity activity, String errorMessage) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
        dlgAlert.setMessage((errorMessage));

        dlgAlert.setPositiveButton("Scan again", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                IntentIntegrator integrator = new IntentIntegrator(activity);
                // QR_CODE_TYPES limits the scanner to QR codes.
                integrator.initiateScan(IntentIntegrator.QR_CODE_TYPES);
            }
        });
        dlgAlert.setNegativeButton("Cancel", null);
        dlgAlert.setCancelable(true);
        dlgAlert.create().show();
        dlgAlert.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }});
    }

    /**
     * Toasts the message only when AppSettings.debugMode is on; otherwise it does nothing.
     */
    public static void debugMessage(Context context, String message) {
        if(AppSettings.debugMode) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fatal error box: OK closes the dialog, finishes the activity and clears
     * Share.item_scan_error_msg.
     */
    public static void DisplayError(final Activity activity, String errorMessage) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
        dlgAlert.setMessage(errorMessage);
        dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                activity.finish();
                // reset the scan error message
                Share.item_scan_error_msg = 0;
            }
        });
        // Not cancelable, so back or an outside tap cannot close it. OK is the only way out, which
        // makes sure the activity finishes and the scan error is cleared.
        dlgAlert.setCancelable(false);
        dlgAlert.create().show();
    }

    /**
     * Same box as DisplayError, but OK only closes the dialog and leaves the activity running.
     */
    public static void DisplayAlert(final Activity activity, String errorMessage) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
        dlgAlert.setMessage(errorMessage);
        dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }});
        dlgAlert.setCancelable(false);
        dlgAlert.create().show();
    }

    /**
     * Shows a product card with the name, an optional image, the BTC and local-currency prices,
     * and buttons to close it or share a direct link to the product.
     */
    public static void displayProductSharing(final Context context, final Product product, final Seller seller) {
        // All sizes come from the screen width in pixels. For example, 1080 px gives a card 1080 -
        // 216 = 864 px wide and an image of 360 px.
        final int size = Math.round(DeviceHelper.getScreenWidth(context));
        final Dialog shareDialog = new Dialog(context);
        shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dialog_product_sharing,null);

        final LinearLayout llProductSharing = (LinearLayout) layout.findViewById(R.id.llProductSharing);
        ViewGroup.LayoutParams params = llProductSharing.getLayoutParams();
        // The existing params object is changed in place. The new width, about four fifths of the
        // screen, applies when the dialog lays out the view.
        params.width = size - (size / 5);


        TextView tvProductName = (TextView) layout.findViewById(R.id.tvProductName);
        tvProductName.setText(product.Name);


        // Without an image, the image view keeps whatever its layout defines.
        if (product.hasImage()) {
            final ImageView ivProductImage = (ImageView) layout.findViewById(R.id.ivProductImage);
            ImageHelper.LoadImageCustomSize(ivProductImage, product.getImageURLFull(), (size / 3), context);

        }
        TextView tvTotal = (TextView) layout.findViewById(R.id.tvTotal);
        // The BTC amount is shown as its raw String.valueOf text, with no rounding or formatting.
        tvTotal.setText(String.valueOf(product.Price.AmountBTC));

        TextView tvTotalCurrency = (TextView) layout.findViewById(R.id.tvTotalCurrency);
        // The %1$s format copies the string unchanged. The currency text comes from
        // StringHelper.getPriceString with the amount and symbol.
        tvTotalCurrency.setText(String.format("%1$s", StringHelper.getPriceString(product.Price.Amount, product.Price.Symbol)));

        shareDialog.setContentView(layout);

        Button btnQRClose = (Button) layout.findViewById(R.id.btnQRClose);
        btnQRClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                shareDialog.dismiss();
            }
        });

        Button btnQRShare = (Button) layout.findViewById(R.id.btnQRShare);
        btnQRShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares a title built from the product name and the seller, together with the
                // product's direct link. The dialog stays open afterwards.
                ShareHelper.shareText(context, QRHelper.getQRTitle(product.Name, seller), ServiceURL.getDirectLink(product,context));
            }
        });

        shareDialog.show();
    }

    /**
     * Lets the user pick one reason from the listReportsAbuse array and sends it as an abuse
     * report on seller.
     */
    public static void reportAbuseOverlay(final Context context, final Seller seller) {
        final Dialog reportDialog = new Dialog(context);
        reportDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dialog_report_abuse,null);
        final RadioGroup rbAbuseItems = (RadioGroup)layout.findViewById(R.id.rbAbuseItems);
        String[] list = context.getResources().getStringArray(R.array.listReportsAbuse);
        final RadioButton[] rb = new RadioButton[list.length];
        // Adds one radio button per string in the array. An empty array gives an empty group, and
        // Report then just closes the dialog.
        for(int i=0 ; i < list.length ; i++) {
            rb[i]  = new RadioButton(context);
            rb[i].setTextSize(18);
            // The buttons get no explicit id. RadioGroup assigns one to each as it is added, and
            // getCheckedRadioButtonId later returns that id.
            rbAbuseItems.addView(rb[i]);
            rb[i].setText(list[i]);
        }

        reportDialog.setContentView(layout);

        Button btnClose = (Button) layout.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportDialog.dismiss();
            }
        });

        Button btnReport = (Button)layout.findViewById(R.id.btnReport);
        btnReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int rrChecked = rbAbuseItems.getCheckedRadioButtonId();
                // -1 means no button is checked, and then no report is sent.
                if(rrChecked != -1) {
                    RadioButton rrSelected = (RadioButton)layout.findViewById(rrChecked);
                    // The reason sent is the visible label text of the checked button.
                    ReportAbuseModel ra = new ReportAbuseModel(context, seller, rrSelected.getText().toString());
                    ra.makeReport();
                }
                // The dialog is dismissed in both cases, so Report with nothing chosen only closes
                // it.
                reportDialog.dismiss();
            }
        });
        reportDialog.show();
    }

    /**
     * Lists the reasons of the seller's existing abuse reports in red. It offers to withdraw them
     * all or to go on to the seller.
     */
    public static void showReportAbuseList(final Context context, final Seller seller, final LocalUser localuser) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dialog_seller_report_abuse_list,null);

        LinearLayout llAbuseItems = (LinearLayout)layout.findViewById(R.id.llAbuseItems);
        TextView[] tvReasons = new TextView[seller.reportAbuses.size()];

        // Rows follow the order of seller.reportAbuses. An empty list leaves the area blank but
        // still shows both buttons.
        for(int i=0; i < seller.reportAbuses.size() ; i++) {
            tvReasons[i] = new TextView(context);
            tvReasons[i].setTextSize(18);
            tvReasons[i].setTextColor(context.getResources().getColor(R.color.RED));
            tvReasons[i].setText(seller.reportAbuses.get(i).getReason());
            llAbuseItems.addView(tvReasons[i]);
        }
        Button btnCancel = (Button) layout.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportAbuseModel ra = new ReportAbuseModel(context, seller);
                // Withdraws every report through ReportAbuseModel for localuser, then cancels the
                // dialog.
                ra.cancelAllReports(localuser);
                dialog.cancel();
            }
        });

        Button btnReport = (Button)layout.findViewById(R.id.btnReport);
        btnReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the seller screen through DirectLinkHelper; this dialog is not dismissed
                // here.
                DirectLinkHelper.jumpTo(seller, context);
            }
        });

        // The findViewById calls above search layout directly, so the content can be set last.
        dialog.setContentView(layout);
        dialog.show();
    }

    /**
     * Shows the dialog_info layout with an optional title and text. A null or empty value leaves
     * that view's text as the layout defines it.
     */
    public static void showInfoDialog(Fragment fragment, String title, String text) {
        final Dialog dialog = new Dialog(fragment.getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The fragment must be attached, since both the dialog and the inflater come from
        // getActivity().
        LayoutInflater inflater = (LayoutInflater)fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_info, null, false);
        dialog.setCanceledOnTouchOutside(true);
        // Content is set before the lookups below because dialog.findViewById searches the
        // dialog's content view.
        dialog.setContentView(view);
        // A transparent window background lets only the layout's own background show, instead of
        // the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        if(!StringHelper.isNullOrEmpty(title)) {
            TextView tvDialogInfoTitle = (TextView)dialog.findViewById(R.id.tvDialogInfoTitle);
            tvDialogInfoTitle.setText(title);
        }

        if(!StringHelper.isNullOrEmpty(text)) {
            TextView tvDialogInfoText = (TextView)dialog.findViewById(R.id.tvDialogInfoText);
            tvDialogInfoText.setText(text);
        }

        Button mContinue = (Button) dialog.findViewById(R.id.btnOk);
        mContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Same as the dialog above but for any layout resId; any title and text are left to that
     * layout.
     */
    public static void showInfoDialog(Fragment fragment, int resId) {
        final Dialog dialog = new Dialog(fragment.getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater)fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(resId, null, false);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button mContinue = (Button) dialog.findViewById(R.id.btnOk);
        // The layout may lack btnOk. In that case the dialog closes only by a touch outside or the
        // back key.
        if(mContinue != null) {
            mContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        dialog.show();
    }
}
