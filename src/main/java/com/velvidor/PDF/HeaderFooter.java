package com.velvidor.PDF;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;

/**
 * Page event that numbers the pages at the bottom right of the "art" box, which the writer must
 * define.
 */
public class HeaderFooter extends PdfPageEventHelper {
	/**
	 * The count rises once per page begun and is never reset, so reusing this instance for a
	 * second document continues the numbering.
	 */
	int pagenumber = 0;

	@Override
	public void onStartPage(PdfWriter writer, Document document) {
		pagenumber++;
	}

	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		// The number sits 10 points left of the art box's right edge and 10 points above the page
		// bottom.
		Rectangle rect = writer.getBoxSize("art");
		ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_RIGHT,
				new Phrase(String.format("Page No.%d", pagenumber)), rect.getRight() - 10, 10, 0);
	}
}
