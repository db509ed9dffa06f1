/*
 * Renders strings as QR code bitmaps with ZXing and shows an entity's code in a dialog. showQrCode
 * picks a display name by the entity's concrete type, encodes entity.Address into a square bitmap
 * sized from the screen width, and wires close and share buttons. Sharing inserts the bitmap into
 * MediaStore and passes its Uri, titled by getQRTitle, to SharePrintActivity's intent. The
 * two-argument overload passes a null seller.
 */
package com.velvidor.helpers;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvidor.browser.v1.R;
import com.velvidor.bt_print.SharePrintActivity;
import com.velvidor.model.Catalog;
import com.velvidor.model.Entity;
import com.velvidor.model.Order;
import com.velvidor.model.Product;
import com.velvidor.model.Seller;
import com.velvidor.model.SellerLocation;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

public class QRHelper {

	public static Bitmap generateQRCodeAdvanced(String content, int qrCodeDimension ) {
		BarcodeFormat qrFormat = BarcodeFormat.QR_CODE;
		int qrWidth = qrCodeDimension;
		int qrHeight = qrCodeDimension; 
		int qrForegroundColor = Color.BLACK;
		int qrBackgroundColor = Color.WHITE;

		QRCodeWriter writer = new QRCodeWriter();

		try {
			Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			// UTF-8 encoding keeps non-ASCII content intact; a WriterException makes the method
			// return null.
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			BitMatrix bitMatrix = writer.encode(content, qrFormat, qrWidth, qrHeight, hints);

			// The matrix can be larger than requested when the code needs more modules, so the
			// bitmap is sized from the matrix and not from qrCodeDimension.
			int width = bitMatrix.getWidth();
			int height = bitMatrix.getHeight();
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				// Pixels are stored row-major: (x, y) lands at y*width + x, so with width 300 the
				// pixel (5, 2) is index 605.
				int offset = y * width;
				for (int x = 0; x < width; x++) {
					pixels[offset + x] = bitMatrix.get(x, y) ? qrForegroundColor : qrBackgroundColor;
				}
			}

			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// The stride equals width because the rows are packed with no padding.
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			return bitmap;

		} catch (WriterException e) {
			e.printStackTrace();
		}

		return null;
	}

	public static void showQrCode(final Context context, final Entity entity, Seller seller)
	{
		String entityName = null;
		String sellerName = null;
		
		// Entity types not listed here leave entityName null, so the name TextView shows empty
		// text.
		if(entity instanceof Product)
		{
			entityName = ((Product) entity).Name;
		}
		else if(entity instanceof Order)
		{
			entityName = "Order #: " + String.valueOf(((Order) entity).ID);
		}
		else if(entity instanceof Catalog)
		{
			entityName = ((Catalog) entity).Name;
		}
		else if(entity instanceof SellerLocation)
		{
			entityName = ((SellerLocation) entity).getName();
		}
		else if(entity instanceof Seller)
		{
			entityName = ((Seller) entity).Name;
		}
		
		final String qrDedescription = QRHelper.getQRTitle(entityName, seller);
		
			final Dialog dialog=new Dialog(context); 
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        LayoutInflater factory = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        final View layout = factory.inflate(R.layout.custom_fullimage_dialog, null);

	        ImageView image = (ImageView) layout.findViewById(R.id.fullimage);
	        
	        TextView tvEntityName = (TextView) layout.findViewById(R.id.tvEntityName);
	        tvEntityName.setText(entityName);
	        
	        if (!StringHelper.isNullOrEmpty(sellerName))
	        {
	        	TextView tvSellerName = (TextView) layout.findViewById(R.id.tvSellerName);
	        	tvSellerName.setVisibility(View.VISIBLE);
	        	tvSellerName.setText(sellerName);
	        }

	        // For example, a 1080-pixel-wide screen gives 1080 - 216 = 864 pixels per side.
	        int size = Math.round(DeviceHelper.getScreenWidth(context));

	        // leave a margin of one fifth of the screen width
	        size = size - (size / 5);

	        // The code encodes the entity's Address, not its display name; img is null if encoding
	        // failed.
	        final Bitmap img = QRHelper.generateQRCodeAdvanced(entity.Address, size);
	        image.setImageBitmap(img);
	        dialog.setContentView(layout);
	        Button dialogButton = (Button) layout.findViewById(R.id.btnQRClose);
	        dialogButton.setOnClickListener(new View.OnClickListener()
	        {
	        	public void onClick(View v) 
	        	{
	        		dialog.dismiss();
	        	}
	        });

	        Button dialogShare = (Button) layout.findViewById(R.id.btnQRShare);
	        dialogShare.setOnClickListener(new View.OnClickListener()
	        {
	        	public void onClick(View v) 
	        	{
	        		try
	        		{
	        			// Each press adds a new image to the shared gallery, titled with
	        			// entity.Type's text. Any failure is caught and silently ignored.
	        			String pathofBmp = MediaStore.Images.Media.insertImage(context.getContentResolver(),
	        					img, entity.Type.getText(), "Velvidor " + entity.Type.getText());
	        			Uri bmpUri = Uri.parse(pathofBmp);
		        		Intent share = SharePrintActivity.createIntent(qrDedescription, bmpUri);

		        		context.startActivity(Intent.createChooser(share, "Share via"));
	        		}
	        		catch (Exception e)
	        		{
	        			
	        		}
	        	}
	        });

	        dialog.show();

	}
	
	public static String getQRTitle(String qrTitle, Seller seller)
	{
		String ret = qrTitle;
		// " from <seller>" is appended only when a seller with a non-empty name is given; for
		// example, "Order #: 42" becomes "Order #: 42 from Shop".
		if(seller != null && !StringHelper.isNullOrEmpty(seller.Name)) ret = ret.concat(" from ").concat(seller.Name);
		
		return ret;
	}
	
	public static void showQrCode(final Context context, Entity entity)
	{
		showQrCode(context, entity, null);
	}

}
