/*
 * Draws a ticket into a bitmap and saves it as a PNG file whose path is stored on the Ticket. init
 * fixes the width, builds the header (logo), body (from getItemsToPrint) and footer (date and
 * time) item lists, sizes the bitmap to the sum of their heights and wraps it in a canvas. The
 * build steps then let each item draw itself through the ICanvasPrinter methods, which share
 * mCurrCursorPositionY as a downward cursor. finish writes the file and releases the bitmaps,
 * including the logo decoded in the constructor, so an instance serves one ticket only.
 */
package com.velvidor.bt_print.builder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.format.DateFormat;

import com.velvidor.browser.v1.R;
import com.velvidor.bt_print.printer.AbstractCanvasPrintItem;
import com.velvidor.bt_print.printer.BitmapPrintItem;
import com.velvidor.bt_print.printer.ICanvasPrinter;
import com.velvidor.bt_print.printer.TextPrintItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public abstract class CanvasTicketBuilder extends AbstractTicketBuilder implements ICanvasPrinter {
	
	/**
	 * Text sizes and margins in pixels on the bitmap canvas, used by the footer here and by
	 * subclasses.
	 */
	protected static final int NORMAL_TEXT_SIZE = 16;
	protected static final int BIG_TEXT_SIZE = 24;
	protected static final int MARGIN = 10;
	protected static final int BIG_MARGIN = 15;
	private static final String FEATURE_NAME = "print";
	private static final String FOLDER_NAME = "VelviDor";
	/**
	 * Holds the output folder after init and the full file path after a successful finish.
	 */
	private String mTicketPath;
	private AbstractCanvasPrintItem[] mHeaderItems;
	private AbstractCanvasPrintItem[] mBodyItems;
	private AbstractCanvasPrintItem[] mFooterItems;
	private Bitmap mLogoBitmap;
	private Bitmap mOutputBitmap;
	private Canvas mOutputCanvas;
	private Paint mCommonPaint;
	private Paint mTextPaint;
	private Rect mTextBounds;
	/**
	 * Vertical drawing position in bitmap pixels; it starts at 0 and each draw call moves it down.
	 */
	private int mCurrCursorPositionY;
	
	public CanvasTicketBuilder(Context context) {
		// Decoded once here and recycled in release, so the logo is only valid for one build.
		mLogoBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_logo_black);
	}
	
	@Override
	public final boolean init() {
		// Width in pixels; used as the bitmap width here and as the canvas width when
		// BTPrintManager renders the saved image.
		mTicket.setTicketWidth(384);
		// Folder under external storage made of FOLDER_NAME and FEATURE_NAME; finish creates it
		// when missing.
		mTicketPath = new StringBuilder(Environment.getExternalStorageDirectory()
				.toString())
				.append(File.separator)
				.append(CanvasTicketBuilder.FOLDER_NAME)
				.append(File.separator)
				.append(CanvasTicketBuilder.FEATURE_NAME).toString();
		
		mTextPaint = new Paint();
		mCommonPaint = new Paint();
		mTextBounds = new Rect();
		
		mTextPaint.setColor(Color.BLACK);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setFakeBoldText(true);
		
		// The items must exist before the bitmap is created, because its height is the sum of
		// their heights.
		preparePrintItems();
		
		mOutputBitmap = Bitmap.createBitmap(mTicket.getTicketWidth(), getTicketHeight(), Bitmap.Config.ARGB_8888);
		mOutputCanvas = new Canvas(mOutputBitmap);
		
		return true;
	}

	@Override
	public final boolean buildHeader() {
		printItems(mHeaderItems); 
		return true;
	}
	
	@Override
	public final boolean buildBody() {
		printItems(mBodyItems);
		return true;
	}

	@Override
	public final boolean buildFooter() {
		printItems(mFooterItems);
		return true;
	}

	@Override
	public final boolean finish() {
		FileOutputStream fos = null;
		
		try {
            File fileDir = new File(mTicketPath);
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
            
            File ticketFile = new File(fileDir, "bit_happy_print.PNG");
            fos = new FileOutputStream(ticketFile);
            mOutputBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            
            mTicketPath = ticketFile.getAbsolutePath();
            fos.flush();
        } catch (Exception e) {
			e.printStackTrace();
			release();
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Only reached after the file was written, so the ticket carries an absolute file path.
		mTicket.setTicketPath(mTicketPath);
		
		release();
		
		return true;
	}	
	
	@Override
	public void drawLine(int width, Margin margin) {
		mCommonPaint.reset();
		mCommonPaint.setColor(Color.BLACK);
		mCommonPaint.setAntiAlias(true);
		mCommonPaint.setDither(true);
		mCommonPaint.setStyle(Style.STROKE);
		mOutputCanvas.drawLine(margin.getLeft(), mCurrCursorPositionY += margin.getTop(), mOutputCanvas.getWidth() - margin.getRight(),
			mCurrCursorPositionY += width, mCommonPaint);
	}

	@Override
	public void drawBitmap(Bitmap bitmap, Margin margin) {
		// Centres the bitmap horizontally at the cursor and moves the cursor down by the bitmap's
		// height.
		mOutputCanvas.drawBitmap(bitmap, (mOutputBitmap.getWidth() - bitmap.getWidth()) / 2, mCurrCursorPositionY, new Paint());
		mCurrCursorPositionY += bitmap.getHeight();
	}

	@Override
	public void drawText(String text, Style style, int textSize, Margin margin) {
		mTextPaint.setStyle(style);
		mTextPaint.setTextSize(textSize);
		mTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		mTextPaint.getTextBounds(text, 0, text.length(), mTextBounds);
		int x = (mOutputBitmap.getWidth() - mTextBounds.width()) / 2;
		mCurrCursorPositionY += mTextBounds.height() + margin.getTop();
		mOutputCanvas.drawText(text, x, mCurrCursorPositionY, mTextPaint);
	}
	
	/**
	 * Each item calls back into this builder's draw methods, so items are drawn down the canvas in
	 * array order.
	 */
	private void printItems(AbstractCanvasPrintItem[] items) {
		for (AbstractCanvasPrintItem item : items) {
			item.print(this);
		}
	}	
	
	/**
	 * Recycles both bitmaps and drops the canvas and text paint, then lets the subclass free its
	 * own resources; finish calls this on both success and failure.
	 */
	private void release() {
		mLogoBitmap.recycle();
		mLogoBitmap = null;
		mOutputBitmap.recycle();
		mOutputBitmap = null;
		mOutputCanvas = null;
		mTextPaint.reset();
		mTextPaint = null;
		mTextBounds = null;
		
		releaseResources();
	}
	
	/**
	 * The footer text is the date and time at the moment init runs.
	 */
	private void preparePrintItems() {
		mHeaderItems = new AbstractCanvasPrintItem[] {
			new BitmapPrintItem(mLogoBitmap)
		};
		
		mBodyItems = getItemsToPrint();
		
		mFooterItems = new AbstractCanvasPrintItem[] {
			new TextPrintItem(DateFormat.format("dd MMM yyyy, HH:mm", Calendar.getInstance()).toString())
				.setTextSize(CanvasTicketBuilder.NORMAL_TEXT_SIZE)
				.setMargin(new Margin(0, 0, CanvasTicketBuilder.MARGIN, CanvasTicketBuilder.BIG_MARGIN))
		};		
	}
	
	/**
	 * Adds up the height each item reports across all three lists; this becomes the bitmap height.
	 */
	private int getTicketHeight() {
		int height = 0;
		
		for (AbstractCanvasPrintItem item : mHeaderItems)
			height = height + item.getHeight();
		
		for (AbstractCanvasPrintItem item : mBodyItems)
			height = height + item.getHeight();
		
		for (AbstractCanvasPrintItem item : mFooterItems)
			height = height + item.getHeight();
		
		return height;
	}
	
	/**
	 * Called from release after this builder's bitmaps are freed.
	 */
	protected abstract void releaseResources();
	
	/**
	 * Called once from init, before the bitmap exists, to supply the body items in print order.
	 */
	protected abstract AbstractCanvasPrintItem[] getItemsToPrint();
}
