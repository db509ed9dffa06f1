/*
 * Draws an order's invoice as a letter-size PDF named after the order ID, in the app's PDF folder
 * on external storage, and returns that File. createPDF loads the fonts first, because every text
 * helper draws with bf or bfBold. It then sums the item heights and, for each page, draws the
 * frame (generateLayout) and the seller, buyer and QR block (generateHeader). Item rows
 * (generateDetail) follow, moving down from y=615. Fees, total and page number close the last
 * page. The fields order, tableHeight, rowHeight and pageNumber carry state between these calls,
 * so the order of calls in createPDF matters.
 */
package com.velvidor.PDF;

import android.graphics.Bitmap;
import android.os.Environment;

import com.velvidor.helpers.CurrencyHelper;
import com.velvidor.helpers.QRHelper;
import com.velvidor.helpers.StringHelper;
import com.velvidor.model.Order;
import com.velvidor.model.OrderItem;
import com.velvidor.model.ProductAttribute;
import com.velvidor.model.ProductAttributeValue;
import com.velvidor.utils.AppSettings;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class BuyerInvoice {

	/**
	 * Counts the page labels printed so far; printPageNumber shows it plus one and then increments
	 * it.
	 */
	private int pageNumber = 0;
	private int rowHeight = 15;
	/**
	 * Height in points of the item area framed on the current page; generateLayout sizes the box
	 * and the dividers from it.
	 */
	private int tableHeight = 15;
	/**
	 * Set by createPDF and read by every generate method.
	 */
	Order order;
	
	private BaseFont bfBold;
	private BaseFont bf;
	

	/**
	 * Failures inside the try are printed, and the File object is still returned.
	 */
	public File createPDF(Order o) {

		order = o;
		File file = null;

		Document document = new Document();
		PdfWriter docWriter = null;
		initializeFonts();

		try {
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + AppSettings.pdfFolder;
			  File dir = new File(path);
			    if(!dir.exists())
			      dir.mkdirs();
			
				file  = new File(dir, "Invoice" + order.ID + ".pdf");

			docWriter = PdfWriter.getInstance(document, new FileOutputStream(
					file));

			document.addAuthor(o.Seller.Name);
			document.addCreationDate();
			document.addProducer();
			document.addCreator("Sampleshop");
			document.addTitle("Invoice");
			document.setPageSize(PageSize.LETTER);

			document.open();
			PdfContentByte cb = docWriter.getDirectContent();

			// Each item takes one 15pt line per attribute, at least one line
			tableHeight = 0;
			for (int i = 0; i < order.Items.size(); i++) {
				int attributecount = order.Items.get(i).getAttributes().size();
				if (attributecount > 0) {
					tableHeight += order.Items.get(i).getAttributes().size() * 15;
				} else {
					tableHeight += 15;
				}
				if (tableHeight == 0) {
					tableHeight += 15;
				}
				
			}

			// Must run after tableHeight is summed, because the outer box and the column dividers
			// are sized from it. A page's box holds at most the rows that fit above y=50.
			int remainingHeight = tableHeight;
			// Example: items with 3 and 0 attributes sum to 45 + 15 = 60, so the box runs from
			// 620-60=560 to 650.
			tableHeight = Math.min(remainingHeight, 570);
			generateLayout(document, cb);
			generateHeader(document, cb);

			// Baseline of the first item on each page, just under the column labels at 635.
			int rowCount = 615;

			for (int i = 0; i < order.Items.size(); i++) {
				int attributecount = order.Items.get(i).getAttributes().size();
				// Ten one-line items end at rowCount 615-150=465; with 15pt rows, the 38th row
				// leaves 45 and forces a break, matching the 570pt box cap.
				rowHeight = attributecount * 15;
				if (rowHeight == 0) {
					rowHeight += 15;
				}

				generateDetail(document, cb, i, rowCount);
				rowCount -= rowHeight;
				remainingHeight -= rowHeight;
				// A new page starts once the running y falls under 50, which keeps rows clear of
				// the page number at y=25. It is framed as page 1 is, and rows go on from its top.
				if (rowCount < 50) {
					printPageNumber(cb);
					document.newPage();
					tableHeight = Math.min(remainingHeight, 570);
					generateLayout(document, cb);
					generateHeader(document, cb);
					rowCount = 615;
				}
			}

			// Totals start from where the last row left y, on the current page.
			generateTotals(cb, rowCount);
			printPageNumber(cb);
			

		} catch (DocumentException dex) {
			dex.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (document != null) {
				document.close();
			}
			if (docWriter != null) {
				docWriter.close();
			}
		}

		return file;
	}

	/**
	 * Fees go one per line, 20pt apart, starting 20 below rowCount, and the total follows on the
	 * next line. Example: rowCount 570 with one fee puts the fee at 550 and the total at 530.
	 * Labels are right-aligned at x=440 and amounts at x=550.
	 */
	private void generateTotals(PdfContentByte cb, int rowCount) {
		
		int lineSpacing = 20;
		rowCount -= lineSpacing;
		if (order.Fees != null && order.Fees.size() > 0){
			for(int i = 0; i < order.Fees.size();i++){
				createContent(cb, 440, rowCount, order.Fees.get(i).getType().getName() + " Fee:", PdfContentByte.ALIGN_RIGHT, 12);
				String amount = CurrencyHelper.showAltCurrency(order.Fees.get(i).getAmountBTC());
				createContent(cb, 550, rowCount, amount, PdfContentByte.ALIGN_RIGHT, 10);
				rowCount -= lineSpacing;
			}
		}
		
		createContent(cb, 440, rowCount, "Total: ", PdfContentByte.ALIGN_RIGHT, 12);
		String amount = CurrencyHelper.showAltCurrency(order.getOrderTotalBTC());
		createContent(cb, 550, rowCount, amount , PdfContentByte.ALIGN_RIGHT, 10);
	}

	/**
	 * Draws the parts that repeat on each page: the two-cell invoice number and date box at x
	 * 420–570, y 720–760, and the item table frame from y=650 down to 620-tableHeight.
	 */
	private void generateLayout(Document document, PdfContentByte cb)
			throws DocumentException {

		try {
			

			// 1st order layout
			cb.setLineWidth(1f);
			// Invoice number and date box
			cb.rectangle(420, 720, 150, 40);
			// Splits the box into rows at y=740 and a label column at x=480; generateHeader writes
			// the values at x=490.
			cb.moveTo(420, 740);
			cb.lineTo(570, 740);
			cb.moveTo(480, 720);
			cb.lineTo(480, 760);
			cb.stroke();

			// Invoice Header labels
			createHeadings(cb, 20, 770, "INVOICE", 18);
			
			createHeadings(cb, 422, 745, "Invoice No.");
			createHeadings(cb, 422, 725, "Invoice Date");

			// 2nd order layout
			
			cb.rectangle(20, 620 - tableHeight, 550, tableHeight + 30);
			// The line at y=630 divides the column labels from the rows, and the vertical lines at
			// x=50, 340, 370 and 460 divide the columns.
			cb.moveTo(20, 630);
			cb.lineTo(570, 630);
			cb.moveTo(50, 650);
			cb.lineTo(50, 620 - tableHeight);
			cb.moveTo(340, 650);
			cb.lineTo(340, 620 - tableHeight);
			cb.moveTo(370, 650);
			cb.lineTo(370, 620 - tableHeight);
			cb.moveTo(460, 650);
			cb.lineTo(460, 620 - tableHeight);
			cb.stroke();
			cb.stroke();

			// Line Item sub header layout
			createHeadings(cb, 30, 635, "#");
			createHeadings(cb, 55, 635, "Item Description");
			createHeadings(cb, 350, 635, "Qty");
			createHeadings(cb, (395), 635, "Unit Price");
			createHeadings(cb, 485, 635, "Total Amount");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the seller block at x=20 from y=750 down to 690, and the order ID and date into the
	 * box. The bill-to text goes at x=453. If the seller location has a name it is shown alone;
	 * otherwise the buyer lines are shown 10pt apart from y=705, and an empty second address line
	 * is skipped so the city and zip lines move up. A 130px QR code of order.Address is placed at
	 * (250,650).
	 */
	private void generateHeader(Document document, PdfContentByte cb) {

		try {
			
			createHeadings(cb, 20, 750, order.Seller.Name,14);
			createHeadings(cb, 20, 735, order.Seller.Street1);
			createHeadings(cb, 20, 705, order.Seller.City.concat(" ")
					.concat(order.Seller.State).concat(" ").concat(order.Seller.Zip).concat(" ").concat(order.Seller.Country));
			createHeadings(cb, 20, 720, order.Seller.Email);
			createHeadings(cb, 20, 690, order.Seller.Phone);
			createHeadings(cb, 490, 745, String.valueOf(order.ID));
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			createHeadings(cb, 490, 725, sdf.format(order.CreatedDate.getTime()));

			if (order.OrderLocation != null)
			{
				createHeadings(cb, 422, 705, "Bill to: ");
				if(order.OrderLocation.SellerLocation != null && !StringHelper.isNullOrEmpty(order.OrderLocation.SellerLocation.getName()))
				{
					createHeadings(cb, 453, 705, order.OrderLocation.SellerLocation.getName());
				}
				else
				{
					createHeadings(cb, 453, 705, order.OrderLocation.getBuyerNames());
					createHeadings(cb, 453, 695, order.OrderLocation.getBuyerAddress1());
					int y = 685;
					if (!StringHelper.isNullOrEmpty(order.OrderLocation
							.getBuyerAddress2())) {
						createHeadings(cb, 453, y,
								order.OrderLocation.getBuyerAddress2());
						y -= 10;
					}
					createHeadings(cb, 453, y, order.OrderLocation.getBuyerCity()
							+ " " + order.OrderLocation.getBuyerState());
					createHeadings(cb, 453, y - 10,
							order.OrderLocation.getBuyerZip() + " "
									+ order.OrderLocation.getBuyerCountry());
				}
			}
			
			Bitmap qrcode = QRHelper.generateQRCodeAdvanced(order.Address, 130);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			qrcode.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] byteArray = stream.toByteArray();
			Image qrimage = Image.getInstance(byteArray);
			qrimage.setAbsolutePosition(250, 650);
			document.add(qrimage);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Prints the item's number, name, quantity, unit price and line total on baseline r, then one
	 * "name : value,value" line per attribute, each 10pt lower.
	 */
	private void generateDetail(Document document, PdfContentByte cb, int index, int r) {

		OrderItem p = order.Items.get(index);
		
		int tempRowCount = r;
		DecimalFormat df = new DecimalFormat("0.00");
		try {

			createContent(cb, 30, tempRowCount, String.valueOf((index + 1)),
					PdfContentByte.ALIGN_CENTER);
			createContent(cb, 55, tempRowCount, p.ProductName,
					PdfContentByte.ALIGN_LEFT);
			createContent(cb, 350, tempRowCount, String.valueOf(p.Qty),
					PdfContentByte.ALIGN_LEFT);

			String amount = CurrencyHelper.showAltCurrency(p.Price.AmountBTC);
			createContent(cb, 450, tempRowCount, amount,
					PdfContentByte.ALIGN_RIGHT);
			amount = CurrencyHelper.showAltCurrency(p.getPriceTotalBTC());
			createContent(cb, 550, tempRowCount, amount,
					PdfContentByte.ALIGN_RIGHT);

			
			
			int lineSpacing = 10;
			tempRowCount -= lineSpacing;

			for (ProductAttribute a : p.getAttributes()) {
				StringBuilder v = new StringBuilder();

				for (ProductAttributeValue val : a.getValues()) {
					v.append(val.getAttributeValue() + ",");
				}
				
				// Removes the comma left after the last value.
				v = v.delete(v.length()-1,v.length());
				createContent(cb, 55, tempRowCount, a.getName() + " : " + v.toString(),
						PdfContentByte.ALIGN_LEFT);

				tempRowCount -= lineSpacing;

			}

			
			
			
			

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Bold text at an absolute baseline position, with surrounding whitespace trimmed; the
	 * overload below uses 9pt.
	 */
	private void createHeadings(PdfContentByte cb, float x, float y, String text, int size) {
		cb.beginText();
		cb.setFontAndSize(bfBold, size);
		cb.setTextMatrix(x, y);
		cb.showText(text.trim());
		cb.endText();

	}

	private void createHeadings(PdfContentByte cb, float x, float y, String text) {
		createHeadings(cb, x,y, text, 9);
	}

	/**
	 * Right-aligned at x=570, y=25, so the first call prints "Page No. 1".
	 */
	private void printPageNumber(PdfContentByte cb) {

		cb.beginText();
		cb.setFontAndSize(bfBold, 8);
		cb.showTextAligned(PdfContentByte.ALIGN_RIGHT, "Page No. "
				+ (pageNumber + 1), 570, 25, 0);
		cb.endText();

		pageNumber++;

	}

	/**
	 * Regular-weight text aligned on x according to align; the overload below uses 8pt.
	 */
	private void createContent(PdfContentByte cb, float x, float y,
			String text, int align, int size) {
		cb.beginText();
		cb.setFontAndSize(bf, size);
		cb.showTextAligned(align, text.trim(), x, y, 0);
		cb.endText();
	}

	private void createContent(PdfContentByte cb, float x, float y,
			String text, int align) {
		createContent(cb, x, y, text, align, 8);
		
		
	}

	/**
	 * Helvetica and Helvetica Bold in CP1252 encoding, not embedded (the false argument).
	 */
	private void initializeFonts() {
		try {
			bfBold = BaseFont.createFont(BaseFont.HELVETICA_BOLD,
					BaseFont.CP1252, false);
			bf = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false);
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
