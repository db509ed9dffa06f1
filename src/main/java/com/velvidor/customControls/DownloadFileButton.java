/*
 * A button that shows a downloadable file's name and size with an attachment icon, and opens the
 * file's path with an ACTION_VIEW intent when tapped. setFile must be called before the first draw
 * or click, because both read downloadFile without a null check.
 */
package com.velvidor.customControls;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.velvidor.browser.v1.R;
import com.velvidor.helpers.FileHelper;
import com.velvidor.model.DownloadFile;

public class DownloadFileButton extends Button implements View.OnClickListener {

    private DownloadFile downloadFile;

    public DownloadFileButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public DownloadFileButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DownloadFileButton(Context context) {
        super(context);
        init();
    }

    public void setFile(DownloadFile file) {
        this.downloadFile = file;
    }

    private void init() {
        // The button registers itself, so a later setOnClickListener call replaces this handler.
        this.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // Which app opens depends on the URI parsed from the path.
        i.setData(Uri.parse(downloadFile.getPath()));
        getContext().startActivity(i);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Text, icon, padding, background and size are reapplied on every draw, so changes made
        // elsewhere to any of these are overwritten at the next draw.
        super.setText(FileHelper.getDownloadFileInfo(downloadFile.getDownloadFileSize(), downloadFile.getDownloadFileName()));
        Drawable img = getContext().getResources().getDrawable(R.drawable.ic_menu_attachment);
        super.setCompoundDrawablePadding(5);
        super.setBackgroundDrawable(null);
        super.setTextSize(14);
        super.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
    }
}
