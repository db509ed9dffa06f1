/*
 * Builds an A4 PDF that shares a seller's QR codes. The page shows the picture held in
 * SellerCatalogListActivity.image, a large QR code of Share.seller_address and the seller name,
 * followed by a four-column grid with one cell per catalog. Each cell holds the catalog name, a QR
 * code of its address and its description. All input comes from static fields of Share, which must
 * be filled before createPDF runs; the three catalog lists are read in parallel by index. The
 * class also carries iText cell, table and page-end callbacks that draw borders and a page label.
 */
package com.velvidor.PDF;

import android.graphics.Bitmap;
import android.os.Environment;

import com.velvidor.activities.buyer.Share;
import com.velvidor.activities.seller.SellerCatalogListActivity;
import com.velvidor.helpers.QRHelper;
import com.velvidor.utils.AppSettings;
import com.itextpdf.text.BadElementException;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPCellEvent;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPTableEvent;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;

public class QRInvoice implements PdfPCellEvent, PdfPTableEvent{
	int pagenumber = 0;
	
	int block = 27;

	/**
	 * The file is named after Share.seller_name. Null is returned when building it fails.
	 */
	public File createPDF(String path) {
		File file = null;
		Document document = new Document();
		PdfWriter docWriter = null;
		try {
			String folderPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + AppSettings.pdfFolder;
			  File dir = new File(folderPath);
			    if(!dir.exists())
			      dir.mkdirs();
			
				file  = new File(dir, Share.seller_name + ".pdf");

			docWriter = PdfWriter.getInstance(document, new FileOutputStream(
					file));

			HeaderFooter event = new HeaderFooter();
			// The "art" box is set here so that onEndPage can read the page's right edge from it.
			docWriter.setBoxSize("art", PageSize.A4);
			docWriter.setPageEvent(event);
			document.setPageSize(PageSize.A4);
			// Margins are 14pt on the left and right, 66pt at the top and none at the bottom.
			document.setMargins(14f, 14f, 66f, 0);
			document.open();

			// Four equal relative widths, so each column gets a quarter of the page width.
			PdfPTable table = new PdfPTable(new float[] {1.77f, 1.77f, 1.77f, 1.77f });
			table.setWidthPercentage(100);
			
			
			
			// Settings on the default cell apply to the cells added below through
			// addCell(PdfPTable) and addCell(String).
			table.getDefaultCell().setFixedHeight(142.39f);
			table.getDefaultCell().setPadding(7.39f);
			table.getDefaultCell().setBorder(0);
			Font titleFont = new Font(Font.FontFamily.HELVETICA, 25, Font.BOLD);
			Paragraph ssellername = new Paragraph(Share.seller_name, titleFont);
			Paragraph ssellerdesc = new Paragraph(Share.seller_desc, titleFont);

			// Allign Cat
			ssellername.setAlignment(Element.ALIGN_CENTER);
			ssellerdesc.setAlignment(Element.ALIGN_CENTER);

			// QR Cat

			Image qrimage = null;
			Bitmap img;
			img = QRHelper
					.generateQRCodeAdvanced(Share.seller_address, 570);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			img.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] byteArray = stream.toByteArray();
			try {
				qrimage = Image.getInstance(byteArray);
			} catch (BadElementException e) {

				e.printStackTrace();
			} catch (MalformedURLException e) {

				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			}

			// ASlign qredcode

			qrimage.setAlignment(Element.ALIGN_CENTER);

			SellerCatalogListActivity.image.setAlignment(Element.ALIGN_CENTER);

			document.add(SellerCatalogListActivity.image);
			document.add(qrimage);

			document.add(ssellername);
			

			// Each catalog gets its own one-cell table, which is added as one grid cell.
			for (int i = 0; i < Share.Catalogs_menu.size(); i++) {
				PdfPTable catalogTable = new PdfPTable(1);
				catalogTable.addCell(createLabelCell(Share.Catalogs_menu.get(i),
					Share.Catalogs_desc.get(i),
				Share.Catalogs_address.get(i)));
				table.addCell(catalogTable);

			}

			// PdfPTable drops a row that is not complete, so blank cells fill the last row.
			// Example: 6 catalogs leave remainder 2, so two blanks make 8 cells in two full rows.
			if (Share.Catalogs_menu.size() % 4 != 0) {
				int reminder = Share.Catalogs_menu.size() % 4;
				// this is because the table add by row basis not by column
				// basis.
				if (reminder == 1) {
					table.addCell("");
					table.addCell("");
					table.addCell("");
				} else if (reminder == 2) {
					table.addCell("");
					table.addCell("");
				} else if (reminder == 3) {
					table.addCell("");
				}
			}

			table.getDefaultCell().setBackgroundColor(null);
			document.add(table);
			
			 
			document.close();

		} catch (DocumentException dex) {
			file = null;
		} catch (Exception e) {
			file = null;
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
	 * Builds one grid cell with the catalog name in 8pt Helvetica, cut to its first 29 characters
	 * (a 40-character name keeps 29), then a QR code of the address generated at 95px, then the
	 * description. The cell has no border.
	 */
	private static PdfPCell createLabelCell(String text, String desc,
			String address) {
		PdfPCell cell;
		Font font = new Font(Font.FontFamily.HELVETICA, 8);
		if (text.length() >= 29) {
			text = text.substring(0, 29);
		}
		Paragraph scatalogs_name = new Paragraph(text, font);
		Paragraph scatalogs_desc = new Paragraph(desc, font);

		// Alligne catalog

		scatalogs_name.setAlignment(Element.ALIGN_CENTER);
		scatalogs_desc.setAlignment(Element.ALIGN_CENTER);

		// QR Cat

		Image qrimage = null;
		Bitmap img;
		img = QRHelper.generateQRCodeAdvanced(address, 95);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		img.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] byteArray = stream.toByteArray();
		try {
			qrimage = Image.getInstance(byteArray);
		} catch (BadElementException e) {

			e.printStackTrace();
		} catch (MalformedURLException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}

		// ASlign qredcode

		qrimage.setAlignment(Element.ALIGN_CENTER);
		qrimage.scaleAbsoluteHeight(0.2f);
		cell = new PdfPCell();

		cell.addElement(scatalogs_name);
		cell.addElement(qrimage);
		cell.addElement(scatalogs_desc);
		cell.setBorder(0);

		return cell;
	}

	/**
	 * Encodes the bitmap as JPEG at quality 70 and returns the bytes.
	 */
	public byte[] getBytesFromBitmap(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
		return stream.toByteArray();
	}

	/**
	 * Draws the page label right-aligned 10pt inside the art box's right edge and 10pt above the
	 * bottom; on A4 (595pt wide) that is x=585.
	 */
	public void onEndPage(PdfWriter writer, Document document) {
		Rectangle rect = writer.getBoxSize("art");
		ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_RIGHT,
				
				new Phrase(String.format(
						"Page No.%d", pagenumber)), rect.getRight() - 10, 10, 0);
		
	}

	@Override
	public void tableLayout(PdfPTable table, float[][] widths, float[] h, int headerRows,
			int rowStart, PdfContentByte[] canvases) {
		 
				
			
		 // widths[0] holds the column edges of the first row, so its first and last entries are
		 // the table's left and right sides; h runs from the top edge to the bottom edge.
		 float llx = widths[0][0];
			float urx = widths[0][widths[0].length - 1];

			float ury = h[0];
			float lly = h[h.length - 1];
			PdfContentByte cb = canvases[PdfPTable.LINECANVAS];
			// A negative height (lly - ury) draws the rectangle downward from the top edge, so it
			// frames the whole table.
			cb.rectangle(llx, ury, urx - llx, lly - ury);
			cb.stroke();
			cb.resetRGBColorStroke();
			

			
					
				
	}

	@Override
	public void cellLayout(PdfPCell cell, Rectangle rectangle,
			PdfContentByte[] canvas) {
		 // Insets the border 2pt on each side, so a cell 100pt wide gets a 96pt frame.
		 float x1 = rectangle.getLeft() + 2;
	        float x2 = rectangle.getRight() - 2;
	        float y1 = rectangle.getTop() - 2;
	        float y2 = rectangle.getBottom() + 2;
	        PdfContentByte cb = canvas[PdfPTable.LINECANVAS];
	        cb.rectangle(x1, y1, x2 - x1, y2 - y1);
	        cb.stroke();
		
	}

}
