/*
 * Builds a catalog ticket whose body is the catalog name followed, for each product, by its name,
 * description, SKU, price text and a separating line, all drawn through the CanvasTicketBuilder
 * steps. The level given to the constructor is passed to StringHelper to format each price.
 * Nothing extra is held, so releaseResources has nothing to free.
 */
package com.velvidor.bt_print.builder;

import android.content.Context;

import com.velvidor.bt_print.printer.AbstractCanvasPrintItem;
import com.velvidor.bt_print.printer.LinePrintItem;
import com.velvidor.bt_print.printer.TextPrintItem;
import com.velvidor.helpers.StringHelper;
import com.velvidor.model.Catalog;
import com.velvidor.model.Product;
import com.velvidor.utils.BitcoinLevel;

public class CatalogTicketBuilder extends CanvasTicketBuilder {

	private Catalog mCatalog;
	private BitcoinLevel mBitcoinLevel;

	public CatalogTicketBuilder(Context context, Catalog catalog, BitcoinLevel level) {
		super(context);
		mBitcoinLevel = level;
		mCatalog = catalog;
	}
	
	@Override
	protected void releaseResources() {
	}

	@Override
	protected AbstractCanvasPrintItem[] getItemsToPrint() {
		
		// catalog title plus five items per product
		AbstractCanvasPrintItem[] items = new AbstractCanvasPrintItem[1 + 5 * mCatalog.getProductList(false).size()];
		
		// Example: a catalog with 2 products gives 1 + 5 * 2 = 11 items, with the title at index 0
		// and the products at 1 to 5 and 6 to 10.
		int i = 0;
		
		items[i++] = new TextPrintItem(mCatalog.Name).setTextSize(CanvasTicketBuilder.BIG_TEXT_SIZE)
				.setMargin(new Margin(0, 0, CanvasTicketBuilder.BIG_MARGIN, 0));
		// The product list is read again here, and its size must match the one used to size the
		// array.
		for (Product p : mCatalog.getProductList(false)) {
			items[i++] = new TextPrintItem(p.Name).setTextSize(CanvasTicketBuilder.BIG_TEXT_SIZE)
					.setMargin(new Margin(0, 0, CanvasTicketBuilder.MARGIN, 0));
			items[i++] = new TextPrintItem(p.Description).setTextSize(CanvasTicketBuilder.NORMAL_TEXT_SIZE)
					.setMargin(new Margin(0, 0, CanvasTicketBuilder.MARGIN, 0));
			items[i++] = new TextPrintItem(p.SKU).setTextSize(CanvasTicketBuilder.NORMAL_TEXT_SIZE)
					.setMargin(new Margin(0, 0, CanvasTicketBuilder.MARGIN, 0));
			items[i++] = new TextPrintItem(StringHelper.getPriceStringBTC(p.Price.AmountBTC, mBitcoinLevel).toString())
					.setTextSize(CanvasTicketBuilder.NORMAL_TEXT_SIZE)
					.setMargin(new Margin(0, 0, CanvasTicketBuilder.MARGIN, 0));
			// A LinePrintItem with BIG_MARGIN closes each product's block.
			items[i++] = new LinePrintItem(2).setMargin(new Margin(0, 0, CanvasTicketBuilder.BIG_MARGIN, 0));
		}
		
		return items;		
	}
}
