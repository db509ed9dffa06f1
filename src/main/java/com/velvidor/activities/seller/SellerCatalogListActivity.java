/*
 * Shows the seller's catalogs from the SellerUser held by the base activity and lets the seller
 * open, add, import from CSV, set as default or delete them, and also show the seller QR code or
 * build a QR PDF. onCreate wires the listeners after super.onCreate, which must already have run
 * init so that the list view exists. The details screen and the add buttons use request code 1,
 * and onActivityResult rebuilds the adapter from the SellerUser that screen returns. The
 * long-click listener records whether the pressed catalog is the default one before
 * onCreateContextMenu reads it. The PDF path loads products once, fills the static lists in Share,
 * then hands the activity to PDFiTextHelper.
 */
package com.velvidor.activities.seller;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.velvidor.activities.base.BaseActionBarProtectedActivity;
import com.velvidor.activities.base.BaseSellerTabActivity;
import com.velvidor.activities.buyer.Share;
import com.velvidor.activities.listviewadapters.CatalogListAdapter;
import com.velvidor.browser.v1.R;
import com.velvidor.helpers.ControlHelper;
import com.velvidor.helpers.HttpResponseHelper;
import com.velvidor.helpers.PDFiTextHelper;
import com.velvidor.helpers.QRHelper;
import com.velvidor.helpers.StringHelper;
import com.velvidor.model.Catalog;
import com.velvidor.model.Product;
import com.velvidor.model.SellerUser;
import com.velvidor.utils.SecurityHelper;
import com.velvidor.utils.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.itextpdf.text.Image;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.libcore.RawHeaders;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.service.ServiceURL;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class SellerCatalogListActivity extends BaseActionBarProtectedActivity {

    /**
     * Request code for the CSV picker; it must differ from 1, which onActivityResult uses for the
     * catalog details screen.
     */
    static final int CHOOSE_CSV_FILE = 2;
    /**
     * ManageCatalogAsyncTask compares the action with == on these two constants, so only these
     * exact String instances select a branch, not equal copies.
     */
    static final String CATALOG_CHANGE = "change";
    static final String CATALOG_DELETE = "delete";
    Button btn_AddCatalog;
    Button button2;
    Button button3;
    ListView lvSellerCatalogs;
    CatalogListAdapter catalogListAdapter;
    /**
     * Written by the long-click listener just before the context menu is built, and read in
     * onCreateContextMenu to hide the menu for the default catalog.
     */
    private boolean isDefaultCatalogSelected = false;
    LinearLayout lnr_qrcodeprint;
    LinearLayout lnr_seller_qr;

    /**
     * Null means the products are not loaded yet; loadQRPDF fetches them only in that state.
     */
    ArrayList<Product> productList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBar();

        // lvSellerCatalogs is assigned only in init, so it has to be set by the time
        // super.onCreate returns or this registration gets null.
        registerForContextMenu(lvSellerCatalogs);

        lvSellerCatalogs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                arg1.setSelected(true);
                Catalog catalog = (Catalog) lvSellerCatalogs.getItemAtPosition(position);
                Intent catalogDetails = new Intent(SellerCatalogListActivity.this, SellerCatalogDetailsActivity.class);
                catalogDetails.putExtra("catalog_obj", catalog);
                catalogDetails.putExtra("sellerUser_obj", sellerUser);
                // Request code 1 is handled in onActivityResult, which expects the details screen
                // to send back a "sellerUser_obj" extra.
                startActivityForResult(catalogDetails, 1);
            }
        });

        //catch item long click
        lvSellerCatalogs.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // Returning false leaves the long press unconsumed, so the list still opens its
            // context menu, and this listener runs first to set isDefaultCatalogSelected.
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View v, int position, long id) {
                Catalog catalog = (Catalog) lvSellerCatalogs.getItemAtPosition(position);
                isDefaultCatalogSelected = catalog.IsDefault;
                return false;
            }
        });

        // This layout and button2 both build the QR PDF, and lnr_seller_qr and button3 both show
        // the seller QR code.
        lnr_qrcodeprint = (LinearLayout) findViewById(R.id.lnr_qrcodeprint);
        lnr_qrcodeprint.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        loadQRPDF();
                    }
                });

        lnr_seller_qr = (LinearLayout) findViewById(R.id.lnr_seller_qr);
        lnr_seller_qr.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        QRHelper.showQrCode(SellerCatalogListActivity.this, sellerUser.getUserSeller());
                    }
                });



        button2 = (Button) findViewById(R.id.button2);
        button2.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        loadQRPDF();
                    }
                });
        button3 = (Button) findViewById(R.id.button3);
        button3.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        QRHelper.showQrCode(SellerCatalogListActivity.this, sellerUser.getUserSeller());
                    }
                });

        btn_AddCatalog = (Button) findViewById(R.id.btn_AddCatalog);
        btn_AddCatalog.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // No "catalog_obj" extra is sent, unlike an item click, and the same
                        // request code 1 brings the updated seller back.
                        Intent i = new Intent(getApplicationContext(),
                                SellerCatalogDetailsActivity.class);
                        i.putExtra("sellerUser_obj", sellerUser);
                        startActivityForResult(i, 1);
                    }
                });


    }

    /**
     * Public and static, so the value is shared across instances; showQRCodePDFList replaces it
     * each time the logo decodes, and it keeps its old value when decoding fails.
     */
    public static Image image;
    public static Bitmap largeIcon;
    /**
     * Loads the product list once, then builds the QR PDF. The list is assigned before the request
     * starts, so any later call with a non-null list skips the network and reuses it; a failed
     * fetch sets it back to null, so the next call fetches again.
     */
    protected void loadQRPDF() {
        if (productList == null) {

            // A second call while the request is still running finds this empty list and goes
            // straight to the PDF without the products.
            productList = new ArrayList<Product>();

            if (Utils.isNetworkAvailable(SellerCatalogListActivity.this))
            {
                final ProgressDialog progressDialog = ControlHelper.showCustomDialog(SellerCatalogListActivity.this, R.string.loading);

                try
                {
                    // Runs asynchronously. The dialog is dismissed in the callback whether or not
                    // the request failed. The PDF is only built when the products came.
                    Ion.with(getApplicationContext())
                            .load(sellerUser.getUserSeller().getProductListLightUrl())
                            .asJsonArray().withResponse().setCallback(new FutureCallback<Response<JsonArray>>() {
                        @Override
                        public void onCompleted(final Exception e, Response<JsonArray> result) {
                            progressDialog.dismiss();
                            if (e == null) {
                                final RawHeaders status = result.getHeaders();
                                if (HttpResponseHelper.checkUserResponseCode(status, getApplicationContext())) {
                                    // Only a response accepted by checkUserResponseCode replaces
                                    // the placeholder list and builds the PDF.
                                    productList = Product.getProducts(result.getResult());
                                    showQRCodePDFList();
                                } else {
                                    productList = null;
                                }
                            } else {
                                productList = null;
                                ControlHelper.getToast(getApplicationContext(), R.string.error_code_10);
                            }
                        }
                    });
                }
                catch (Exception e){}

            }
            else
            {
                // With no network, productList goes back to null, so the next call fetches it.
                productList = null;
                Utils.showMessage(SellerCatalogListActivity.this, getResources().getString(R.string.err_network));
            }
        }
        else {
            showQRCodePDFList();
        }
    }

    /**
     * Converts the launcher icon from the assets into PNG bytes for an iText Image. Any failure
     * there is swallowed, so the PDF is still built with whatever image was set before. List_pdf
     * must fill the Share lists before PDFiTextHelper runs.
     */
    private void showQRCodePDFList() {

        try {
            //logo here
            InputStream ims = getAssets().open("ic_launcher.png");
            Bitmap bmp = BitmapFactory.decodeStream(ims);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so Android ignores the quality value of 100 here.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
            image = Image.getInstance(stream.toByteArray());

        } catch (Exception e) {

        }

        List_pdf(); //Full List Item Show PDF
        PDFiTextHelper.showPdfCreateQRcode(SellerCatalogListActivity.this);
    }

    /**
     * Fills three parallel lists in Share, where one index gives a name, a description and an
     * address, in the order catalogs, then products, then locations. With 2 catalogs, 3 products
     * and 1 location, indices 0–1 are catalogs, 2–4 are products and 5 is the location. Every
     * description entry is the seller name. productList must be non-null, which loadQRPDF ensures
     * before it calls this.
     */
    private void List_pdf() {
        // Clearing first keeps repeated PDF builds from appending onto the previous run's entries.
        Share.Catalogs_menu.clear();
        Share.Catalogs_desc.clear();
        Share.Catalogs_address.clear();

        Share.seller_name = sellerUser.getUserSeller().Name;
        Share.seller_desc = sellerUser.getUserSeller().Name;
        Share.seller_address = sellerUser.getUserSeller().Address;

        for (int i = 0; i < sellerUser.getUserSeller().Catalogs.size(); i++) {
            Share.Catalogs_menu.add(sellerUser.getUserSeller().Catalogs.get(i).Name);
            Share.Catalogs_desc.add(sellerUser.getUserSeller().Name);
            Share.Catalogs_address.add(sellerUser.getUserSeller().Catalogs.get(i).Address);
        }
        for (int i = 0; i < productList.size(); i++) {
            Share.Catalogs_menu.add(productList.get(i).Name);
            Share.Catalogs_desc.add(sellerUser.getUserSeller().Name);
            Share.Catalogs_address.add(productList.get(i).Address);
        }
        for (int i = 0; i < sellerUser.getUserSeller().Locations.size(); i++) {
            Share.Catalogs_menu.add(sellerUser.getUserSeller().Locations.get(i).getName());
            Share.Catalogs_desc.add(sellerUser.getUserSeller().Name);
            Share.Catalogs_address.add(sellerUser.getUserSeller().Locations.get(i).Address);
        }
    }

    /**
     * Puts a custom view with Add, Add CSV and QR buttons into the actionBar provided by the base
     * activity; the Add button behaves the same as btn_AddCatalog.
     */
    private void setActionBar() {
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setTitle("Catalogs");
        // inflate a custom action bar view
        LayoutInflater inflater = (LayoutInflater) actionBar.getThemedContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View customActionBarView = inflater.inflate(R.layout.custom_action_bar_catalogs, null);
        // "Add" button
        Button btnAddCatalog = (Button) customActionBarView.findViewById(R.id.btnAddCatalog);
        btnAddCatalog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(),
                        SellerCatalogDetailsActivity.class);
                i.putExtra("sellerUser_obj", sellerUser);
                startActivityForResult(i, 1);
            }
        });
        // "Add CSV" button
        Button btnAddCatalogCSV = (Button) customActionBarView.findViewById(R.id.btnAddCatalogCSV);
        btnAddCatalogCSV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // The picker is limited to the text/csv MIME type, and the chosen Uri comes back
                // under CHOOSE_CSV_FILE.
                intent.setType("text/csv");

                startActivityForResult(Intent.createChooser(intent, "Select CSV"),
                        CHOOSE_CSV_FILE);
            }
        });

        // "QR" button
        Button btnCatalogSellerQR = (Button) customActionBarView.findViewById(R.id.btnCatalogSellerQR);
        btnCatalogSellerQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QRHelper.showQrCode(SellerCatalogListActivity.this, sellerUser.getUserSeller());
            }
        });

        // Show the custom action bar view together with the Home icon and title.
        final int displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
                | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE;

        actionBar.setDisplayOptions(displayOptions);
        actionBar.setCustomView(customActionBarView);
    }

    @Override
    protected void init() {
        lvSellerCatalogs = (ListView) findViewById(R.id.lvSellerCatalogs);
        initCatalogList();
    }

    /**
     * The adapter wraps the seller's current Catalogs list. ManageCatalogAsyncTask calls this
     * again after a change so the list reflects the seller's updated state.
     */
    private void initCatalogList() {
        catalogListAdapter = new CatalogListAdapter(SellerCatalogListActivity.this,
                R.layout.catalog_list_item, sellerUser.getUserSeller().Catalogs, sellerUser.getUserSeller());

        lvSellerCatalogs.setAdapter(catalogListAdapter);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_seller_catalog;
    }

    public void onSellerCatalogBackClick(View view) {
        finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results from either request are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // The returned SellerUser replaces the field, so the adapter is rebuilt
                    // because the old one still points at the previous catalogs list.
                    sellerUser = (SellerUser) data.getSerializableExtra("sellerUser_obj");

                    catalogListAdapter = new CatalogListAdapter(SellerCatalogListActivity.this,
                            R.layout.catalog_list_item, sellerUser.getUserSeller().Catalogs,
                            sellerUser.getUserSeller());
                    lvSellerCatalogs.setAdapter(catalogListAdapter);
                    break;
                case CHOOSE_CSV_FILE:
                    // A null path, which comes from a Uri the resolver cannot map to a DATA
                    // column, skips the upload with no message.
                    String path = getRealPathFromURI(getApplicationContext(), data.getData());
                    if (path != null) {
                        File file = new File(path);
                        //probably move upload file logic to controlHelper?
                        if (Utils.isNetworkAvailable(SellerCatalogListActivity.this)) {
                            final ProgressDialog progressDialog = ControlHelper.showCustomDialog(SellerCatalogListActivity.this, R.string.uploadingfile);
                            // Uploads the file as a multipart part named "image.csv" with Basic
                            // auth built from localUser. The timeout is 60·60·1000 = 3,600,000 ms,
                            // or one hour. A 200 response reloads the user through resfreshUser.
                            // Any other status shows error 18, and an exception shows nothing.
                            Ion.with(getApplicationContext())
                                    .load(ServiceURL.serverURL + "/Catalog/Import/0")
                                    .setHeader("Authorization", SecurityHelper.getB64Auth(localUser.Login, localUser.Password))
                                    .setTimeout(60 * 60 * 1000)
                                    .setMultipartFile("image.csv", file).asJsonObject().withResponse()
                                    .setCallback(new FutureCallback<Response<JsonObject>>() {

                                        @Override
                                        public void onCompleted(final Exception e, Response<JsonObject> result) {

                                            progressDialog.dismiss();

                                            if (e == null) {
                                                final RawHeaders status = result.getHeaders();
                                                if (status != null && status.getResponseCode() == 200) {
                                                    resfreshUser();
                                                } else {
                                                    Toast toast = Toast.makeText(getApplicationContext(), StringHelper.getErrorMessage(R.string.error_code_18, getApplicationContext()), Toast.LENGTH_LONG);
                                                    toast.show();
                                                }
                                            }
                                        }

                                    });
                        } else {
                            Utils.showMessage(SellerCatalogListActivity.this, getResources().getString(R.string.err_network));
                        }
                    }
                    break;
            }
        }
    }

    public String getRealPathFromURI(Context context, Uri contentUri) {
        String res = "";
        if (contentUri.toString().startsWith("file:///")) {
            res = contentUri.getPath();
        } else {
            Cursor cursor = null;

            try {
                String[] proj = {MediaStore.Images.Media.DATA};
                cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
                int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // No cursor, no DATA column or no row gives no path.
                res = column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return res;
    }

    /**
     * Writes sBody into the file sFileName in a "Notes" folder under external storage, creating
     * the folder when missing. On an IOException the stack trace is printed and the File is still
     * returned, so a returned File does not prove that the body was written.
     */
    public File generateNoteOnSD(String sFileName, String sBody) {

        File gpxfile = null;

        try {

            File root = new File(Environment.getExternalStorageDirectory(), "Notes");
            if (!root.exists()) {
                root.mkdirs();
            }
            gpxfile = new File(root, sFileName);
            FileWriter writer = new FileWriter(gpxfile);
            writer.append(sBody);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();

        }

        return gpxfile;

    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // For the default catalog no items are inflated, so the set-default and delete actions are
        // not offered.
        if (!isDefaultCatalogSelected) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_catalog_list_item, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position comes from the context menu info of the long-pressed row, so the catalog is
        // the one that row showed.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Catalog catalog = (Catalog) lvSellerCatalogs.getItemAtPosition(info.position);

        switch (item.getItemId()) {
            case R.id.menu_catalog_list_item_set_default:
                // The flag is set on the list's Catalog object itself before the task sends it to
                // the server.
                catalog.IsDefault = true;
                new ManageCatalogAsyncTask(this, catalog, CATALOG_CHANGE).execute();
                break;
            case R.id.menu_catalog_list_item_delete:

                // A catalog with products needs the confirmation dialog first, because deleting it
                // also deletes its products; an empty catalog is deleted at once.
                if (catalog.getProductCount() > 0) {

                    AlertDialog diaBox = AskOption(catalog, SellerCatalogListActivity.this);
                    diaBox.show();
                } else {
                    new ManageCatalogAsyncTask(this, catalog, CATALOG_DELETE).execute();
                }

                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }


    /**
     * Builds the delete confirmation. Only the positive button starts the delete task, and cancel
     * just closes the dialog.
     */
    private AlertDialog AskOption(Catalog cat, SellerCatalogListActivity x) {
        final Catalog cata = cat;
        final SellerCatalogListActivity activity = x;
        AlertDialog myQuittingDialogBox = new AlertDialog.Builder(this)
                //set message, title, and icon
                .setTitle("Delete catalog")
                .setMessage("Are you sure to delete this catalogue? All products from this catalogue also will be deleted.")
                .setIcon(R.drawable.ic_media_play)
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        new ManageCatalogAsyncTask(activity, cata, CATALOG_DELETE).execute();
                        dialog.dismiss();
                    }

                })

                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        return myQuittingDialogBox;
    }


    /**
     * Runs the catalog change or delete off the UI thread behind a progress dialog that cannot be
     * cancelled. doInBackground always returns true, so onPostExecute always rebuilds the list and
     * flags the seller for refresh.
     */
    public class ManageCatalogAsyncTask extends AsyncTask<String, Void, Boolean> {

        ProgressDialog dialog;
        Catalog catalog;
        String action;

        public ManageCatalogAsyncTask(Activity activity, Catalog catalog, String action) {
            dialog = new ProgressDialog(activity);
            dialog.setCancelable(false);

            this.catalog = catalog;
            this.action = action;
        }

        @Override
        protected void onPreExecute() {
            // getResources resolves against the enclosing activity, since this inner class is not
            // static.
            dialog.setMessage(getResources().getString(R.string.updating));
            dialog.show();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            dialog.dismiss();

            initCatalogList();
            // Sets the static flag in BaseSellerTabActivity so that other seller tabs reload the
            // seller.
            BaseSellerTabActivity.mustRefreshSeller = true;
        }

        @Override
        protected Boolean doInBackground(String... args) {
            // Any action other than the two constants does no work, yet still returns true and
            // refreshes the list.
            if (action == CATALOG_CHANGE)
                sellerUser.getUserSeller().ManageCatalog(catalog, localUser);
            else if (action == CATALOG_DELETE)
                sellerUser.getUserSeller().removeCatalog(catalog, localUser);

            return true;
        }

    }

}
