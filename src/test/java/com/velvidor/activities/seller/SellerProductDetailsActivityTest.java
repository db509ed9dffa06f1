/*
 * Robolectric tests of the seller's product form, SellerProductDetailsActivity, opened blank for a
 * new product or with a "product_obj" extra to edit a saved one. Each test builds a shop with
 * ShopFlow, fills fields, answers dialogs and the camera, gallery and file pickers, and saves. It
 * then reads the product back from the server through products(), so assertions check stored data
 * rather than the screen. The camera, edit, images, longPress and products helpers are shared by
 * the tests. The real tab host and tab spec shadows let ProductTabsActivity, the screen the form
 * returns to, start.
 */
package com.velvidor.activities.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velvidor.Screens;
import com.velvidor.AppTestRunner;
import com.velvidor.Backend;
import com.velvidor.Idle;
import com.velvidor.SellerFlow;
import com.velvidor.ShopFlow;
import com.velvidor.activities.buyer.BuyerActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.dashboard.tabs.Activities.ProductTabsActivity;
import com.velvidor.model.Product;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(AppTestRunner.class)
@Config(shadows = {Screens.RealTabHost.class, Screens.RealTabSpec.class})
public class SellerProductDetailsActivityTest {

    /**
     * Job 35: from the products page the seller adds a product: saving without a name is refused, then name, price, a new
     * catalog and category, an option and a camera photo are saved and the list reopens on the new catalog.
     */
    @Test
    public void sellerAddsAProductWithNewCatalogOptionAndPhoto() throws Exception {
        // ShopFlow.shop returns the owner's login, used both for opening screens and for reading
        // the server.
        String owner = ShopFlow.shop("owner");
        ProductTabsActivity tabs = SellerFlow.start(SellerFlow.open(ProductTabsActivity.class, SellerFlow.login(owner)));
        ShopFlow.click(tabs, "Add product");
        // The Add product click starts the form synchronously, so the next started activity is the
        // form.
        SellerProductDetailsActivity form = SellerFlow.start(shadowOf(tabs).getNextStartedActivity());

        ShopFlow.type(form, R.id.etProdName, "");
        form.findViewById(R.id.btnSellerNewProductSave).performClick();
        // With an empty name the save is refused with the err_product_name dialog, and nothing is
        // sent.
        assertEquals(form.getString(R.string.err_product_name), shadowOf(ShopFlow.dialog()).getMessage().toString());

        ShopFlow.type(form, R.id.etProdName, "Crisps");
        ShopFlow.type(form, R.id.etProductDetailsPrice, "2.50");
        form.findViewById(R.id.btnCatalogList).performClick();
        // Position 0 of the catalog list leads to a name prompt, and the positive answer creates
        // "Snacks"; the category list works the same way and creates "Salty".
        ShopFlow.pick(0);
        ShopFlow.answerDialog("Snacks", DialogInterface.BUTTON_POSITIVE);
        form.findViewById(R.id.btnCategoryList).performClick();
        ShopFlow.pick(0);
        ShopFlow.answerDialog("Salty", DialogInterface.BUTTON_POSITIVE);

        form.findViewById(R.id.btnOptionAdd).performClick();
        AlertDialog option = ShopFlow.dialog();
        ((EditText) option.findViewById(R.id.etOptionName)).setText("Size");
        ((EditText) option.findViewById(R.id.etOptionValue)).setText("Big");
        ((EditText) option.findViewById(R.id.etOptionPrice)).setText("1");
        // The value row is added with this button before the dialog is confirmed; the saved
        // attribute then holds "Big" as its first value.
        option.findViewById(R.id.ibAddOptionValue).performClick();
        ShopFlow.press(option, DialogInterface.BUTTON_POSITIVE);

        // The camera helper has already written the photo to the requested file, so the result
        // carries no data and the form picks the file up from there.
        shadowOf(form).receiveResult(camera(form), android.app.Activity.RESULT_OK, null);
        assertEquals(1, ((Gallery) form.findViewById(R.id.gallery1)).getAdapter().getCount());

        form.findViewById(R.id.btnSellerNewProductSave).performClick();
        // Saving reopens the product list on the catalog it saved to, passed by name as
        // "catalog_obj" together with a "refresh" flag.
        Intent back = ShopFlow.started(form, ProductTabsActivity.class);
        assertEquals("Snacks", back.getStringExtra("catalog_obj"));
        assertEquals("YES", back.getStringExtra("refresh"));

        JsonObject crisps = products(owner, "Snacks").get(0).getAsJsonObject();
        assertEquals("Crisps", crisps.get("Name").getAsString());
        // Price.Amount comes back as the string "2.50", keeping the two decimals that were typed.
        assertEquals("2.50", crisps.getAsJsonObject("Price").get("Amount").getAsString());
        assertEquals("Salty", crisps.getAsJsonObject("CatalogCategory").get("Name").getAsString());
        JsonObject size = crisps.getAsJsonArray("Attributes").get(0).getAsJsonObject();
        assertEquals("Size", size.get("Name").getAsString());
        assertEquals("Big", size.getAsJsonArray("Values").get(0).getAsJsonObject().get("AttributeValue").getAsString());
        assertEquals(1, crisps.getAsJsonArray("Images").size());
    }

    /**
     * Job 35: photos from the gallery are uploaded to a saved product at once; one is made the default, another removed.
     * (The gallery copy goes to the MediaStore, which decodes it with ImageDecoder: real graphics needed.)
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void savedProductGetsGalleryPhotosOneDefaultOneRemoved() throws Exception {
        String owner = ShopFlow.shop("owner");
        // A product that is already saved in catalog Main, so that gallery photos upload at once
        // instead of waiting for a save.
        JsonObject poster = ShopFlow.product(owner, "Poster", "5", "Main", "");
        SellerProductDetailsActivity form = edit(owner, poster);
        Gallery gallery = (Gallery) form.findViewById(R.id.gallery1);

        // Two rounds of picking. After each round the gallery must grow to n pictures, and n is
        // copied into a final for the lambda.
        for (int n = 1; n <= 2; n++) {
            ShopFlow.click(form, "Gallery");
            // answer delivers the picked file and returns the picking intent, which must be a
            // GET_CONTENT request.
            Intent pick = ShopFlow.answer(form, new Intent().setData(ShopFlow.file("photo" + n + ".png", ShopFlow.png())));
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            final int count = n;
            Idle.until(() -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == count);
        }
        JsonArray images = images(owner);
        // The first uploaded image becomes the default.
        assertTrue(images.get(0).getAsJsonObject().get("IsDefault").getAsBoolean());

        longPress(gallery, 1);
        ShopFlow.popupMenu(R.id.menuAsDefault);
        // Making picture 1 the default moves IsDefault on the server: image 1 becomes true and
        // image 0 false.
        Idle.until(() -> images(owner).get(1).getAsJsonObject().get("IsDefault").getAsBoolean());
        assertFalse(images(owner).get(0).getAsJsonObject().get("IsDefault").getAsBoolean());

        // Picture 0, no longer the default, is removed, and the one left is still the default.
        longPress(gallery, 0);
        ShopFlow.popupMenu(R.id.menuRemove);
        Idle.until(() -> gallery.getAdapter().getCount() == 1);
        assertEquals(1, images(owner).size());
        assertTrue(images(owner).get(0).getAsJsonObject().get("IsDefault").getAsBoolean());
    }

    /**
     * Job 35: a file for download is uploaded to a saved product (the list reopens; offline the upload fails and says so), and
     * deleted after a confirmation.
     */
    @Test
    public void downloadFileIsUploadedThenDeleted() throws Exception {
        String owner = ShopFlow.shop("owner");
        ShopFlow.product(owner, "Ebook", "9", "Main", "");
        // The form is opened with the product as the catalog lists it, read back from the server.
        SellerProductDetailsActivity offline = edit(owner, products(owner, "Main").get(0).getAsJsonObject());
        // While offline, the upload fails, yet the form still reopens the list. The failure dialog
        // is checked after the block, once closing it has restored the connection.
        try (AutoCloseable down = Backend.offline()) {
            ShopFlow.click(offline, "Select file");
            ShopFlow.answer(offline, new Intent().setData(ShopFlow.file("book.pdf", new byte[] {37, 80, 68, 70})));
            ShopFlow.started(offline, ProductTabsActivity.class);
        }
        assertEquals("File was not uploaded", shadowOf(ShopFlow.dialog()).getMessage().toString());
        SellerProductDetailsActivity form = edit(owner, products(owner, "Main").get(0).getAsJsonObject());

        ShopFlow.click(form, "Select file");
        ShopFlow.answer(form, new Intent().setData(ShopFlow.file("book.pdf", new byte[] {37, 80, 68, 70})));
        ShopFlow.started(form, ProductTabsActivity.class);
        JsonObject ebook = products(owner, "Main").get(0).getAsJsonObject();
        // The stored name only has to end with the picked name; it may carry more in front.
        assertTrue(ebook.get("DownloadFileName").getAsString().endsWith("book.pdf"));

        SellerProductDetailsActivity again = edit(owner, ebook);
        TextView file = (TextView) again.findViewById(R.id.txtDownloadFileName);
        assertTrue(file.getText().toString().contains("book.pdf"));
        // A long press on the file name asks for confirmation. The positive button deletes the
        // file, the label falls back to noFilesUploaded, and the server's DownloadFileName becomes
        // empty.
        file.performLongClick();
        ShopFlow.press(ShopFlow.dialog(), DialogInterface.BUTTON_POSITIVE);
        Idle.until(() -> again.getString(R.string.noFilesUploaded).contentEquals(file.getText()));
        assertEquals("", products(owner, "Main").get(0).getAsJsonObject().get("DownloadFileName").getAsString());
    }

    /**
     * Job 35: the price is required too; "only 1 in stock" stands for a quantity of 1 and gives the typed one back when unticked;
     * a youtube.com link is kept as its video id, a pasted SoundCloud link as its track id, a scanned barcode as the SKU.
     */
    @Test
    public void formRulesForPriceStockVideoSoundAndBarcode() throws Exception {
        String owner = ShopFlow.shop("owner");
        SellerProductDetailsActivity form = SellerFlow.start(SellerFlow.open(SellerProductDetailsActivity.class, SellerFlow.login(owner)));
        ShopFlow.type(form, R.id.etProdName, "Lamp");
        form.findViewById(R.id.btnSellerNewProductSave).performClick();
        // With a name but no price, the save is refused with err_product_price.
        assertEquals(form.getString(R.string.err_product_price), shadowOf(ShopFlow.dialog()).getMessage().toString());
        ShopFlow.type(form, R.id.etProductDetailsPrice, "12");

        ((Switch) form.findViewById(R.id.swIsStockAvailable)).setChecked(true);
        EditText qty = (EditText) form.findViewById(R.id.etStockQt);
        // Seven is typed first so the test can check that it comes back after the one-in-stock box
        // is cleared.
        ShopFlow.type(form, R.id.etStockQt, "7");
        CheckBox onlyOne = (CheckBox) form.findViewById(R.id.chbOneInStock);
        // Ticking the box forces the quantity to "1" and disables the field. Clearing it restores
        // the typed "7". It is ticked again so that the save stores a quantity of 1 with
        // StockOnlyOne set.
        onlyOne.setChecked(true);
        assertEquals("1", qty.getText().toString());
        assertFalse(qty.isEnabled());
        onlyOne.setChecked(false);
        assertEquals("7", qty.getText().toString());
        onlyOne.setChecked(true);

        // A full watch link is typed, and the saved VideoLink is only the value of its v
        // parameter.
        ShopFlow.type(form, R.id.etProdVideo, "http://www.youtube.com/watch?v=dQw4w9WgXcQ");
        ClipboardManager clipboard = (ClipboardManager) form.getSystemService(Context.CLIPBOARD_SERVICE);
        // A clipboard link that is not a track link is refused with the error_clipboard_type
        // toast.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://example.test/song"));
        form.findViewById(R.id.activitySellerAndProduct_btnPasteSound).performClick();
        assertEquals(form.getString(R.string.error_clipboard_type), ShadowToast.getTextOfLatestToast());
        // For this embedded player link, the track id 123456 is taken from the url parameter
        // inside it.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://w.soundcloud.com/player/?visual=true&url=https://api.soundcloud.com/tracks/123456&auto_play=false"));
        form.findViewById(R.id.activitySellerAndProduct_btnPasteSound).performClick();
        assertEquals("123456", ((EditText) form.findViewById(R.id.etProductSound)).getText().toString());

        SellerFlow.installScanner();
        // The barcode handler is called directly; the scanned text becomes the SKU.
        form.onClickBarcode(null);
        SellerFlow.answerScan(form, "4006381333931");

        form.findViewById(R.id.btnSellerNewProductSave).performClick();
        ShopFlow.started(form, ProductTabsActivity.class);
        JsonObject lamp = products(owner, "Main").get(0).getAsJsonObject();
        assertEquals("4006381333931", lamp.get("SKU").getAsString());
        assertEquals("dQw4w9WgXcQ", lamp.get("VideoLink").getAsString());
        assertEquals("123456", lamp.get("SoundCloud").getAsString());
        assertTrue(lamp.get("IsStockAvailable").getAsBoolean());
        assertTrue(lamp.get("StockOnlyOne").getAsBoolean());
        assertEquals(1, lamp.get("StockQuantity").getAsInt());
    }

    /** Job 35: "Quick add" saves only the name, price, catalog and category. */
    @Test
    public void quickAddSavesOnlyTheBasics() throws Exception {
        String owner = ShopFlow.shop("owner");
        SellerProductDetailsActivity form = SellerFlow.start(SellerFlow.open(SellerProductDetailsActivity.class, SellerFlow.login(owner)));
        ShopFlow.type(form, R.id.etProdName, "Pen");
        ShopFlow.type(form, R.id.etProductDetailsPrice, "1");
        ShopFlow.type(form, R.id.etProductDescription, "Blue ink");
        form.findViewById(R.id.btn_add).performClick();
        ShopFlow.started(form, ProductTabsActivity.class);
        JsonObject pen = products(owner, "Main").get(0).getAsJsonObject();
        assertEquals("Pen", pen.get("Name").getAsString());
        // The description was typed, but Quick add stores it as empty, showing that only the basic
        // fields are sent.
        assertEquals("", pen.get("Description").getAsString());
    }

    /** Job 35: saved changes can be viewed as a buyer sees the product; a product gone from the server is not saved and says so. */
    @Test
    public void editedProductIsViewedAsABuyerOrRefusedWhenGone() throws Exception {
        String owner = ShopFlow.shop("owner");
        JsonObject vase = ShopFlow.product(owner, "Vase", "20", "Main", "");
        SellerProductDetailsActivity form = edit(owner, vase);
        // The view button is shown when a saved product is being edited.
        assertEquals(View.VISIBLE, form.findViewById(R.id.btnProductView).getVisibility());
        ShopFlow.type(form, R.id.etProdName, "Tall vase");
        // Viewing first saves the form, since the server already has "Tall vase" afterwards. It
        // then opens the buyer screen with action_find_seller and the product's Address as "id".
        form.findViewById(R.id.btnProductView).performClick();
        Intent buyer = ShopFlow.started(form, BuyerActivity.class);
        assertEquals("action_find_seller", buyer.getAction());
        assertEquals(vase.get("Address").getAsString(), buyer.getStringExtra("id"));
        assertEquals("Tall vase", products(owner, "Main").get(0).getAsJsonObject().get("Name").getAsString());

        // This form is opened before the product is deleted, so its save is aimed at a product
        // that no longer exists.
        SellerProductDetailsActivity stale = edit(owner, vase);
        Backend.call("DELETE", "product/" + vase.get("Address").getAsString(), owner, Backend.PASSWORD, null);
        ShopFlow.type(stale, R.id.etProdName, "Short vase");
        // The dialog shown before the save is remembered, so the wait ends only on a new,
        // non-progress dialog.
        final Object before = ShadowDialog.getLatestDialog();
        stale.findViewById(R.id.btnSellerNewProductSave).performClick();
        Idle.until(() -> ShadowDialog.getLatestDialog() != before && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals("Product was not saved", shadowOf(ShopFlow.dialog()).getMessage().toString());
        // A failed save keeps the form open, so the seller's edits are not lost.
        assertFalse(stale.isFinishing());
    }

    /** Job 35: stock on with the quantity left empty is saved as none in stock, also when no field holds the focus. */
    @Test
    public void emptyStockQuantityIsSavedAsNoneWithoutFocus() throws Exception {
        String owner = ShopFlow.shop("owner");
        SellerProductDetailsActivity form = SellerFlow.start(SellerFlow.open(SellerProductDetailsActivity.class, SellerFlow.login(owner)));
        ShopFlow.type(form, R.id.etProdName, "Kettle");
        ShopFlow.type(form, R.id.etProductDetailsPrice, "30");
        ((Switch) form.findViewById(R.id.swIsStockAvailable)).setChecked(true);
        // No field holds the focus, so the empty quantity cannot be committed by a focus change
        // before the save. It must still be stored as 0.
        shadowOf(form).setCurrentFocus(null);
        form.findViewById(R.id.btnSellerNewProductSave).performClick();
        ShopFlow.started(form, ProductTabsActivity.class);
        JsonObject kettle = products(owner, "Main").get(0).getAsJsonObject();
        assertTrue(kettle.get("IsStockAvailable").getAsBoolean());
        assertEquals(0, kettle.get("StockQuantity").getAsInt());
    }

    /** Job 35: after a new product's first save fails, a photo and a download file wait for the next save, which sends them. */
    @Test
    public void photoAndFileAfterAFailedFirstSaveGoWithTheNextSave() throws Exception {
        String owner = ShopFlow.shop("owner");
        SellerProductDetailsActivity form = SellerFlow.start(SellerFlow.open(SellerProductDetailsActivity.class, SellerFlow.login(owner)));
        ShopFlow.type(form, R.id.etProdName, "Map");
        ShopFlow.type(form, R.id.etProductDetailsPrice, "6");
        try (AutoCloseable down = Backend.offline()) {
            // The first save, made offline, fails with a toast, and the product stays unsaved.
            form.findViewById(R.id.btnSellerNewProductSave).performClick();
            Idle.until(() -> ShadowToast.getLatestToast() != null);
        }
        shadowOf(form).receiveResult(camera(form), android.app.Activity.RESULT_OK, null);
        assertEquals(1, ((Gallery) form.findViewById(R.id.gallery1)).getAdapter().getCount());
        ShopFlow.click(form, "Select file");
        ShopFlow.answer(form, new Intent().setData(ShopFlow.file("map.pdf", new byte[] {37, 80, 68, 70})));
        // With no saved product yet, the file is held back and labelled "Waiting for upload".
        assertEquals("Waiting for upload", ((TextView) form.findViewById(R.id.txtDownloadFileName)).getText().toString());

        form.findViewById(R.id.btnSellerNewProductSave).performClick();
        ShopFlow.started(form, ProductTabsActivity.class);
        // Images upload after the product is saved, so the test waits for the one image to reach
        // the server.
        Idle.until(() -> images(owner).size() == 1);
        assertTrue(products(owner, "Main").get(0).getAsJsonObject().get("DownloadFileName").getAsString().endsWith("map.pdf"));
    }

    /** Job 35: the camera's photo reaches a new product's form also when the system recreated the form meanwhile. */
    @Test
    public void cameraPhotoReachesTheRecreatedForm() throws Exception {
        String owner = ShopFlow.shop("owner");
        ActivityController<SellerProductDetailsActivity> screen = Robolectric.buildActivity(SellerProductDetailsActivity.class,
                SellerFlow.open(SellerProductDetailsActivity.class, SellerFlow.login(owner))).setup();
        Intent camera = camera(screen.get());
        // The form is recreated between asking for the photo and receiving it. The photo must
        // still reach the new instance, so the requested output file has to survive recreation.
        screen.recreate();
        shadowOf(screen.get()).receiveResult(camera, android.app.Activity.RESULT_OK, null);
        assertEquals(1, ((Gallery) screen.get().findViewById(R.id.gallery1)).getAdapter().getCount());
    }

    /** Taps Camera; the camera app writes its photo to the file asked for. Returns the request. */
    private static Intent camera(SellerProductDetailsActivity form) throws Exception {
        ShopFlow.click(form, "Camera");
        // The camera request is the next activity started for a result, and its EXTRA_OUTPUT names
        // the file the photo must go to.
        Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The parent folder is created before writing, because the form may only have named the
        // file without creating its directory.
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), ShopFlow.png());
        return camera;
    }

    /** Opens the product form as a catalog tab does for a row. */
    private static SellerProductDetailsActivity edit(String login, JsonObject product) throws Exception {
        // The server's JSON is converted to an org.json object to build the same Product extra
        // that the form reads under "product_obj".
        Product p = new Product(new JSONObject(product.toString()), true);
        return SellerFlow.start(SellerFlow.open(SellerProductDetailsActivity.class, SellerFlow.login(login)).putExtra("product_obj", p));
    }

    /** The images of the seller's first product in Main. */
    private static JsonArray images(String login) throws Exception {
        // Reads only the first product of Main, so tests using this helper keep exactly one
        // product in that catalog.
        return products(login, "Main").get(0).getAsJsonObject().getAsJsonArray("Images");
    }

    /** A long press on a picture of the gallery, as the gallery hands it on. */
    private static void longPress(Gallery gallery, int position) {
        // A Gallery only creates its child views after measure and layout, so a size is forced
        // before a child is looked up.
        gallery.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        gallery.layout(0, 0, 480, 300);
        // Children are indexed from the first visible position, so the adapter position is shifted
        // by it to find the child view.
        View item = gallery.getChildAt(position - gallery.getFirstVisiblePosition());
        // The long-click listener is called directly with the position also used as the id, as the
        // gallery would pass it.
        gallery.getOnItemLongClickListener().onItemLongClick(gallery, item, position, position);
    }

    /** The products of the seller's catalog of that name, as the stand-in holds them. */
    static JsonArray products(String login, String catalog) throws Exception {
        // Walks the catalogs of the user's first seller until one has the given name, then fetches
        // that catalog's products by its Address.
        for (JsonElement c : Backend.call("GET", "selleruser", login, Backend.PASSWORD, null).getAsJsonObject().getAsJsonArray("Sellers")
                .get(0).getAsJsonObject().getAsJsonArray("Catalogs")) {
            if (catalog.equals(c.getAsJsonObject().get("Name").getAsString())) {
                return Backend.call("GET", "catalog/" + c.getAsJsonObject().get("Address").getAsString() + "/0/50/true", null, null, null).getAsJsonArray();
            }
        }
        // An unknown catalog name fails the test instead of returning an empty list.
        throw new AssertionError("no catalog " + catalog);
    }
}
