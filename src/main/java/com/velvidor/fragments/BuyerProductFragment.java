/*
 * Shows one product to a buyer and lets them choose a quantity and option values, then either adds
 * the product to the current order or updates an existing order line. A caller first passes in
 * either a product through setProduct or an existing line through setOrderItem. onCreateView then
 * builds the image pager, the rating block, one spinner per single-choice attribute and one
 * checkbox per value of each multi-choice attribute. onViewCreated wires up the embedded media,
 * the quantity picker and the action buttons. Each selection change records value ids, either on
 * the order item or in a temporary list, and recalculates the total.
 */
package com.velvidor.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidor.activities.buyer.Share;
import com.velvidor.activities.common.FullScreenImageActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.customControls.modules.RatingSummaryList;
import com.velvidor.helpers.DialogHelper;
import com.velvidor.helpers.ImageHelper;
import com.velvidor.helpers.PDFiTextHelper;
import com.velvidor.helpers.StringHelper;
import com.velvidor.model.OrderItem;
import com.velvidor.model.Price;
import com.velvidor.model.Product;
import com.velvidor.model.ProductAttribute;
import com.velvidor.model.ProductAttributeValue;
import com.velvidor.utils.UserPreferences;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Works in one of two modes, chosen by whether orderItem is null. With orderItem null it adds a
 * new line; otherwise it edits that existing line. Most handlers below branch on that test.
 */
public class BuyerProductFragment extends BuyerBaseFragment {
	// Input data
	private boolean isScanned;
	/**
	 * Must be non-null by the time onCreateView runs, because the view setup dereferences it
	 * without a check.
	 */
	private Product product;
	/**
	 * Non-null only in edit mode. When set, the selected attribute value ids are recorded on it
	 * directly rather than in tempAttributeValueID.
	 */
	private OrderItem orderItem;
	
	// My local fields
    private ViewPager viewPager;
    private RadioGroup radioGroup;
    /**
     * Natural width of the footer, measured in onCreateView. ImageAdapter uses it as the target
     * width when loading each image.
     */
    int imageWidth = 0;

    /**
     * Chosen quantity. The sub button keeps it at 1 or more, and it multiplies both totals in
     * updateTotalPrice.
     */
    private int counter;
    private Button add;
    private Button sub;
    private EditText display;
    private Button btAddProductToOrder;
    private Button btAddProductCancel;
    private Button btnDocFile;
    /**
     * One spinner per single-choice attribute. Index i lines up with
     * product.getProductAttribute(false).get(i), and the button handler and hasSelectedOptions
     * depend on that pairing.
     */
    private Spinner[] items;
    private TextView tvProductDetails;
    
    TextView tv_line;
    WebView webView_youtube;
    WebView webview_soundcloud;
    private LinearLayout options;
    
	private TextView tvTotal;
	private TextView tvTotalCurrency;
	private TextView tvScannedProductName;
	private TextView tvScannedProductDescription;
	/**
	 * Base price for the totals. In edit mode it comes from the order item; otherwise it comes
	 * from the product.
	 */
	private Price currentPrice;

	/**
	 * One checkbox per value across all multi-choice attributes, in iteration order. Each tag
	 * holds that value's id.
	 */
	private CheckBox[] itemsMulti;
	/**
	 * Value ids chosen in add mode only. It is handed to the new order item on add and cleared
	 * after a successful add or update.
	 */
	private ArrayList<Integer> tempAttributeValueID = new ArrayList<Integer>();

    boolean optionsInit = false;
    private ImageView imgEscrowInfo;
    
	/**
	 * Switches to add mode by dropping any order item. The optional flag counts only when exactly
	 * one is passed; with zero flags, or with two or more, isScanned is false.
	 */
	public void setProduct(Product product, boolean... isscan) {
		this.orderItem = null;
		this.product = product;

		if (isscan.length == 1) {
			this.isScanned = isscan[0];
		} else {
			this.isScanned = false;
		}
	}

	/**
	 * Switches to edit mode. isScanned is forced false, so saving returns with a back press
	 * instead of opening the order fragment.
	 */
	public void setOrderItem(OrderItem orderItem) {
		this.product = orderItem.getProduct();
		this.orderItem = orderItem;
		this.isScanned = false;
	}

    /**
     * Stores only the product, under the key "product". onCreateView reads that key back when its
     * product field is null.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (product != null) {
            savedInstanceState.putSerializable("product", product);
        }
    }

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Restores the product only when the field is empty. Because the instance is retained, the
        // field usually survives on its own.
        if (product == null && savedInstanceState != null && savedInstanceState.getSerializable("product") != null) {
            product = (Product) savedInstanceState.getSerializable("product");
        }

        getBuyerActivity().getSpinnerContainer().setVisibility(View.GONE);
		// Keeps this fragment instance, and so its fields, across configuration changes.
		// onCreateView still runs again each time and rebuilds every view.
		setRetainInstance(true);

		View view = inflater.inflate(R.layout.fragment_buyer_product, container, false);
		
		this.tvTotal = (TextView) view.findViewById(R.id.tvTotal);
		this.tvTotalCurrency = (TextView) view.findViewById(R.id.tvTotalCurrency);
		this.tvScannedProductName = (TextView) view.findViewById(R.id.tvScannedProductName);
		this.tvScannedProductDescription = (TextView) view.findViewById(R.id.tvScannedProductDescription);

		this.add = (Button) view.findViewById(R.id.bAdd);
		this.sub = (Button) view.findViewById(R.id.bSub);
		this.display = (EditText) view.findViewById(R.id.etQtyNumber);
		this.btAddProductToOrder = (Button) view.findViewById(R.id.btAddProductToOrder);
		this.btAddProductCancel = (Button) view.findViewById(R.id.btAddProductCancel);
		this.btnDocFile = (Button) view.findViewById(R.id.btnDocFile);
		this.webView_youtube = (WebView) view.findViewById(R.id.webView);
		this.tv_line = (TextView) view.findViewById(R.id.tv_line);
		this.webview_soundcloud = (WebView) view.findViewById(R.id.webview_soundcloud);
		this.viewPager = (ViewPager) view.findViewById(R.id.pager);
        this.imgEscrowInfo =(ImageView)view.findViewById(R.id.imgEscrowInfo);
        // The escrow info icon appears only for products offering escrow. Tapping it opens the
        // escrow dialog layout.
        if(product.getIsEscrowAvailable()){
            imgEscrowInfo.setVisibility(View.VISIBLE);
            imgEscrowInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogHelper.showInfoDialog(BuyerProductFragment.this,R.layout.dialog_escrow);
                }
            });
        }
		// INVISIBLE rather than GONE, so the footer still takes its space in the layout.
		if(!product.Price.getIsRateAvailable()){
            LinearLayout footer =(LinearLayout)view.findViewById(R.id.footer);
            footer.setVisibility(View.INVISIBLE);
        }

       // The rating block is built only when the rating is above zero. The star bar is created in
       // code as a small, five-star, read-only indicator.
       if(product.getRating()>0){
           LinearLayout llProductRate = (LinearLayout)view.findViewById(R.id.llProductRate);
           llProductRate.setVisibility(View.VISIBLE);

           RatingBar ratingBar = new RatingBar(getActivity(), null, android.R.attr.ratingBarStyleSmall);
           ratingBar.setNumStars(5);
           ratingBar.setIsIndicator(true);
           llProductRate.addView(ratingBar);
           TextView tvRating = (TextView)view.findViewById(R.id.tvRating);
           RatingSummaryList customRatingList =(RatingSummaryList)view.findViewById(R.id.customRatingList);
           customRatingList.setRating(product);
           ratingBar.setRating((float) product.getRating());
           // For example, a rating of 4.5 with 12 votes reads "Rated 4.5 (12 votes)".
           tvRating.setText(String.format("Rated %1s (%2s votes)",product.getRating(),product.getRatingVotes()));
       }

		this.tvProductDetails = (TextView) view.findViewById(R.id.tvProductDetails);

        // Editing resumes from the line's own quantity and price. A new line starts at quantity 1
        // with the product's current price.
        if (this.orderItem != null) {
            counter = orderItem.Qty;
            currentPrice = orderItem.Price;
        } else {
            currentPrice = product.Price;
            counter = 1;
        }

        if (product.hasImage()) {
			viewPager = (ViewPager) view.findViewById(R.id.pager);
			viewPager.removeAllViewsInLayout();

			LinearLayout footer = (LinearLayout)view.findViewById(R.id.footer);
			// A measure spec of 0 is UNSPECIFIED, so the footer reports its natural width before
			// any layout pass has happened.
			footer.measure(0,0);
			imageWidth = footer.getMeasuredWidth();

			// Keeps the dot indicator in step with the pager. This works only because each radio
			// button's id equals its image index.
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				public void onPageScrollStateChanged(int state) {
					System.out.println();
				}

				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}

				public void onPageSelected(int pos) {
					radioGroup.check(pos);
				}
			});

			// The page listener above reads this field when a page changes, not when the listener
			// is attached, so assigning it here is enough.
			radioGroup = (RadioGroup) view.findViewById(R.id.radiogroup);
			radioGroup.removeAllViewsInLayout();

			// Adds one radio button per image, with its id set to the image index, and checks only
			// the first.
			for (int i = 0; i < product.Images.size(); i++) {
				RadioButton rdbtn = new RadioButton(getBuyerActivity());
				rdbtn.setId(i);
				rdbtn.setChecked(false);
				
				if (i == 0) {
					rdbtn.setChecked(true);
				}

				radioGroup.addView(rdbtn);
			}
		}

		// Details are shown only when the text is neither null nor empty.
		if (StringHelper.isNullOrEmpty(product.getDetails())) {
			tvProductDetails.setVisibility(View.GONE);
		} else {
			tvProductDetails.setVisibility(View.VISIBLE);
			tvProductDetails.setText(product.getDetails());
		}

		options = (LinearLayout) view.findViewById(R.id.llOptions);
		int index_single = 0;
		// The spinner array is sized to the number of single-choice attributes. index_single
		// advances once per loop pass to fill it.
		items = new Spinner[product.getProductAttribute(false).size()];

        for (final ProductAttribute productAttribute : product.getProductAttribute(false)) {
			// The listener needs a fixed copy of the index, since index_single keeps changing
			// after the listener is created.
			final int finalIndex = index_single;
			
			View vOption = inflater.inflate(R.layout.options_single, null);				
			TextView title = (TextView) vOption.findViewById(R.id.title);
			title.setText(productAttribute.getName());

            items[index_single] = (Spinner)vOption.findViewById(R.id.items);

            // Position 0 of this list is a prompt. Position n maps to
            // productAttribute.getValues().get(n - 1).
            ArrayAdapter<Spanned> adapterValues = new ArrayAdapter<Spanned>(getBuyerActivity(),R.layout.product_option_spinner_item,
                    productAttribute.getAttributeValuesWithPrompt(getBuyerActivity(),currentPrice.Symbol));

            items[index_single].setAdapter(adapterValues);
            items[index_single].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long index) {

                    // If a value was changed by the user, remove the old one from the list and add the new one
                    Object oldValueObj = items[finalIndex].getTag();

                    if (oldValueObj != null) {
                        if (orderItem != null) {
                            orderItem.removeNewAttributeValueId((Integer)oldValueObj);
                        } else {
                            // oldValueObj is typed Object, so this call removes by value, not by
                            // position.
                            tempAttributeValueID.remove(oldValueObj);
                        }
                    }

                    // Zero pos is the prompt
                    if (pos > 0) {
                        // Subtracts 1 to skip the prompt entry at position 0.
                        ProductAttributeValue value = productAttribute.getValues().get(pos - 1);

                        if (orderItem != null) {
                            orderItem.setNewAttributeValueId(value.getId());
                        } else {
                            tempAttributeValueID.add(value.getId());
                        }

                        items[finalIndex].setTag(value.getId());
                    } else {
                        if (oldValueObj != null) {
                            if (orderItem != null) {
                                orderItem.removeNewAttributeValueId((Integer)oldValueObj);
                            } else {
                                tempAttributeValueID.remove(oldValueObj);
                            }
                        }

                        // Clearing the tag means the next change has no old id to remove.
                        items[finalIndex].setTag(null);
                    }

                    // Each choice changes the price, so the total is recalculated right away.
                    updateTotalPrice();
                }

                public void onNothingSelected(AdapterView<?> adapterview) {
                }
            });

            // In edit mode, selects the value already stored on the order item. valueId counts
            // positions in the value list, and + 1 skips past the prompt. The tag is set so a
            // later change removes the right id.
            if (this.orderItem != null) {
                int valueId = 0;
                for (ProductAttributeValue value : productAttribute.getValues()) {
                    if (orderItem.isExistNewAttributeValueId(value.getId())) {
                        items[index_single].setSelection(valueId + 1);
                        items[index_single].setTag(value.getId());
                        break;
                    }
                    
                    valueId++;
                }
            } else {
                // A new line starts with nothing recorded for this spinner.
                items[index_single].setTag(null);
            }

            options.addView(vOption);

            index_single++;			 
		}


        int index_multi = 0;
        // Sized by getProductAttributeMultiValues(true). It must cover every value of every
        // multi-choice attribute below, because index_multi runs across all of them without
        // restarting.
        itemsMulti = new CheckBox[product.getProductAttributeMultiValues(true)];
        for (final ProductAttribute productAttribute : product.getProductAttribute(true)) {
	        LinearLayout vOptionMulti = (LinearLayout) inflater.inflate(R.layout.options_multiple, null);
	        TextView title = (TextView) vOptionMulti.findViewById(R.id.title);
			title.setText(productAttribute.getName());

			for(final ProductAttributeValue value : productAttribute.getValues()) {
                itemsMulti[index_multi] = new CheckBox(getBuyerActivity());

				// Records or removes the value id to match the box state, and also updates the
				// value's own checked flag, which the required-attribute check in the button
				// handler reads through isMultiChecked.
				itemsMulti[index_multi].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						value.setChecked(isChecked);

						if (isChecked) {
                            if (orderItem != null) {
                                orderItem.setNewAttributeValueId(value.getId());
                            } else {
                                tempAttributeValueID.add(value.getId());
                            }
                        } else {
                            if (orderItem != null) {
                                orderItem.removeNewAttributeValueId(value.getId());
                            } else {
                                // The cast makes this a removal by value. Passing an int would
                                // remove by position instead.
                                tempAttributeValueID.remove((Integer) value.getId());
                            }
                        }

                        updateTotalPrice();
					}
				});
				
				// Label shows the value name, a line break, the BTC surcharge, and then the
				// surcharge in the price currency in small red text.
				itemsMulti[index_multi].setText(Html.fromHtml(value.getAttributeValue() + "<br />" + 
                        StringHelper.getPriceStringBTC(value.getAdditionalPriceBTC(), UserPreferences.GetBitcoinPreference(getBuyerActivity())) +
					"&nbsp; &nbsp;" + "<font color=\"#FF0000\"><small>" + StringHelper.getPriceString(value.getAdditionalPrice(),currentPrice.Symbol) + "</small></font>" ));
				// The button handler reads this tag back as the value id to record.
				itemsMulti[index_multi].setTag(value.getId());
				itemsMulti[index_multi].setTextColor(getResources().getColor(R.color.GRAY4));
				itemsMulti[index_multi].setTextSize(20);
				itemsMulti[index_multi].setPadding(8, 8, 8, 8);

				// The listener is attached before this point, so setChecked(true) also runs it.
				// That records the id on the order item again and recalculates the total.
				if (orderItem != null) {
					if (orderItem.isExistNewAttributeValueId(value.getId())) {
						itemsMulti[index_multi].setChecked(true);
                        value.setChecked(true);
                    }
				}
				
				vOptionMulti.addView(itemsMulti[index_multi]);
				index_multi++;
			}
	        
            options.addView(vOptionMulti);
        }

        ImageView ivShare = (ImageView)view.findViewById(R.id.ivShare);
        ivShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sharing passes the product together with the current order's seller.
                DialogHelper.displayProductSharing(getBuyerActivity(), product, getOrder().Seller);
            }
        });

		return view;
	}

	/**
	 * Runs after onCreateView. Media, the quantity picker and the buttons are wired only when a
	 * product or order item is present.
	 */
	@Override
	public void onViewCreated(View view,
			Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		if ((this.product != null) || (this.orderItem != null)) {
			initViews();
            initActionButtons();
		}
	}

    @Override
    public void onPause(){
        super.onPause();
        try {
            // Calls WebView.onPause through reflection on the video view only. Any exception is
            // swallowed.
            Class.forName("android.webkit.WebView").getMethod("onPause", null).invoke(webView_youtube, (Object[]) null);
        } catch(Exception e){}
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Resumes the video view the same way it was paused.
            Class.forName("android.webkit.WebView").getMethod("onResume", null).invoke(webView_youtube, (Object[])null);
        } catch(Exception e){
        }

        // Make sure the ViewPager starts at the first item
        ImageAdapter adapter = new ImageAdapter(getBuyerActivity());
        // A new adapter is attached on every resume, which rebuilds the image pages.
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
    }
	
	private void initActionButtons() {
        if (this.orderItem != null) {
            // In edit mode the button reads as an update; otherwise it adds to the order.
            this.btAddProductToOrder.setText(R.string.update);
        } else {
            this.btAddProductToOrder.setText(R.string.addtoorder);
        }

		this.btAddProductToOrder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (orderItem != null) {
                    // Edit mode writes the quantity first, then records the single-choice values.
                    // It stops with a toast at the first required attribute still showing its
                    // prompt.
                    orderItem.Qty = counter;

                    for (int selectedIndex = 0; selectedIndex < items.length; selectedIndex++) {
                        Spinner spinner = items[selectedIndex];
                        int index = spinner.getSelectedItemPosition();

                        // Relies on items[i] matching getProductAttribute(false).get(i).
                        final ProductAttribute productAttribute = product.getProductAttribute(false).get(selectedIndex);

                        // Zero index is the prompt
                        if (index > 0) {
                            ProductAttributeValue value = productAttribute.getValues().get(index - 1);
                            orderItem.setNewAttributeValueId(value.getId());
                        } else {
                            if (productAttribute.isRequired()) {
                                Toast.makeText(getBuyerActivity(), "Please Select value of attribute " + productAttribute.getName(), Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                    }

                    for (int m = 0; m < itemsMulti.length; m++) {
                        CheckBox checkBox = itemsMulti[m];
                        boolean checked = checkBox.isChecked();

                        if (checked) {
                            // Each checked box's tag is the id of the value to record.
                            orderItem.setNewAttributeValueId((Integer) checkBox.getTag());
                        }
                    }

                    // Each required multi-choice attribute must have at least one checked value,
                    // as reported by isMultiChecked.
                    for (ProductAttribute productMultiAttribute : product.getProductAttribute(true)) {
                        if (!productMultiAttribute.isMultiChecked()) {
                            if (productMultiAttribute.isRequired()) {
                                Toast.makeText(getBuyerActivity(), "Please Select value of attribute " + productMultiAttribute.getName(), Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                    }
                } else {
                    boolean addToCart = true;

                    // First validate that every required multi-value attribute has a checked value
                    for (ProductAttribute productMultiAttribute : product.getProductAttribute(true)) {
                        if (!productMultiAttribute.isMultiChecked()) {
                            if (productMultiAttribute.isRequired()) {
                                Toast.makeText(getBuyerActivity(), "Please Select value of attribute " + productMultiAttribute.getName(), Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                    }

                    // The line is created with the chosen quantity, a flag saying whether any
                    // option was picked, and the ids collected so far.
                    OrderItem item = getOrder().AddProductItem(product, counter, hasSelectedOptions());
                    item.setNewAttributeValuesId(tempAttributeValueID);

                    for (int selectedIndex = 0; selectedIndex < items.length; selectedIndex++) {
                        Spinner spinner = items[selectedIndex];
                        int index = spinner.getSelectedItemPosition();

                        final ProductAttribute productAttribute = product.getProductAttribute(false).get(selectedIndex);

                        // Zero index is the prompt
                        if (index > 0) {
                            ProductAttributeValue value = productAttribute.getValues().get(index - 1);
                            item.setNewAttributeValueId(value.getId());
                        } else {
                            if (productAttribute.isRequired()) {
                                // Removes the line that was just added, so a missing required
                                // single choice does not leave a partial line in the order.
                                getOrder().Remove(item);

                                Toast.makeText(getBuyerActivity(), "Please Select value of attribute " + productAttribute.getName(), Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                    }

                    if (addToCart) {
                        for (int m = 0; m < itemsMulti.length; m++) {
                            CheckBox cb = itemsMulti[m];
                            boolean checked = cb.isChecked();

                            if (checked) {
                                item.setNewAttributeValueId((Integer) cb.getTag());
                            }
                        }

                        // Update item count in action buyer menu
                        getCartIndicator().setDataFromOrder(item);

                        // Now we need to clear the checked items
                        product.clearCheckedProductAttribute();
                    }
                }

                // Internal Clean up
                tempAttributeValueID.clear();

				// A scanned product goes on to the order screen; any other product returns to the
				// previous screen.
				if (isScanned) {
					navigate(getBuyerActivity().getOrderFragment(), false);
				} else {
				    Share.isbuyerfragement = true;
					getBuyerActivity().onBackPressed();
				}
			}
		});

		// Cancel discards nothing explicitly and simply goes back, after setting the same static
		// flag as a successful save.
		this.btAddProductCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                Share.isbuyerfragement = true;
                getBuyerActivity().onBackPressed();
			}
		});
	}
	
	private void initViews() {
        String productVideo;
        // The video link comes from the order line in edit mode and from the product otherwise.
        if (orderItem != null) {
            productVideo = orderItem.VideoLink;
        } else {
            productVideo = product.getVideoLink();
        }

        if (!StringHelper.isNullOrEmpty(productVideo)) {
            webView_youtube.setVisibility(View.VISIBLE);

            // The video id is HTML-escaped before being placed in the embed iframe's src
            // attribute.
            String html = "<iframe class=\"youtube-player\" style=\"border: 0; width: 100%; height: 100%; padding:0px; margin:0px\" id=\"ytplayer\" type=\"text/html\" src=\"http://www.youtube.com/embed/" + TextUtils.htmlEncode(productVideo) + "?fs=0\" frameborder=\"0\">\n</iframe>";;
            // JavaScript and a WebChromeClient are enabled so the embedded player can run.
            webView_youtube.getSettings().setJavaScriptEnabled(true);
            webView_youtube.setWebChromeClient(new WebChromeClient());
            webView_youtube.loadData(html, "text/html", "utf-8");
        } else {
            webView_youtube.setVisibility(View.GONE);
        }

		// Embeds the audio player for the track id, HTML-escaped the same way as the video id.
		if (!StringHelper.isNullOrEmpty(product.getSoundCloud())) {
			String web_html = "<iframe width=\"100%\" height=\"300\" scrolling=\"no\" frameborder=\"no\" src=\"https://w.soundcloud.com/player/?url=https%3A//api.soundcloud.com/tracks/"
					+ TextUtils.htmlEncode(product.getSoundCloud()) + "&amp;;auto_play=false&amp;hide_related=false&amp;show_comments=true&amp;show_user=true&amp;show_reposts=false&amp;visual=true\"></iframe>";

			webview_soundcloud.getSettings().setJavaScriptEnabled(true);
			webview_soundcloud.setWebChromeClient(new WebChromeClient());
			webview_soundcloud.loadDataWithBaseURL("", web_html,
					"text/html", "UTF-8", "");
		} else {
			webview_soundcloud.setVisibility(View.GONE);
		}

		this.tvScannedProductName.setText(product.Name);
		this.tvScannedProductDescription.setText(product.Description);

		// The document button appears only when a file path is set. Tapping it opens that path
		// through PDFiTextHelper.
		if (!StringHelper.isNullOrEmpty(product.getDocFilePath())) {
			this.btnDocFile.setVisibility(View.VISIBLE);
			this.btnDocFile.setText(product.getDocFileName());

			this.btnDocFile.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
                    PDFiTextHelper.openPdfLink(getActivity(), product.getDocFilePath());
				}
			});
		}

		// Wires the quantity picker first, then shows the starting total for the current
		// selections.
		customNumberPicker();

		updateTotalPrice();
	}

	private void customNumberPicker() {
		// The Handler is bound to this thread's looper, so the first quantity text is set after
		// the work already queued there.
		Handler mHandle = new Handler();
		mHandle.post(new Runnable() {
			public void run() {
				display.setText("" + counter);
			}
		});

		this.add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The add button sets no upper limit on the quantity.
				counter++;
				display.setText("" + counter);

                updateTotalPrice();
			}
		});

        this.sub.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The quantity never drops below 1. For example, going from 1 to 0 resets it to 1.
				counter--;
				if (counter < 1)
				{
					counter = 1;
				}
				
				display.setText("" + counter);

                updateTotalPrice();
			}
		});
	}

	/**
	 * Starts from the base amounts and adds each value's surcharge when its id is recorded: on the
	 * order line in edit mode, or in tempAttributeValueID otherwise. The sums are then multiplied
	 * by counter. For example, a base of 10 plus a 2.50 surcharge at quantity 3 gives 12.50 × 3 =
	 * 37.50. BigDecimal is immutable, so each add result is assigned back.
	 */
	private void updateTotalPrice() {
        BigDecimal totalPrice = this.currentPrice.Amount;
        BigDecimal totalPriceBTC = this.currentPrice.AmountBTC;

        if (this.orderItem != null) {
            for (final ProductAttribute productAttribute : this.product.getProductAttributes()) {
                for (final ProductAttributeValue value : productAttribute.getValues()) {
                    if (this.orderItem.isExistNewAttributeValueId(value.getId())) {
                        totalPrice = totalPrice.add(value.getAdditionalPrice());
                        totalPriceBTC = totalPriceBTC.add(value.getAdditionalPriceBTC());
                    }
                }
            }

            // In edit mode the BTC total is always shown.
            this.tvTotal.setText(String.valueOf(totalPriceBTC.multiply(new BigDecimal(this.counter))));
        } else {
            for (final ProductAttribute productAttribute : this.product.getProductAttributes()) {
                for (final ProductAttributeValue value : productAttribute.getValues()) {
                    if (this.tempAttributeValueID.contains(value.getId())) {
                        totalPrice = totalPrice.add(value.getAdditionalPrice());
                        totalPriceBTC = totalPriceBTC.add(value.getAdditionalPriceBTC());
                    }
                }
            }

            // compareTo ignores scale, so 0 and 0.00 both count as zero, which equals would not.
            // When both the BTC amount and the rate are zero, a not-available message replaces the
            // BTC total.
            if (this.currentPrice.AmountBTC.compareTo(BigDecimal.ZERO)==0 && this.currentPrice.Rate.compareTo(BigDecimal.ZERO)==0) {
                this.tvTotal.setText(getResources().getString(R.string.btc_not_available));
            } else {
                this.tvTotal.setText(String.valueOf(totalPriceBTC.multiply(new BigDecimal(this.counter))));
            }
        }

        // The currency total is shown in both modes, with the price's symbol.
        this.tvTotalCurrency.setText(StringHelper.getPriceString( totalPrice.multiply(new BigDecimal(counter)), this.currentPrice.Symbol));
	}

	/**
	 * Returns true as soon as any spinner is past its prompt or any box is checked. With no
	 * attributes at all it returns false.
	 */
	private boolean hasSelectedOptions() {
		for (int index = 0; index < items.length; index++) {
			Spinner spinner = items[index];
			int selectedIndex = spinner.getSelectedItemPosition();

			// Zero index is prompt
			if (selectedIndex > 0)
				return true;
		}
		
		for (int index = 0; index < itemsMulti.length; index++) {
			CheckBox checkBox = itemsMulti[index];
			boolean checked = checkBox.isChecked();

			if (checked)
				return true;
		}

		return false;
	}

    /**
     * Each page of the image pager is a single ImageView. The page count is the number of product
     * images.
     */
    public class ImageAdapter extends PagerAdapter{
        Context context;

        ImageAdapter(Context context){
            this.context=context;
        }

        @Override
        public int getCount() {
            return product.Images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A page can be matched by identity because instantiateItem returns the view itself as
            // the page key.
            return view == ((ImageView) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setAdjustViewBounds(true);
            // Loads the full-size image for this position, scaled to the measured footer width.
            ImageHelper.LoadImageCustomSize(imageView,product.getImageURLFull(position), imageWidth, getBuyerActivity());

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping an image opens it full screen, passing its URL under the "imageName"
                    // extra.
                    Intent fullScreenActivity = new Intent(v.getContext(), FullScreenImageActivity.class);
                    fullScreenActivity.putExtra("imageName", product.getImageURLFull(position));

                    startActivity(fullScreenActivity);
                }
            });

            ((ViewPager) container).addView(imageView, 0);
            return imageView;
        }

        /**
         * Removes the page's view, which instantiateItem returned as the page key.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((ImageView) object);
        }
    }
}
