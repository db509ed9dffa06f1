/*
 * Builds PDF files in the external storage PDF folder with iText and hands them to Android
 * viewers, a share chooser or a print activity. A file is produced in one of two ways: createPDF
 * writes a list of iText elements into a new document named from the current date-time, and
 * getOrderBuyerInvoice fills the form fields of the "invoice.pdf" asset with an order's data. The
 * show, send and print methods render through BuyerInvoice or QRInvoice and wrap the resulting
 * file in a file Uri before starting an activity. readPDF collects the template's field names and
 * passes them to createBuyerOrderInvoice, which writes them to a sample page through createPDF.
 * I/O and document errors are printed and swallowed, so callers may get null or an incomplete file
 * instead of an exception.
 */
package com.velvidor.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.velvidor.PDF.BuyerInvoice;
import com.velvidor.PDF.QRInvoice;
import com.velvidor.activities.buyer.Share;
import com.velvidor.activities.common.PrintDialogActivity;
import com.velvidor.model.Order;
import com.velvidor.utils.AppSettings;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.CMYKColor;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

public class PDFiTextHelper {

	/**
	 * Asset name of the fillable invoice template opened by getOrderBuyerInvoice; readPDF opens
	 * the same name as a literal.
	 */
	private static String pdfTemplateBuyerInvoice = "invoice.pdf";

	/**
	 * Create a pdf file in the external storage pdf folder from the given elements
	 */
	public static File createPDF(ArrayList<Element> elements){
		File file= null;
		Document document = new Document();

		try {
			// The output directory is the external storage root plus AppSettings.pdfFolder. The
			// result of mkdirs is not checked, so a failure to create it shows up later as an
			// IOException from FileOutputStream.
			File dir = new File (Environment.getExternalStorageDirectory().getAbsolutePath() + AppSettings.pdfFolder);
			if(!dir.exists()){
				dir.mkdirs();
			}
			// FileOutputStream overwrites an existing file, so two calls that format to the same
			// date-time text write to the same name and the later one wins.
			String sDate = DateFormat.getDateTimeInstance().format(new Date());

			// create pdf from elements
			file = new File(dir, "itext" + sDate + ".pdf");
			FileOutputStream fOut = new FileOutputStream(file);
			// The writer must be bound to the document before open(), or iText has nothing to
			// write the added elements to.
			PdfWriter.getInstance(document, fOut);

			//open the document
			document.open();
			for (Element element : elements) {
				document.add(element);
			}

		} catch (DocumentException de) {
			de.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing in finally flushes the writer and closes the output stream even after an add
			// failed, leaving whatever was written so far on disk.
			document.close();
		}

		// The file is assigned before the stream is opened, so the returned File is non-null even
		// when writing failed, unless an exception occurred before that assignment.
		return file;

	}

	/**
	 * Load existing PDF template from assets, fill required fields and return form as File
	 * ("Order" + String.valueOf(order.ID) + ".pdf")
	 */
	public static File getOrderBuyerInvoice(Context context, Order order){
		File fileOut = null;
		try {
			File dir = new File (Environment.getExternalStorageDirectory().getAbsolutePath() + AppSettings.pdfFolder);
			if(!dir.exists()){
				dir.mkdirs();
			}
			// The name is keyed by order ID, so regenerating an invoice for the same order
			// overwrites the previous file.
			fileOut = new File(dir, "Order" + String.valueOf(order.ID) + ".pdf");

			//Get asset manager reference.
			AssetManager am =  context.getAssets();
			InputStream inputStream = am.open(pdfTemplateBuyerInvoice);
			PdfReader reader = new PdfReader(inputStream);

			// This static flag affects every PdfReader in the process. It must be set before the
			// PdfStamper is constructed, because the stamper refuses readers opened without full
			// permissions.
			PdfReader.unethicalreading = true;

			PdfStamper pdfStamper = new PdfStamper(reader, new FileOutputStream(fileOut));

			AcroFields form = pdfStamper.getAcroFields();

			// Keys must match the template's AcroForm field names exactly; setField returns false
			// and changes nothing for a name the form lacks.
			form.setField("Your Company Name", order.Seller.Name);
			// A null seller address part throws NullPointerException from concat, which this
			// method does not catch.
			form.setField("City, State, Zip Code", 
					order.Seller.City.concat(" ").concat(order.Seller.State).concat(" ").concat(order.Seller.Zip).concat(" ").concat(order.Seller.Country));

			form.setField("Client: City, State, Zip Code", 
					order.OrderLocation.getBuyerAddress1().concat(" ").concat(order.OrderLocation.getBuyerAddress2())
					.concat("\n").concat(order.OrderLocation.getBuyerEmail()));

			form.setField("Invoice ID", String.valueOf(order.ID));
			
			// Subtotal and Amount Due both receive the same order total; no other charges are
			// added here.
			form.setField("Subtotal", order.getOrderTotalBTC().toString() + " BTC");
			form.setField("Amount Due", order.getOrderTotalBTC().toString() + " BTC");

			form.setField("Issue Date", DateTimeHelper.getLocalTime(order.Created).toString());

			// An order with no items throws IndexOutOfBoundsException here. Amount is unit price
			// times quantity; for example, 0.005 BTC with Qty 3 gives "0.015 BTC".
			form.setField("Item 1: Description", order.Items.get(0).ProductName);
			form.setField("Item 1: Description", order.Items.get(0).ProductName);
			form.setField("Item 1: Amount", order.Items.get(0).Price.AmountBTC.multiply(new BigDecimal(order.Items.get(0).Qty)).toString() + " BTC");
			form.setField("Item 1: Quantity", String.valueOf(order.Items.get(0).Qty));
			form.setField("Item 1: Unit Price", order.Items.get(0).Price.AmountBTC.toString() + " BTC");

			// The template has slots for two items only, so items after index 1 are not written.
			if (order.Items.size() > 1){
				form.setField("Item 2: Description", order.Items.get(1).ProductName);
				form.setField("Item 2: Description", order.Items.get(1).ProductName);
				form.setField("Item 2: Amount", order.Items.get(1).Price.AmountBTC.multiply(new BigDecimal(order.Items.get(1).Qty)).toString() + " BTC");
				form.setField("Item 2: Quantity", String.valueOf(order.Items.get(1).Qty));
				form.setField("Item 2: Unit Price", order.Items.get(1).Price.AmountBTC.toString() + " BTC");
			}

			//Important: It's required to close the stamper
			pdfStamper.close(); 

		} catch (IOException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		}

		return fileOut;

	}

	public static void readPDF(Context context, String fileName){
		// Accumulates the template's field names, one per line, for the sample PDF built at the
		// end.
		String fileText = "";
		try {
			File dir = new File (Environment.getExternalStorageDirectory().getAbsolutePath() + AppSettings.pdfFolder);
			if(!dir.exists()){
				dir.mkdirs();
			}
			String sDate = DateFormat.getDateTimeInstance().format(new Date());

			// A stamped copy of the template is written under this date-time name as a side effect
			// of opening the stamper.
			File fileOut = new File(dir, "itext" + sDate + ".pdf");

			//Get asset manager reference.
			AssetManager am =  context.getAssets();
			InputStream inputStream = am.open("invoice.pdf");
			PdfReader reader = new PdfReader(inputStream);

			PdfReader.unethicalreading = true;

			try {
				PdfStamper pdfStamper = new PdfStamper(reader, new FileOutputStream(fileOut));

				pdfStamper.getAcroFields();
				// getFields is keyed by fully qualified field name; the " \n " separator puts each
				// name on its own line in the paragraph.
				Set<String> fields = pdfStamper.getAcroFields().getFields().keySet();
				for (String key : fields) {
					fileText += key;
					fileText += " \n ";
				}

				//Important: It's required to close the stamper
				pdfStamper.close(); 
			} catch (DocumentException e) {
				e.printStackTrace();
			} 

			reader.getNumberOfPages();
			inputStream.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		// Runs even when reading failed, in which case the PDF gets only the heading paragraph.
		createBuyerOrderInvoice(fileText);
	}


	/**
	 * Convert InputStream to ByteArray
	 */
	public static byte[] convertInputStreamToByteArray(InputStream inputStream){
		byte[] byteArray = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int next;
			byte[] bytes = new byte[1024];
			// read fills up to 1024 bytes and returns -1 at end of stream; writing only next bytes
			// keeps stale buffer contents out of the result.
			while ( (next = inputStream.read(bytes)) != -1 ) {
				bos.write(bytes, 0, next);
			}

			bos.flush();
			bos.close();
			// The caller's stream is closed here. On IOException the method returns null.
			inputStream.close();
			byteArray = bos.toByteArray();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return byteArray;

	}
	
	public static File createInvoice(Order order){
		BuyerInvoice bi = new BuyerInvoice();
		// Rendering is delegated to BuyerInvoice, so every show, send or print call below writes a
		// fresh file for the order.
		return bi.createPDF(order);
		
	}
	
	public static void showPdfCreate(Activity context, Order order)
	{
		Uri path = Uri.fromFile(PDFiTextHelper.createInvoice(order));
	    Intent pdfOpenintent = new Intent(Intent.ACTION_VIEW);
	    pdfOpenintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    pdfOpenintent.setDataAndType(path, "application/pdf");
	    context.startActivity(pdfOpenintent);
	}
	
	public static void showPdfCreateQRcode(Activity context)
	{
		// The seller name comes from the static Share.seller_name, which must be set before this
		// is called.
		File file = PDFiTextHelper.createInvoiceQR(Share.seller_name);
		if (file == null) {
			Toast.makeText(context, "Can't preview pdf file", Toast.LENGTH_SHORT).show();
			return;
		}
		Uri path = Uri.fromFile(file);
	    Intent pdfOpenintent = new Intent(Intent.ACTION_VIEW);
	    pdfOpenintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    pdfOpenintent.setDataAndType(path, "application/pdf");
	    context.startActivity(pdfOpenintent);

	}
	
	public static File createInvoiceQR(String sellerName){
		QRInvoice qr_invoice = new QRInvoice();
		return qr_invoice.createPDF(sellerName);
		
	}

	public static void showPdfSend(Activity context, Order order)
	{
		Uri path = Uri.fromFile(PDFiTextHelper.createInvoice(order));
		Intent share = new Intent(Intent.ACTION_SEND); 
		share.setType("application/pdf");
		// Parsing the string form yields an equivalent Uri for the EXTRA_STREAM attachment.
		Uri pdfUri = Uri.parse(path.toString());
		share.putExtra(Intent.EXTRA_STREAM, pdfUri);
		context.startActivity(Intent.createChooser(share, "Share via"));
	}

	public static void sentToVirtualPrinter(Activity activity, Order order)
	{
		Uri path = Uri.fromFile(PDFiTextHelper.createInvoice(order));
		Uri pdfUri = Uri.parse(path.toString());
		// PrintDialogActivity receives the PDF Uri as data and a "title" extra naming the order.
		Intent printIntent = new Intent(activity, PrintDialogActivity.class);
		printIntent.setDataAndType(pdfUri, "application/pdf");
		printIntent.putExtra("title", "RECEIPT for order #" + String.valueOf(order.ID));
		activity.startActivity(printIntent);
	}
	
	public static File createBuyerOrderInvoice(String content){
		ArrayList<Element> elements = new ArrayList<Element>();

		// Fixed heading in Courier; the content paragraph below is right-aligned, 11 pt, bold
		// italic and green.
		Paragraph p1 = new Paragraph("Sample PDF CREATION USING IText");
		com.itextpdf.text.Font paraFont = new com.itextpdf.text.Font(com.itextpdf.text.Font.FontFamily.COURIER);
		p1.setAlignment(Paragraph.ALIGN_LEFT);
		p1.setFont(paraFont);
		elements.add(p1);

		Paragraph p2 = new Paragraph(content);
		com.itextpdf.text.Font paraFont2 = new com.itextpdf.text.Font(com.itextpdf.text.Font.FontFamily.TIMES_ROMAN, 11.0f, com.itextpdf.text.Font.BOLDITALIC, CMYKColor.GREEN);
		p2.setAlignment(Paragraph.ALIGN_RIGHT);
		p2.setFont(paraFont2);
		elements.add(p2);

		return createPDF(elements);
	}
	
	
	/** Opening PDF a File using Google Viewer */

	public static void openPdfLink(Activity activity, String pdfLink)
	{
		try
		{
			// The link is URL-encoded as a single query value so its own ? and & do not split the
			// viewer URL; for example, "a.pdf?x=1&y=2" becomes "a.pdf%3Fx%3D1%26y%3D2".
			Uri path = Uri.parse("http://docs.google.com/viewer?url=" + URLEncoder.encode(pdfLink, "UTF-8"));
			Intent intent = new Intent(Intent.ACTION_VIEW, path); 
			activity.startActivity(intent);
		}
		catch(UnsupportedEncodingException e)
		{
			Toast.makeText(activity, "Can't preview pdf file", Toast.LENGTH_SHORT).show();
		}
	}

}
