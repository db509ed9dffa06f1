/*
 * Lets a seller create a new product or edit one passed in as the "product_obj" extra, using a
 * form, images from the camera or gallery, a paid download file and a list of product options, and
 * sends the result to the server with Ion. init wires the views and, in edit mode, fills them
 * through InitProduct. save and onAddProduct copy the form into the shared product field and call
 * SaveProduct, which POSTs a new product or PUTs one whose ID is above 0. Images and a download
 * file picked before the product has a server ID wait in uploadedImageFiles and downloadFile; once
 * a save succeeds, uploadBinaries sends the file first and then the images, and backToList returns
 * to the product tabs. The product, isEditMode, needRefresh and outputFileUri fields are shared by
 * the UI listeners and the network callbacks.
 */
package com.velvidor.activities.seller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidor.activities.base.BaseActionBarProtectedActivity;
import com.velvidor.activities.buyer.BuyerActivity;
import com.velvidor.activities.buyer.Share;
import com.velvidor.activities.common.FullScreenImageActivity;
import com.velvidor.activities.listviewadapters.ProductOptionAdapter;
import com.velvidor.activities.listviewadapters.ProductOptionValuesAdapter;
import com.velvidor.browser.v1.R;
import com.velvidor.dashboard.tabs.Activities.ProductTabsActivity;
import com.velvidor.helpers.ControlHelper;
import com.velvidor.helpers.DeviceHelper;
import com.velvidor.helpers.FileHelper;
import com.velvidor.helpers.HttpResponseHelper;
import com.velvidor.helpers.ImageHelper;
import com.velvidor.helpers.StringHelper;
import com.velvidor.helpers.YoutubeHelper;
import com.velvidor.model.Catalog;
import com.velvidor.model.Image;
import com.velvidor.model.Price;
import com.velvidor.model.Product;
import com.velvidor.model.ProductAttribute;
import com.velvidor.model.ProductAttributeValue;
import com.velvidor.utils.SecurityHelper;
import com.velvidor.utils.Utils;
import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;
import com.service.ServiceURL;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Uses sellerUser, localUser and actionBar from BaseActionBarProtectedActivity, and supplies the
 * init and getLayoutResourceId hooks that base class declares.
 */
public class SellerProductDetailsActivity extends BaseActionBarProtectedActivity {

    // views
    Button btnProductView;
    Button btnAdd;
    Button btnOptionAdd;
    Button btnCatalogList;
    Switch tbInStock;

    EditText etProductName;

    EditText etStockQty;

    EditText etProductDescription;

    EditText etProductSKU;

    EditText etProductPrice;
    ImageView ivDownloadFile;
    EditText etProductVideo;
    ImageView mBtnPasteYoutube;
    ImageView mBtnOpenYoutube;
    ImageView mBtnYoutubeHelp;
    ImageView mBtnSoundCloudHelp;
    ImageView ivescrowHelp;
    ImageView mBtnOpenSoundCloud;
    ImageView mBtnPasteSound;
    ImageView mBtnPastePdf;
    ImageView mBtnOpenPdf;
    ImageView imgStockAvailable;
    ImageView imgBuyerCatalog;
    EditText etProductDocFile;

    ImageView ivPayForFileHelp;


    EditText etProductDocFilePath;

    TextView txtDownloadFileName;

    EditText etProductSound;

    TextView tvAddproductErrorReg;
    EditText etProductDetailsText;
    Switch swIsEscrowAvailable;

    Button btnSellerNewProductSave;

    Button btnCategoryList;
    Context context;
    private Gallery gallery;
    /**
     * Images picked while the product has no server ID (product null or ID 0). addPhotoToArray
     * creates the list on first use, ImageAdapter shows it, and uploadMultipleImages empties it
     * right after it has started one upload per entry.
     */
    private ArrayList<File> uploadedImageFiles;
    /**
     * Most recent photo or gallery file. SaveProduct sets it to null when it updates an existing
     * product.
     */
    File uploadedImageFile;
    /**
     * Null in add mode until the first save creates it. In edit mode it starts as the intent's
     * product and is replaced with server data after single-image uploads.
     */
    Product product;
    /**
     * Pixel size of 100dp for this device, set in init. ImageAdapter uses it to size images loaded
     * from the server.
     */
    private int imageDimension;
    /**
     * File chosen for the paid download. It is sent at once when the product already has an ID, or
     * after the next successful save otherwise. uploadDownload sets it back to null.
     */
    private File downloadFile;
    LinearLayout llStock;
    private View viewStockQty;
    private View viewOnly1;
    Switch swIsStockAvailable;
    CheckBox chbOneInStock;
    /**
     * Quantity that was typed before "only one" was checked in add mode, restored when the box is
     * cleared. It starts as "", so clearing the box with nothing saved empties the quantity field.
     */
    private String stockItems="";

    TextView tvImageBox;
    LinearLayout llImageHolder;
    String newCatalogName;

    ListView lvProductOptions;
    ProductOptionAdapter productOptionAdapter;
    LinearLayout lnNewOption;
    String youtube_videolink;
    private ClipboardManager mClipboardManager;
    /**
     * Set only in init: true exactly when the intent carried a product. It stays false for a new
     * product even after SaveProduct has given that product an ID.
     */
    boolean isEditMode;
    /**
     * Set once an image upload has been attempted or an image has been deleted. It sends Back
     * through backToList so the list screen is asked to refresh.
     */
    private boolean needRefresh;
    /**
     * Options created in add mode. save attaches them to the product before the first POST; in
     * edit mode options go straight into product.attributes.
     */
    private ArrayList<ProductAttribute> newAttributes = new ArrayList<>();
    /**
     * Target file for the camera, chosen by btnTakePhotoClick. Case 200 of onActivityResult reads
     * its path.
     */
    Uri outputFileUri;
    /**
     * Views that ControlHelper.checkRequiredFields checks before any save. init adds the name and
     * the price.
     */
    ArrayList<View> requiredFields;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        // Keeps the keyboard hidden when the form first opens, instead of popping up for the first
        // text field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The application context. addImage builds its ImageView with it.
        context = this.getApplicationContext();
        if (savedInstanceState != null) {
            outputFileUri = savedInstanceState.getParcelable("outputFileUri");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera writes to this file; the activity may be recreated before it answers.
        outState.putParcelable("outputFileUri", outputFileUri);
    }

    @Override
    protected void init() {

        // For example, at a density of 2.0 this gives 200 pixels.
        imageDimension = DeviceHelper.convertDPtoPX(this, 100);

        // A missing extra gives null, which puts the screen in add mode for its whole life.
        product = (Product) getIntent().getSerializableExtra("product_obj");
		isEditMode = product != null;

        txtDownloadFileName = (TextView) findViewById(R.id.txtDownloadFileName);
        ivDownloadFile = (ImageView) findViewById(R.id.ivDownloadFile);
        gallery = (Gallery) findViewById(R.id.gallery1);
        tvImageBox = (TextView) findViewById(R.id.tvImageBox);
        llImageHolder = (LinearLayout) findViewById(R.id.llImageHolder);
        etProductName = (EditText) findViewById(R.id.etProdName);
        etStockQty = (EditText) findViewById(R.id.etStockQt);
        etProductDescription = (EditText) findViewById(R.id.etProductDescription);
        etProductSKU = (EditText) findViewById(R.id.etProductSKU);
        etProductPrice = (EditText) findViewById(R.id.etProductDetailsPrice);
        etProductVideo = (EditText) findViewById(R.id.etProdVideo);
        mBtnPasteYoutube = (ImageView) findViewById(R.id.activitySellerAndProduct_btnPasteYoutube);
        mBtnOpenYoutube = (ImageView) findViewById(R.id.activitySellerAndProduct_btnOpenYoutube);
        mBtnYoutubeHelp = (ImageView) findViewById(R.id.activitySellerAndProduct_btnYoutubeHelp);
        mBtnSoundCloudHelp = (ImageView) findViewById(R.id.activitySellerAndProduct_btnSoundHelp);
        ivescrowHelp = (ImageView) findViewById(R.id.ivescrowHelp);
        mBtnOpenSoundCloud = (ImageView) findViewById(R.id.activitySellerAndProduct_btnOpenSound);
        mBtnPasteSound = (ImageView) findViewById(R.id.activitySellerAndProduct_btnPasteSound);
        mBtnPastePdf = (ImageView) findViewById(R.id.activitySellerAndProduct_btnPastePDF);
        mBtnOpenPdf = (ImageView) findViewById(R.id.ivPDFHelp);
        imgStockAvailable = (ImageView) findViewById(R.id.img_stock_avilable);
        imgBuyerCatalog = (ImageView) findViewById(R.id.img_buyer_catalog_help);
        ivPayForFileHelp = (ImageView) findViewById(R.id.ivPayForFileHelp);
        btnProductView = (Button) findViewById(R.id.btnProductView);
        etProductDocFile = (EditText) findViewById(R.id.etProductDocFile);
        etProductDocFilePath = (EditText) findViewById(R.id.etProductDocFilePath);
        etProductSound = (EditText) findViewById(R.id.etProductSound);
        tvAddproductErrorReg = (TextView) findViewById(R.id.tvAddproductErrorReg);
        btnCatalogList = (Button) findViewById(R.id.btnCatalogList);
        etProductDetailsText = (EditText) findViewById(R.id.etProductDetailsText);
        btnCategoryList = (Button) findViewById(R.id.btnCategoryList);
        llStock = (LinearLayout) findViewById(R.id.llStockSection);
        viewStockQty = findViewById(R.id.llStockQty);
        viewOnly1 = findViewById(R.id.llonly1);
        swIsStockAvailable = (Switch) findViewById(R.id.swIsStockAvailable);
        chbOneInStock = (CheckBox) findViewById(R.id.chbOneInStock);
        tbInStock = (Switch) findViewById(R.id.tbInStock);
        // Starts as in stock. In edit mode InitProduct replaces this with the product's saved
        // value.
        tbInStock.setChecked(true);


        // Sets the stock quantity and "only one" rows from the switch's layout state. In edit mode
        // InitProduct sets them again from the product, and the switch listeners keep them in step
        // after that.
        if(swIsStockAvailable.isChecked()){
            viewStockQty.setVisibility(View.VISIBLE);
            viewOnly1.setVisibility(View.VISIBLE);
        }else{
            viewStockQty.setVisibility(View.GONE);
            viewOnly1.setVisibility(View.GONE);
        }
        swIsEscrowAvailable = (Switch) findViewById(R.id.swIsEscrowAvailable);

        // The sound, video and PDF rows each have a help button that opens a video through
        // ACTION_VIEW, an open button, and a paste button that fills the field from the clipboard.
        mBtnOpenSoundCloud.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSoundCloud();
            }
        });
        mBtnPasteSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pasteSoundURL();
            }
        });
        mBtnSoundCloudHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSoundcloudHelp();
            }
        });
        ivescrowHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEscrowHelp();
            }
        });
        ivPayForFileHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent helpIntent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("https://youtu.be/i2OcDnkQTNE"));
                startActivity(helpIntent);
            }
        });

        mBtnYoutubeHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showYoutubeHelp();
            }
        });
        mBtnOpenYoutube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openYoutube();
            }
        });
        mBtnPasteYoutube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pasteYoutubeURL();
            }
        });
        // Copies the clipboard text into the PDF path field exactly as it is. readClipBoardValue
        // returns null and shows a toast when there is no plain-text clip, and the field then
        // keeps its old value.
        mBtnPastePdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String clipboardText = readClipBoardValue();
                if (!TextUtils.isEmpty(clipboardText)) {
                    etProductDocFilePath.setText(clipboardText);
                }
            }
        });
        mBtnOpenPdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent helpIntent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("https://youtu.be/Xu9O3ni5kpk"));
                startActivity(helpIntent);
            }
        });
        imgStockAvailable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewStockAvailableURL();
            }
        });
        imgBuyerCatalog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewBuyerCatalogURL();
            }
        });

        // EDIT MODE
        if (isEditMode) {
            // In edit mode, a product that already has a download file shows its icon and a size
            // and name label. Tapping the label opens the file's path, and a long press asks
            // before deleting it on the server.
            if(product.hasDownload()) {
                ivDownloadFile.setVisibility(View.VISIBLE);
                txtDownloadFileName.setText(FileHelper.getDownloadFileInfo(product.payForFileDownload.getDownloadFileSize(), product.payForFileDownload.getDownloadFileName()));


                // The product captured here is the one from the intent. Its path stays as it was
                // even if the product field is replaced later.
                txtDownloadFileName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(product.payForFileDownload.getPath()));
                        startActivity(i);

                    }
                });

                // On confirmation, deleteDownload calls the server. The label and icon change only
                // when that call succeeds.
                txtDownloadFileName.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        AlertDialog myQuittingDialogBox =new AlertDialog.Builder(SellerProductDetailsActivity.this)       .setTitle("Delete download file")
                                .setMessage("Are you sure to delete download file?")

                                .setIcon(R.drawable.ic_media_play)
                                .setPositiveButton("Delete",new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        deleteDownload();
                                        dialog.dismiss();
                                    }
                                })

                                .setNegativeButton("Cancel",new DialogInterface.OnClickListener(){

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }})
                                .create();
                        myQuittingDialogBox.show();
                        return false;
                    }
                });

            }
			// Edit mode hides the add button and the image-box hint, shows the button that opens
			// the product as a buyer would see it, and labels the main button "save" before
			// InitProduct fills the form.
			tvImageBox.setVisibility(View.GONE);
            btnAdd = (Button) findViewById(R.id.btn_add);
            btnAdd.setVisibility(View.GONE);
            btnProductView.setVisibility(View.VISIBLE);
            btnSellerNewProductSave = (Button) findViewById(R.id.btnSellerNewProductSave);
            btnSellerNewProductSave.setText(getResources().getString(R.string.save));
            InitProduct(product);
            actionBar.setTitle("Product Details");
        } else {
            actionBar.setTitle("Add New Product");
            // A new product goes into the seller's default catalog, or into the first catalog when
            // there is no default. With no catalogs at all, the catalog button keeps its layout
            // text and showCategoryDD is not called, so the category button gets no drop-down.
            if (sellerUser.getUserSeller().getCatalogs().size() > 0) {
                String s1 = sellerUser.getUserSeller().getDefaultCatalog() != null ? sellerUser.getUserSeller().getDefaultCatalog().Name : sellerUser.getUserSeller().getCatalogs().get(0);
                btnCatalogList.setText(s1);
                showCategoryDD();
            }
            // Turning the stock switch either way resets the quantity to "1" when "only one" is
            // checked, or to the saved stockItems text otherwise, and shows or hides both stock
            // rows.
            swIsStockAvailable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    etStockQty.setText(chbOneInStock.isChecked()? "1": stockItems);
                    viewStockQty.setVisibility(b ? View.VISIBLE : View.GONE);
                    viewOnly1.setVisibility(b ? View.VISIBLE : View.GONE);

                }
            });
            // Checking the box first saves the typed quantity, then forces "1" and locks the
            // field. Example: type 5 and check it, and stockItems becomes "5" and the field shows
            // 1; clear the box and the field shows 5 again and can be edited.
            chbOneInStock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if(b){
                        stockItems = etStockQty.getText().toString();
                    }
                    etStockQty.setText(b ? "1" : stockItems);
                    etStockQty.setEnabled(!b);
                }
            });
        }

        // Every change to the catalog button's text, whether from the drop-down, a new catalog or
        // a setText call, clears the category, because categories are listed per catalog. The
        // watcher is attached after InitProduct, so filling the form in edit mode does not clear
        // the saved category.
        btnCatalogList.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                btnCategoryList.setText("");
            }
        });


        // Only the name and the price are required. Stock, video, sound and document fields may be
        // empty.
        requiredFields = new ArrayList<View>();

        requiredFields.add(etProductName);
        requiredFields.add(etProductPrice);
        initProductOptions();

    }

    /**
     * Each help method starts an ACTION_VIEW intent for a fixed video. The seller leaves this
     * screen until they come back.
     */
    private void showYoutubeHelp() {
        Intent helpIntent = new Intent(
                android.content.Intent.ACTION_VIEW, Uri
                .parse("https://youtu.be/DP92myo6YoQ"));

        startActivity(helpIntent);

    }

    private void showSoundcloudHelp() {
        Intent helpIntent = new Intent(
                android.content.Intent.ACTION_VIEW, Uri
                .parse("https://youtu.be/MIY_K8Gwiro"));

        startActivity(helpIntent);

    }

    private void showEscrowHelp() {
        Intent iEscroHelp = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("https://youtu.be/gNCvfhVnX2I"));
        startActivity(iEscroHelp);
    }

    /**
     * The field normally holds a bare video id, as left by pasteYoutubeURL or by InitProduct. An
     * id is appended to the watch-page prefix, and an empty field opens the site's home page.
     */
    private void openYoutube() {
        StringBuilder urlBuilder = new StringBuilder();

        if (!TextUtils.isEmpty(etProductVideo.getText().toString())) {
            urlBuilder.append("https://www.youtube.com/watch?v=");
        } else {
            urlBuilder.append("http://www.youtube.com/");
        }

        // The field text is appended unchanged, so a full link that was typed in ends up after the
        // watch prefix.
        urlBuilder.append(etProductVideo.getText().toString());

        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlBuilder
                .toString())));
    }

    /**
     * Opens the SoundCloud mobile site. pasteSoundURL later takes a track link from the clipboard.
     */
    private void openSoundCloud() {
        Intent soundCloudIntent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("http://m.soundcloud.com/"));
        startActivity(soundCloudIntent);
    }

    /**
     * Replaces the field text with whatever YoutubeHelper.getYouTubeVideoId extracts from it.
     * pasteYoutubeURL calls it right after pasting a link.
     */
    private void formatYoutubeURL() {
        if (!etProductVideo.getText().equals("")) {
            etProductVideo.setText(YoutubeHelper.getYouTubeVideoId(etProductVideo
                    .getText().toString()));
        }
    }

    /**
     * Nothing changes when readClipBoardValue gives null or an empty string. Otherwise the pasted
     * link is reduced to its video id.
     */
    private void pasteYoutubeURL() {
        String clipboardText = readClipBoardValue();
        if (!TextUtils.isEmpty(clipboardText)) {
            etProductVideo.setText(clipboardText);
            formatYoutubeURL();
        }
    }

    private void pasteSoundURL() {
        String clipBoardText = readClipBoardValue();

        if (!TextUtils.isEmpty(clipBoardText)) {
            // Keeps only the text after "api.soundcloud.com/tracks/", up to the first "&" or the
            // end. For example, "...api.soundcloud.com/tracks/123&x=1" gives "123". The "&" is
            // searched from the marker on, so an "&" before it is passed over.
            final int startIdx = clipBoardText
                    .indexOf("api.soundcloud.com/tracks/");
            // A clip without the tracks marker leaves the sound field unchanged and shows the
            // clipboard-type error.
            if (startIdx < 0) {
                Toast.makeText(this,
                        getString(R.string.error_clipboard_type),
                        Toast.LENGTH_LONG).show();
            } else {
                int endIdx = clipBoardText.indexOf("&", startIdx);
                // no trailing parameters: take the id up to the end
                if (endIdx < 0) {
                    endIdx = clipBoardText.length();
                }
                etProductSound.setText(clipBoardText.substring(startIdx
                        + "api.soundcloud.com/tracks/".length(), endIdx));
            }

        }
    }

    private void viewBuyerCatalogURL() {
        String url = "https://youtu.be/DX9E6zA54XY";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    private void viewStockAvailableURL() {
        String url = "https://youtu.be/L5ihis35OKw";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * Gets the clipboard service on first use and keeps it. Returns the first item's text, or
     * returns null after a short toast when there is no clip or the clip is not plain text.
     */
    private String readClipBoardValue() {
        if (mClipboardManager == null) {
            mClipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        }

        String errMsg = "";
        // An empty clipboard gets its own message. A clip whose description lacks the text/plain
        // type, such as an image, gets the type error.
        if (!mClipboardManager.hasPrimaryClip()) {
            errMsg = getString(R.string.message_empty_clipboard);
        } else if (!mClipboardManager.getPrimaryClipDescription().hasMimeType(
                ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            errMsg = getString(R.string.error_clipboard_type);
        }

        String result;

        if (!TextUtils.isEmpty(errMsg)) {
            Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
            result = null;
        } else {
            // Only the first item of the clip is read. Any other items are ignored.
            result = mClipboardManager.getPrimaryClip().getItemAt(0).getText()
                    .toString();
        }
        return result;
    }

    /**
     * The adapter wraps the live list, product.attributes in edit mode or newAttributes in add
     * mode, so the option popup changes the same objects that save sends.
     */
    private void InitProductOptionAdapter() {
        productOptionAdapter = new ProductOptionAdapter(this, R.layout.listview_product_options, isEditMode ? product.attributes : newAttributes);
        lvProductOptions.setAdapter(productOptionAdapter);

        // A tapped row opens the popup with openFromTheList true. The existing object is then
        // edited in place and not added to the list again.
        lvProductOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                arg1.setSelected(true);
                ProductAttribute productAttribute = (ProductAttribute) lvProductOptions.getItemAtPosition(position);
                productOptionPopUp(productAttribute, true);
            }
        });
    }

    /**
     * Edits one option in a dialog. Values added with the plus button go into option at once, even
     * if the dialog is later cancelled. The name, required flag and multiple flag are copied only
     * when OK is pressed.
     */
    private void productOptionPopUp(final ProductAttribute option, final boolean openFromTheList) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        AlertDialog.Builder popDialog = new AlertDialog.Builder(this);
        popDialog.setIcon(android.R.drawable.ic_dialog_dialer);
        // An ID above 0 means the option came from the server, so the title says edit. New options
        // have ID 0.
        popDialog.setTitle(option.getId() > 0?"Edit Product Option":"Add New Product Option");

        final View Viewlayout = inflater.inflate(R.layout.dialog_product_option,
                (ViewGroup) findViewById(R.id.lnNewOption));

        popDialog.setView(Viewlayout);

        // Fills the dialog from the option's current name and flags. A new ProductAttribute gives
        // its defaults.
        ControlHelper.setTextViewText(R.id.etOptionName, option.getName(), Viewlayout);
        CheckBox chOptionRequired = (CheckBox) Viewlayout.findViewById(R.id.chOptionRequired);
        CheckBox chOptionMultivalue = (CheckBox) Viewlayout.findViewById(R.id.chOptionMultivalue);
        chOptionRequired.setChecked(option.isRequired());
        chOptionMultivalue.setChecked(option.isMultiple());

        ListView lvProductOptionValues = (ListView) Viewlayout.findViewById(R.id.lvProductOptionValues);
        final ProductOptionValuesAdapter optionValuesAdapter = new ProductOptionValuesAdapter(this, R.layout.listview_product_option_values_popup, option.getValues(), sellerUser.getUserSeller());
        lvProductOptionValues.setAdapter(optionValuesAdapter);


        ImageButton ibAddOptionValue = (ImageButton) Viewlayout.findViewById(R.id.ibAddOptionValue);
        // Each press adds a value and a price from the two inputs, taken as typed, and then clears
        // both inputs. Empty inputs still add an entry.
        ibAddOptionValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText etOptionValue = (EditText) Viewlayout.findViewById(R.id.etOptionValue);
                EditText etOptionPrice = (EditText) Viewlayout.findViewById(R.id.etOptionPrice);
                option.addAttributeValue(new ProductAttributeValue(etOptionValue.getText().toString(), etOptionPrice.getText().toString()));
                optionValuesAdapter.notifyDataSetChanged();
                etOptionValue.setText("");
                etOptionPrice.setText("");
            }
        });

        // Copies the dialog state back into option. Then the options list is redrawn and its
        // height is recomputed from its rows, so that a new row is shown.
        popDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                EditText etOptionName = (EditText) Viewlayout.findViewById(R.id.etOptionName);
                option.setName(etOptionName.getText().toString());
                CheckBox chOptionRequired = (CheckBox) Viewlayout.findViewById(R.id.chOptionRequired);
                CheckBox chOptionMultivalue = (CheckBox) Viewlayout.findViewById(R.id.chOptionMultivalue);
                option.setMultiple(chOptionMultivalue.isChecked());
                option.setRequired(chOptionRequired.isChecked());
                // Only a new option that came from the Add button is added to a list. Example: an
                // option from the Add button with ID 0 is appended, while a server option (ID 7)
                // opened from a row is only changed in place.
                if (option.getId() == 0 && !openFromTheList){
                    if (isEditMode) {
                        product.addNewAttribute(option);
					}
					else if (!isEditMode){
                        newAttributes.add(option);
                    }
				}
				productOptionAdapter.notifyDataSetChanged();
				ControlHelper.setListViewHeightBasedOnChildren(lvProductOptions);
            }
        });

        popDialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        popDialog.create();
        popDialog.show();
    }

    /**
     * Binds the options list to its adapter and makes the Add button open the popup for a fresh
     * ProductAttribute.
     */
    private void initProductOptions() {
        lnNewOption = (LinearLayout) findViewById(R.id.lnNewOption);
        btnOptionAdd = (Button) findViewById(R.id.btnOptionAdd);

        lvProductOptions = (ListView) findViewById(R.id.lvProductOptions);
        InitProductOptionAdapter();

        LayoutInflater systemService = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Each press creates a new ProductAttribute. It is kept only if the seller confirms with
        // OK.
        btnOptionAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                productOptionPopUp(new ProductAttribute(), false);
            }
        });
    }

    /**
     * Copies p into every form field and sets up the gallery and stock listeners. init calls it
     * once, and UploadImage calls it again after each single-image upload with the reloaded
     * product, which replaces those listeners.
     */
    private void InitProduct(final Product p) {
        product = p;
        etProductName.setText(p.Name);
        // Shows the stored amount in the form used by StringHelper.getPriceFormattedAmount. save
        // builds a new Price back from this text.
        etProductPrice.setText(StringHelper.getPriceFormattedAmount(p.Price.Amount));
        etProductDescription.setText(p.Description);
        etProductDetailsText.setText(p.getDetails());

        etProductSKU.setText(p.SKU);
        etProductVideo.setText(p.getVideoLink());
        setEditTextViewText(etProductDocFile, p.getDocFileName());
        setEditTextViewText(etProductDocFilePath, p.getDocFilePath());
        // The sound field is set only when the product has a sound value, so the field's existing
        // text stays otherwise.
        if (!StringHelper.isNullOrEmpty(product.getSoundCloud())) {
            etProductSound.setText(product.getSoundCloud());
        }

        // The catalog watcher is not attached yet on the first call from init, so this does not
        // clear the category. On later calls from UploadImage it does, and the category is then
        // set again just below.
        btnCatalogList.setText(p.Catalog);
        tbInStock.setChecked(p.InStock);
        swIsEscrowAvailable.setChecked(p.getIsEscrowAvailable());
        // The quantity is shown even when stock tracking is off. The stock rows are hidden in that
        // case.
        etStockQty.setText(String.valueOf(p.StockQuantity));
        chbOneInStock.setChecked(p.StockOnlyOne);
        etStockQty.setEnabled(!p.StockOnlyOne);
        swIsStockAvailable.setChecked(p.IsStockAvailable);
        if(p.IsStockAvailable){
            viewStockQty.setVisibility(View.VISIBLE);
            viewOnly1.setVisibility(View.VISIBLE);
        }else{
            viewStockQty.setVisibility(View.GONE);
            viewOnly1.setVisibility(View.GONE);
        }

        // The category label comes from the product. showCategoryDD then sets the same text again
        // and attaches the drop-down.
        if (product.Category != null) {
            btnCategoryList.setText(p.Category.Name);
        }
        showCategoryDD();


        // Gallery listeners are set only when the product has images. A product without images
        // keeps an empty gallery until an upload reloads it.
        if (p.hasImage()) {
            gallery.setAdapter(new ImageAdapter(this));
            gallery.setSelection(product.getDefaultImagePosition());
            gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    Intent fullScreenIntent = new Intent(v.getContext(), FullScreenImageActivity.class);
                    fullScreenIntent.putExtra("imageName", p.getImageURLFull(position));
                    startActivity(fullScreenIntent);
                }
            });

            // The long-pressed item's image view carries its position as a tag, set by
            // ImageAdapter.getView. showPopupMenu reads that tag to find the image.
            gallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    showPopupMenu(view.findViewById(R.id.ivGalleryItem));
                    return false;
                }
            });
        }

        // Unlike the add-mode listeners, these restore the quantity saved on the server
        // (p.StockQuantity), not what was typed. Example: saved 4, typed 9, checked and then
        // cleared "only one" gives 4.
        swIsStockAvailable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                etStockQty.setText(chbOneInStock.isChecked()? "1": String.valueOf(p.StockQuantity));
                viewStockQty.setVisibility(b ? View.VISIBLE : View.GONE);
                viewOnly1.setVisibility(b ? View.VISIBLE : View.GONE);

            }
        });
        // Checking forces "1" and locks the field. Clearing it shows the saved quantity again.
        chbOneInStock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                etStockQty.setText(b? "1": String.valueOf(p.StockQuantity));
                etStockQty.setEnabled(!b);
            }
        });
    }

    /**
     * Request code 300 tells onActivityResult that the result is a gallery image.
     */
    public void btnSelectFromGalaryClick(View v) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");

        startActivityForResult(intent, 300);
    }

    /**
     * Accepts any openable file as the paid download. Request code 400 routes it to
     * onActivityResult, and a toast is shown when no app can answer the chooser.
     */
    public void btnSelectFile(View v) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(Intent.createChooser(intent, "Select a file to upload"), 400);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes the bitmap to a file with ImageHelper and sends it as a single upload, which reloads
     * the form when it finishes.
     */
    private void UploadImage(Bitmap bitmap) {
        File file = ImageHelper.ConvertToFile(getApplicationContext(), bitmap);
        UploadImage(file, false, false);
    }

    /**
     * Names the file after the current time in milliseconds, so 12345 gives fname_12345.jpg at the
     * external storage root. Request code 200 and outputFileUri let onActivityResult find the
     * photo.
     */
    public void btnTakePhotoClick(View v) {
		//Taking picture
        outputFileUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "fname_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));
        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

        startActivityForResult(cameraIntent, 200);
    }

    /**
     * Handles four request codes: 200 camera photo, 300 gallery image, 400 download file, and the
     * scanner's own code, which fills the SKU.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Cancelled or failed picks leave every field as it was.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode)
            {
                case 200: {
                    // New products keep the photo locally until they are saved. Existing products
                    // upload it right away. A product whose first save failed has ID 0 and is new.
                    uploadedImageFile = new File(outputFileUri.getPath());
                    if (product == null || product.ID == 0) {
                        addPhotoToArray(uploadedImageFile);
                        // Rebuilds the adapter so the gallery counts the list again and shows the
                        // new photo.
                        gallery.setAdapter(new ImageAdapter(getApplicationContext()));
                    } else {
                        UploadImage(uploadedImageFile, false, false);
                    }
                    break;
                }

                // Puts the scanned contents into the SKU field in place of any earlier text.
                case IntentIntegrator.REQUEST_CODE: {
                    IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                    if (scanResult != null) {
                        // handle scan result
                        etProductSKU.setText(scanResult.getContents().toString());
                    }
                    break;
                }

                // Resolves the picked image to a file path with ImageHelper. It decodes the image,
                // saves a PNG copy through seavImg, and then follows the same split as the camera:
                // keep it locally for a product without an ID, or upload it at once.
                case 300: {
                    if (intent != null) {
                        // Fetching picture from the device
                        Uri selectedImage = ImageHelper.getImageURI(intent);
                        String path = ImageHelper.getPath(this, selectedImage);

                        try {
                            uploadedImageFile = new File(path);
                            Uri fileUri = Uri.fromFile(uploadedImageFile);
                            // The bitmap is decoded only for the PNG copy. The file that is kept
                            // or uploaded is the original one at path.
                            Bitmap b = BitmapFactory.decodeStream(getContentResolver().openInputStream(fileUri));
                            seavImg(b);
                            // If the file cannot be opened, the FileNotFoundException handler
                            // below prints the trace and no image is added.
                            if (product == null || product.ID == 0) {
                                addPhotoToArray(uploadedImageFile);
                                gallery.setAdapter(new ImageAdapter(getApplicationContext()));
                            } else {
                                UploadImage(uploadedImageFile, false, false);
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }

                // Keeps the picked file as downloadFile. A product with an ID sends it at once and
                // then leaves the screen; otherwise the label shows it is waiting for SaveProduct.
                case 400: {
                    if (intent != null) {
                        // Fetching file from the device
                        Uri selectedImage = ImageHelper.getImageURI(intent);
                        String path = ImageHelper.getPath(this, selectedImage);
                        try {
                                downloadFile = new File(path);
                                // Passing true makes uploadDownload finish with backToList instead
                                // of going on to uploadBinaries.
                                if (product != null && product.ID != 0) {
                                    uploadDownload(true);
                                } else {
                                    txtDownloadFileName.setText("Waiting for upload");
                                }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
            }

        }
    }

    /**
     * Builds a 280 by 280 pixel gallery cell showing uri, with the first MyGallery style attribute
     * as its background, or no background when that attribute is not set.
     */
    private View addImage(Uri uri) {
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new Gallery.LayoutParams(280, 280));
        imageView.setImageURI(uri);
        TypedArray a = obtainStyledAttributes(R.styleable.MyGallery);
        int itemBackground = a.getResourceId(0, 0);
        a.recycle();
        imageView.setBackgroundResource(itemBackground);
        return imageView;
    }

    /**
     * Saves the bitmap as a PNG named after the current milliseconds in
     * ImageHelper.mScreenshotPath and adds it to the media store. If the folder cannot be created
     * it returns without saving, and write errors are only printed.
     */
    public void seavImg(Bitmap bitmapResult) {
        String filename = String.valueOf(System.currentTimeMillis());
        if (!ensureSDCardAccess())
            return;

        // The same file is given twice, as a File and as a path string. The string is the one kept
        // in Share.product_image.
        File file = new File(ImageHelper.mScreenshotPath, filename + ".png");
        String fileNAME = ImageHelper.mScreenshotPath + "/" + filename + ".png";
        OutputStream fOut = null;

        try {
            fOut = new FileOutputStream(file);
            // PNG is lossless, so the quality value 90 does not change the output.
            bitmapResult.compress(Bitmap.CompressFormat.PNG, 90, fOut);
            fOut.flush();
            fOut.close();
            // Set only after the stream has been flushed and closed, so the recorded path points
            // to a complete file.
            Share.product_image = fileNAME;
            MediaStore.Images.Media.insertImage(getContentResolver(),
                    file.getAbsolutePath(), file.getName(), file.getName());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the screenshot folder and any missing parents when needed. Returns false only when
     * the folder is absent and cannot be created.
     */
    private boolean ensureSDCardAccess() {
        File file = new File(ImageHelper.mScreenshotPath);
        return file.exists() || file.mkdirs();
    }

    /**
     * Shows a message with an OK button that only closes it. Back and touches outside the dialog
     * do not close it. Used when a save, upload or file upload fails.
     */
    private void alertDialogImageFromExternalSource(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sets the category label (the saved category in edit mode, empty in add mode) and attaches
     * the category drop-down. The same listener is attached again each time this runs.
     */
    private void showCategoryDD() {
        if (isEditMode) {
            btnCategoryList.setText(product.Category == null ? "" : product.Category.Name);
        } else {
            btnCategoryList.setText("");
        }

        btnCategoryList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String selectedCat;

                // Preselects the saved category only in edit mode, with a non-empty catalog and a
                // set category. Otherwise the no-category entry is preselected.
                if (isEditMode && !StringHelper.getStringOrEmpty(product.Catalog).equals("") && (product.Category != null)) {
                    selectedCat = product.Category.Name;
                } else {
                    selectedCat = getResources().getString(R.string.noCategory).toUpperCase();
                }

                // The list is built on every tap from the catalog now on the button: the add-new
                // entry first, then that catalog's categories, then the no-category entry. An
                // unknown catalog gives just the two fixed entries.
                List<String> categories = new ArrayList<String>();
                categories.add(getResources().getString(R.string.addNewCatalogCategory).toUpperCase());
                List<String> categiriesBycatalog = sellerUser.getUserSeller().getCategoriesByCatalogName(btnCatalogList.getText().toString());
                if (categiriesBycatalog != null) {
                    categories.addAll(categiriesBycatalog);
                }

                categories.add(getResources().getString(R.string.noCategory).toUpperCase());

                // Type 2 marks this as the category drop-down and type 1 as the catalog one.
                // ShowAddEntityPage switches on the same numbers.
                ControlHelper.ShowDropDown(SellerProductDetailsActivity.this, "Select Category", categories, btnCategoryList, 2, selectedCat);
            }
        });
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_seller_add_product;
    }

    /**
     * The add-new entry comes first and is followed by all of the seller's catalogs. The current
     * button text is preselected.
     */
    public void onCatalogSelectClick(View v) {
        List<String> ctlgs = new ArrayList<String>();
        ctlgs.add(getResources().getString(R.string.addNewCatalog).toUpperCase());
        ctlgs.addAll(sellerUser.getUserSeller().getCatalogs());

        ControlHelper.ShowDropDown(this, "Select Catalog", ctlgs, btnCatalogList, 1, btnCatalogList.getText().toString());
    }

    /**
     * The scan result comes back to onActivityResult under IntentIntegrator.REQUEST_CODE.
     */
    public void onClickBarcode(View v) {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.initiateScan(IntentIntegrator.ALL_CODE_TYPES);
    }

    /**
     * A shorter save: after validation it copies only the name, price, catalog and category into
     * the product and calls SaveProduct. Unlike save, it does not copy the other fields or the new
     * options.
     */
    public void onAddProduct(View v) {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window's own token, since no view may hold the focus.
        inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // isValid shows its own alert for an empty name or price. The required-fields check runs
        // only after it passes, and its failure is shown in the error label.
        if (isValid()) {
            if (ControlHelper.checkRequiredFields(requiredFields, getApplicationContext())) {
                if (product == null) {
                    product = new Product();
                }
                product.Name = etProductName.getText().toString();
                // The price text is passed to Price as typed. isValid only made sure it is not
                // blank.
                product.Price = new Price(etProductPrice.getText().toString());
                product.Catalog = btnCatalogList.getText().toString();
                product.setCategoryName(btnCategoryList.getText().toString());
                SaveProduct(false);
            } else {
                tvAddproductErrorReg.setText(StringHelper.getErrorMessage(R.string.error_code_5, this));
            }
        }
    }

    public void onSellerNewProductSave(View v) {
        save(false);
    }

    public void onProductView(View v) {
        save(true);
    }

    /**
     * Hides the keyboard, validates, copies every form field into the product (creating one in add
     * mode), and calls SaveProduct. showProductView decides whether a save with nothing to upload
     * opens the buyer view or goes back to the list.
     */
    private void save(boolean showProductView) {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        if (isValid()) {
            if (ControlHelper.checkRequiredFields(requiredFields, getApplicationContext())) {
                if (product == null) {
                    product = new Product();
                }
                product.Name = etProductName.getText().toString();
                product.Description = etProductDescription.getText().toString();
                product.SKU = etProductSKU.getText().toString();
                product.Price = new Price(etProductPrice.getText().toString());
                product.Catalog = btnCatalogList.getText().toString();
                product.setCategoryName(btnCategoryList.getText().toString());
                // The in-stock switch is saved on its own, apart from stock tracking.
                product.InStock = tbInStock.isChecked();
                product.setIsEscrowAvailable(swIsEscrowAvailable.isChecked());
                product.IsStockAvailable = swIsStockAvailable.isChecked();
                // With stock tracking off, the quantity and the "only one" flag are reset to 0 and
                // false, whatever the hidden fields hold.
                if(product.IsStockAvailable){
                    product.StockOnlyOne = chbOneInStock.isChecked();
                    // An empty quantity counts as 0; isValid does not check this field.
                    product.StockQuantity =StringHelper.isNullOrEmpty(etStockQty.getText().toString()) ? 0 : Integer.parseInt(etStockQty.getText().toString());
                }else{
                    product.StockOnlyOne = false;
                    product.StockQuantity =0;
                }
                if (etProductVideo.getText().toString().startsWith("http://www.youtube.com")
                        || etProductVideo.getText().toString().startsWith("www.youtube.com")) {
                    String cleared = YoutubeHelper.getYouTubeVideoId
                            (etProductVideo.getText().toString());
                    product.setVideoLink(cleared);
                } else {
                    product.setVideoLink(etProductVideo.getText()
                            .toString());
                }
                product.setSoundCloud(etProductSound.getText().toString());
                product.setDocFileName(etProductDocFile.getText()
                        .toString());
                product.setDocFilePath(etProductDocFilePath.getText().toString());
                product.setDetails(etProductDetailsText.getText()
                        .toString());

				// Edit mode does not need this, because the options adapter already works on
				// product.attributes.
				if (!isEditMode) {
                    product.addNewAttributes(newAttributes);
                }

				SaveProduct(showProductView);

            } else {
                tvAddproductErrorReg.setText(StringHelper.getErrorMessage(R.string.error_code_5, this));
            }
        }
    }

    public void onSellerNewProductCancel(View v) {
        finish();
    }

    /**
     * Sends the product as JSON with basic auth built from the stored login. On success it starts
     * any pending uploads, or opens the buyer view, or returns to the list. A server error shows
     * an alert, a transport error shows a toast, and having no network shows a message without
     * sending.
     */
    private void SaveProduct(final boolean showProductView) {
        if (Utils.isNetworkAvailable(this)) {
            String dialogMessage = "Adding product...";
            String url = ServiceURL.serverURL.concat("Product/");
            String action = "POST";

            // A product with a server ID is updated with PUT at its own path. Example: ID 42 gives
            // "Product/42/" with PUT, and ID 0 posts to "Product/".
            if (product.ID > 0) {
                url = url.concat(String.valueOf(product.ID)).concat("/");
                action = "PUT";
                dialogMessage = "Updating product...";
                uploadedImageFile = null;
            }

            final ProgressDialog progressDialog = ControlHelper.showCustomDialog(this, dialogMessage);

            // Uses the application context, so the request does not depend on this activity. The
            // callback still dismisses the dialog and calls methods on this activity.
            Ion.with(this.getApplicationContext())
                    .load(action, url)
                    .setHeader("Authorization", SecurityHelper.getB64Auth(localUser.Login, localUser.Password))
                    .setJsonObjectBody(product)
                    .asJsonObject()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<JsonObject>>() {
                        @Override
                        public void onCompleted(Exception e, Response<JsonObject> result) {
                            progressDialog.dismiss();

                            if (e != null) {
                                Toast.makeText(getApplicationContext(), StringHelper.getErrorMessage(R.string.error_code_10, getApplicationContext()), Toast.LENGTH_SHORT).show();
                            } else {
                                result.getHeaders();
                                // The result is checked with HttpResponseHelper.isResponseJsonOk.
                                // A failed POST leaves the product with ID 0, so photos taken
                                // afterwards still queue locally.
                                if (HttpResponseHelper.isResponseJsonOk(result)) {
                                    // With pending binaries, the product is first refreshed from
                                    // the response, because the uploads need product.ID above 0.
                                    // uploadBinaries ends in backToList, so showProductView has no
                                    // effect on this path.
                                    if ((uploadedImageFiles != null && uploadedImageFiles.size() > 0) || downloadFile != null) {
                                        product.reloadProduct(result.getResult(), true);
                                        uploadBinaries();
                                    } else {
										if (showProductView) {
											openProductOnBuyerSide();
										} else {
											backToList();
										}
                                    }
                                } else {
                                    alertDialogImageFromExternalSource("Product was not saved");
                                }
                            }
                        }
                    });

        } else {
            Utils.showMessage(this, getResources().getString(R.string.err_network));
        }
    }

    /**
     * Opens the buyer screen with action "action_find_seller" and the product's Address as the
     * "id" extra. This activity stays open under it.
     */
    private void openProductOnBuyerSide() {
        Intent i = new Intent(this, BuyerActivity.class);
        i.setAction("action_find_seller");
        i.putExtra("id", product.Address);
        startActivity(i);
    }

    /**
     * Sends the download file before the images. Its callback calls this method again, by which
     * time downloadFile is null, so the images go next. Example: one file and two images give
     * uploadDownload, then uploadMultipleImages with two requests, and the last one calls
     * backToList.
     */
    @SuppressWarnings("deprecation")
    private void uploadBinaries() {
        if (downloadFile != null) {
            uploadDownload(false);
        } else {
            if (haveImagesToUpload()) {
                uploadMultipleImages();
            } else {
                backToList();
            }
        }
    }

    private boolean haveImagesToUpload() {
        return uploadedImageFiles != null && uploadedImageFiles.size() > 0;
    }

    /**
     * Starts one request per image without waiting for any of them. Only the last is told to
     * return to the list, and every one is marked as multiple so none reloads the form.
     */
    @SuppressWarnings("deprecation")
    private void uploadMultipleImages() {
        for (int i = 0; i < uploadedImageFiles.size(); i++) {
            File file = uploadedImageFiles.get(i);
            // Example: for three images, only index 2 passes true. The screen closes when that
            // response arrives, even if earlier ones are still running.
            UploadImage(file, i == uploadedImageFiles.size() - 1, true);
        }
        // The list is emptied as soon as the requests are started, so a later save does not send
        // the same images again.
        uploadedImageFiles.clear();
    }

    /**
     * Does nothing unless the product has a server ID above 0. Otherwise it sends the file as a
     * multipart "image.jpg" part with its own progress dialog and sets needRefresh whether or not
     * the network was available.
     */
    @SuppressWarnings("deprecation")
    private void UploadImage(File file, final boolean backToList, final boolean isMultiple) {
        if (product != null && product.ID > 0) {
            if (Utils.isNetworkAvailable(this)) {
                final ProgressDialog dialog = ControlHelper.showCustomDialog(this, R.string.uploadingImages);

                Ion.with(this.getApplicationContext())
                        .load(ServiceURL.serverURL.concat("/Product/").concat(String.valueOf(product.ID)).concat("/UploadImage/"))
                        .setHeader("Authorization", SecurityHelper.getB64Auth(localUser.Login, localUser.Password))
                        .setMultipartFile("image.jpg", file)
                        .asJsonObject()
                        .withResponse()
                        .setCallback(new FutureCallback<Response<JsonObject>>() {
                            @Override
                            public void onCompleted(Exception e, Response<JsonObject> result) {
                                try {
                                    dialog.dismiss();
                                } catch (Exception ee) {
                                }

                                if (e != null) {
                                    Toast.makeText(getApplicationContext(), StringHelper.getErrorMessage(R.string.error_code_11, getApplicationContext()), Toast.LENGTH_LONG).show();
                                } else {
                                    result.getHeaders();
                                    // A single upload (isMultiple false) reloads the product from
                                    // the response and fills the form again, so the gallery shows
                                    // the server's image list.
                                    if (HttpResponseHelper.isResponseJsonOk(result)) {
                                        if (backToList) {
                                            backToList();
                                        }
                                        // backToList and the reload are independent flags. A call
                                        // with both set finishes the activity and still refreshes
                                        // the product object.
                                        if (!isMultiple) {
                                            product.reloadProduct(result.getResult(), true);
                                            InitProduct(product);
                                        }
                                    } else {
                                        alertDialogImageFromExternalSource("Image was not uploaded");
                                    }
                                }
                            }
                        });
            } else {
                Utils.showMessage(this, getResources().getString(R.string.err_network));
            }
            // Marked right after the request starts, before its result is known, so Back goes
            // through backToList in any case.
            needRefresh = true;
        }
    }

    /**
     * Sends downloadFile to the product's download endpoint with a horizontal progress bar and a
     * one-hour timeout. backToList chooses between leaving the screen and going on to
     * uploadBinaries once it finishes.
     */
    @SuppressWarnings("deprecation")
    private void uploadDownload(final boolean backToList) {

        if (downloadFile != null) {
            if (Utils.isNetworkAvailable(this)) {
                final ProgressDialog progressBar = new ProgressDialog(this);
                progressBar.setCanceledOnTouchOutside(false);
                progressBar.setMessage("Uploading download file..");
                progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressBar.setProgress(0);
                progressBar.setMax(100);
                Drawable customDrawable = getResources().getDrawable(R.drawable.custom_progressbar);
                progressBar.setProgressDrawable(customDrawable);
                progressBar.show();

                Ion.with(this.getApplicationContext())
                        .load(ServiceURL.serverURL.concat("/Product/").concat(String.valueOf(product.ID)).concat("/UploadFile/Download/"))
                        .setHeader("Authorization", SecurityHelper.getB64Auth(localUser.Login, localUser.Password))
                        .uploadProgressHandler(new ProgressCallback() {
                            @Override
                            public void onProgress(int uploaded, int total) {
                                // The multiplication is done in long so that large files do not
                                // overflow int. Example: 30,000,000 of 60,000,000 bytes gives
                                // 3,000,000,000 / 60,000,000 = 50.
                                int mProgress = (int) ((uploaded * 100L) / total);
                                progressBar.setProgress(mProgress);
                            }
                        })
                        .setTimeout(60 * 60 * 1000)
                        .setMultipartFile("image.jpg", downloadFile)
                        .asJsonObject()
                        .withResponse()
                        .setCallback(new FutureCallback<Response<JsonObject>>() {
                            @Override
                            public void onCompleted(Exception e, Response<JsonObject> result) {
                                // The download file is cleared before the callback checks the
                                // result, so a failed upload is not retried by uploadBinaries.
                                progressBar.dismiss();
                                downloadFile = null;
                                if (e != null || !HttpResponseHelper.isResponseJsonOk(result)) {
                                    alertDialogImageFromExternalSource("File was not uploaded");
                                }
                                // Runs after both success and failure. The alert for a failure is
                                // shown first and the navigation follows.
                                if (backToList) {
                                    backToList();
                                } else {
                                    uploadBinaries();
                                }
                            }
                        });
            } else {
                Utils.showMessage(this, getResources().getString(R.string.err_network));
            }

            // Cleared as soon as the request has started, or when there was no network, so a later
            // save does not send it again.
            downloadFile = null;
        }
    }

    /**
     * Asks the server to remove the product's download file. No message is shown when the call
     * fails.
     */
    private void deleteDownload() {
        if (Utils.isNetworkAvailable(this)) {
            final ProgressDialog dialog = ControlHelper.showCustomDialog(this, R.string.deletingDownloadFile);
            Ion.with(this.getApplicationContext())
                    .load("DELETE", ServiceURL.serverURL.concat("/Product/").concat(String.valueOf(product.ID)).concat("/DeleteFile/Download/"))
                    .setHeader("Authorization", SecurityHelper.getB64Auth(localUser.Login, localUser.Password))
                    .asJsonObject()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<JsonObject>>() {
                        @Override
                        public void onCompleted(Exception e, Response<JsonObject> result) {
                            dialog.dismiss();
                            // On success, the icon is hidden, the label says no files are uploaded
                            // and the long-press delete is removed. The tap listener stays on the
                            // label.
                            if (e == null && HttpResponseHelper.isResponseJsonOk(result)) {
                                ivDownloadFile.setVisibility(View.GONE);
                                txtDownloadFileName.setText(getResources().getString(R.string.noFilesUploaded));
                                txtDownloadFileName.setOnLongClickListener(null);
                            }
                        }
                    });
        } else {
            Utils.showMessage(this, getResources().getString(R.string.err_network));
        }
    }

    /**
     * Opens the product tabs with CLEAR_TOP so the existing list screen is reused, asks it to
     * refresh with the product's catalog, and closes this activity.
     */
    private void backToList() {
        Intent returnIntent = new Intent(this, ProductTabsActivity.class);
        returnIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The catalog and refresh extras are read from product, so they are added whenever a
        // product exists or needRefresh is set.
        if (product != null || needRefresh) {
            returnIntent.putExtra("catalog_obj", product.Catalog);
            returnIntent.putExtra("refresh", "YES");
        }
        startActivity(returnIntent);
        finish();
    }

    /**
     * Asks for a name for a new catalog (type 1) or category (type 2). Other types get a dialog
     * with no title, and OK then only closes it.
     */
    public void ShowAddEntityPage(final int ddType) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        switch (ddType) {
            case 1:
                alert.setTitle("Add new catalog");
                break;
            case 2:
                alert.setTitle("Add new category");
                break;
            default:
                break;
        }

        final EditText input = new EditText(this);
        alert.setView(input);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = null;
                switch (ddType) {
                    case 1: {
                        // The new catalog is added only to the seller object in memory. It reaches
                        // the server through the product's catalog name at the next save, and
                        // setting the button text clears the category through the watcher.
                        sellerUser.getUserSeller().Catalogs.add(new Catalog(input.getText().toString()));
                        btnCatalogList.setText(input.getText().toString());
                        break;
                    }
                    case 2: {
                        value = input.getText().toString();
                        // A new category exists only as the button text until save passes it to
                        // setCategoryName.
                        btnCategoryList.setText(value);
                        break;
                    }
                    default:
                        break;
                }

                // Hide the keyboard
                InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(input.getWindowToken(), 0);
                dialog.cancel();
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Hide the keyboard
                InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(input.getWindowToken(), 0);
                dialog.cancel();
            }
        });

        alert.show();
    }

    /**
     * v is the gallery item's image view. Its tag holds the position used to find the Image in
     * product.Images.
     */
    private void showPopupMenu(final View v) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.inflate(R.menu.popupmenu_image_gallery);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The position is read when the menu item is clicked, from the tag ImageAdapter
                // set for this view.
                final int position = (Integer) v.getTag();
                final Image img = product.Images.get(position);

                switch (item.getItemId()) {
                    case R.id.menuAsDefault:
                        // The flag is set before the request, so the PUT body marks this image as
                        // the default.
                        img.setDefault(true);
                        if (Utils.isNetworkAvailable(SellerProductDetailsActivity.this)) {
                            final ProgressDialog dialog = ControlHelper.showCustomDialog(SellerProductDetailsActivity.this, R.string.updating);
                            Ion.with(getApplicationContext())
                                    .load("PUT", Image.GetUpdateUrl(img))
                                    .setHeader("Authorization", SecurityHelper.getB64Auth(localUser.Login, localUser.Password))
                                    .setJsonObjectBody(img)
                                    .asJsonObject()
                                    .withResponse()
                                    .setCallback(new FutureCallback<Response<JsonObject>>() {
                                        @Override
                                        public void onCompleted(Exception e, Response<JsonObject> result) {
                                            dialog.dismiss();
                                            if (e == null) {
                                                // After success every image loses the default flag
                                                // and this one gets it back, so exactly one image is
                                                // the default in memory.
                                                product.clearImageDefault();
                                                img.setDefault(true);
                                            }
                                        }
                                    });
                        } else {
                            Utils.showMessage(SellerProductDetailsActivity.this, getResources().getString(R.string.err_network));
                        }
                        break;
                    case R.id.menuRemove:
                        if (Utils.isNetworkAvailable(SellerProductDetailsActivity.this)) {
                            final ProgressDialog dialog = ControlHelper.showCustomDialog(SellerProductDetailsActivity.this, R.string.deleting);
                            // Sends the image as the body of the delete request, since the delete
                            // URL does not name the image.
                            Ion.with(getApplicationContext())
                                    .load("Delete", Image.GetDeleteUrl())
                                    .setHeader("Authorization", SecurityHelper.getB64Auth(localUser.Login, localUser.Password))
                                    .setJsonObjectBody(img)
                                    .asJsonObject()
                                    .withResponse()
                                    .setCallback(new FutureCallback<Response<JsonObject>>() {
                                        @Override
                                        public void onCompleted(Exception e, Response<JsonObject> result) {
                                            dialog.dismiss();
                                            if (e == null) {
                                                // Removes the image at the menu's position, rebuilds
                                                // the gallery, reselects the default image and marks
                                                // the list for refresh.
                                                product.Images.remove(position);
                                                gallery.setAdapter(new ImageAdapter(SellerProductDetailsActivity.this));
                                                gallery.setSelection(product.getDefaultImagePosition());
                                                needRefresh = true;
                                            }
                                        }
                                    });
                        } else {
                            Utils.showMessage(SellerProductDetailsActivity.this, getResources().getString(R.string.err_network));
                        }
                        break;
                }
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Feeds the gallery from one of two sources: server images when the product has a nonzero ID,
     * or the local uploadedImageFiles otherwise. Positions are used as item IDs.
     */
    public class ImageAdapter extends BaseAdapter {

        private Context context;
        private int itemBackground;

        /**
         * The background resource is read once from the activity's theme and applied to every
         * cell.
         */
        public ImageAdapter(Context c) {
            context = c;
            // sets a background that wraps around the images
            TypedArray a = obtainStyledAttributes(R.styleable.MyGallery);
            // 0 means the MyGallery style does not set the attribute, and setting background 0
            // clears the background.
            itemBackground = a.getResourceId(0, 0);
            a.recycle();
        }

        // returns the number of images
        public int getCount() {
            // Example: a new product with three queued photos counts 3. A product with an ID and
            // five server images counts 5, and a product without an ID and no queued photos counts
            // 0.
            return product != null && product.ID != 0 ?
                            product.Images.size() : uploadedImageFiles != null ? uploadedImageFiles.size() : 0;

        }

        // returns the position as the item
        public Object getItem(int position) {
            return position;
        }

        // returns the ID of an item
        public long getItemId(int position) {
            return position;
        }

        // returns an ImageView view
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A recycled view keeps its ViewHolder in its tag, so findViewById runs only when a
            // cell is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.gallery_item, parent, false);

                holder.imageView = (ImageView) convertView.findViewById(R.id.ivGalleryItem);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Set on every bind, because a recycled view may now show another position.
            // showPopupMenu relies on this tag.
            holder.imageView.setTag(position);

            // Server images are loaded by path at imageDimension. Local files are decoded at full
            // size on the UI thread.
            if (product != null && product.ID != 0) {
                ImageHelper.LoadImageCustomSize(holder.imageView,
                        product.getImagePath(position, true), imageDimension,
                        SellerProductDetailsActivity.this);
            } else {
                Bitmap myBitmap = BitmapFactory.decodeFile(uploadedImageFiles.get(position).getAbsolutePath());
                holder.imageView.setImageBitmap(myBitmap);
            }

            holder.imageView.setBackgroundResource(itemBackground);

            return convertView;
        }
    }

    /**
     * Holds the gallery cell's image view so that recycled cells skip the lookup.
     */
    static class ViewHolder {
        ImageView imageView;
    }

    /**
     * After image changes, Back goes to the list through backToList so it refreshes. Otherwise
     * this activity simply closes.
     */
    @Override
    public void onBackPressed() {
        if (needRefresh) {
            backToList();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Checks the name first and the price only if the name passes, because each failure returns
     * after one alert. A blank or whitespace-only field gets the error background and focus, and a
     * passing field gets its normal background back.
     */
    private boolean isValid() {
        boolean valid = false;

        if (etProductName.getText().toString().trim().equals("")) {
            showAlertMessage(getString(R.string.err_title), getString(R.string.err_product_name));
            etProductName.setBackgroundResource(R.drawable.edtxt_bg_error);
            etProductName.requestFocus();
        } else {
            etProductName.setBackgroundResource(R.drawable.et_seller_basic);

            // Example: name "Mug" and price " " gives the price alert, and the name field gets its
            // normal background back.
            if (etProductPrice.getText().toString().trim().equals("")) {
                showAlertMessage(getString(R.string.err_title), getString(R.string.err_product_price));
                etProductPrice.setBackgroundResource(R.drawable.edtxt_bg_error);
                etProductPrice.requestFocus();
            } else {
                etProductPrice.setBackgroundResource(R.drawable.et_seller_basic);
                valid = true;
            }
        }

        return valid;
    }

    /**
     * Shows the title only when it is non-null and non-empty. OK only closes the dialog.
     */
    private void showAlertMessage(String titile, String content) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        if (titile != null && !titile.equals("")) {
            alert.setTitle(titile);
        }
        alert.setMessage(content);

        alert.setPositiveButton(android.R.string.ok, null);
        alert.show();
    }

    /**
     * Creates the list on first use and appends the file. Duplicates are kept, so picking the same
     * image twice queues it twice.
     */
    private void addPhotoToArray(File file) {
        if (uploadedImageFiles == null) {
            uploadedImageFiles = new ArrayList<File>();
        }
        uploadedImageFiles.add(file);

    }
}
