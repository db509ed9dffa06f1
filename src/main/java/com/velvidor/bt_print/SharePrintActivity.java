package com.velvidor.bt_print;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvidor.browser.v1.R;
import com.velvidor.bt_print.model.Ticket;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Share target that prints the shared image on the Bluetooth ticket printer. The image is scaled
 * to the ticket width, shown with the shared text, and printed when the user taps Print.
 */
public class SharePrintActivity extends Activity {
    private static final int TICKET_WIDTH = 384;

    private BTPrintManager mBTPrintManager;
    private String mTicketPath;

    /**
     * A SEND intent carrying the image and its description, to be offered in a chooser.
     */
    public static Intent createIntent(String text, Uri image) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM, image);
        share.putExtra(Intent.EXTRA_TEXT, text);
        return share;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_print);

        mBTPrintManager = new BTPrintManager();
        mBTPrintManager.initialize(this);

        TextView tvSharePrintText = (TextView) findViewById(R.id.tvSharePrintText);
        tvSharePrintText.setText(getIntent().getStringExtra(Intent.EXTRA_TEXT));

        Uri imageUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        Bitmap bitmap = loadTicketBitmap(imageUri);
        if (bitmap != null) {
            ((ImageView) findViewById(R.id.ivSharePrintImage)).setImageBitmap(bitmap);
            mTicketPath = saveTicketBitmap(bitmap);
        }
        findViewById(R.id.btnSharePrint).setEnabled(mTicketPath != null);
    }

    /**
     * Reads the shared image and scales it to the printer width, keeping its proportions.
     */
    private Bitmap loadTicketBitmap(Uri imageUri) {
        try {
            InputStream is = getContentResolver().openInputStream(imageUri);
            Bitmap source = BitmapFactory.decodeStream(is);
            is.close();
            if (source == null)
                return null;
            int height = source.getHeight() * TICKET_WIDTH / source.getWidth();
            return Bitmap.createScaledBitmap(source, TICKET_WIDTH, height, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private String saveTicketBitmap(Bitmap bitmap) {
        File ticketFile = new File(getCacheDir(), "share_print.png");
        try {
            FileOutputStream fos = new FileOutputStream(ticketFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            return ticketFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void onClickSharePrint(View v) {
        Ticket ticket = new Ticket();
        ticket.setTicketWidth(TICKET_WIDTH);
        ticket.setTicketPath(mTicketPath);
        mBTPrintManager.printTicket(ticket);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mBTPrintManager.readActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mBTPrintManager.destroy();
    }
}
