/*
 * Lists bookmarked sellers in rows and filters them by a search text. Two lists are kept. mList is
 * the caller's list: it is shown, and filter rewrites it in place. mlistOriginal is a private copy
 * that every filter pass starts from, replaced through setOriginalList. filter reads the static
 * BuyerFindTabActivity.FILTER_SLECTED to choose which seller fields to match. Tapping a row's
 * bookmark icon passes that bookmark's id to the BuyerFindCallBack.
 */
package com.velvidor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvidor.activities.buyer.BuyerFindTabActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.callback.BuyerFindCallBack;
import com.velvidor.model.Bookmark;
import com.velvidor.model.Product;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.service.ServiceURL;

import java.util.ArrayList;
import java.util.List;

public class BookMarksAdapter extends BaseAdapter {
    Context mContext;
    private LayoutInflater inflater;
    /**
     * The caller's own list object, not a copy: filter clears and refills it, so the caller's list
     * changes too.
     */
    private List<Bookmark> mList;
    /**
     * Filled by copying at construction. If the caller changes its list without calling
     * setOriginalList, the next filter brings back the old rows.
     */
    private List<Bookmark> mlistOriginal;

    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    private BuyerFindCallBack mcallback;
    /**
     * Kept as a field and reassigned on every getView call.
     */
    SellerHolder holder = null;

    public BookMarksAdapter(Context ctx, List<Bookmark> list,
                            BuyerFindCallBack callback) {
        this.inflater = LayoutInflater.from(ctx);
        mContext = ctx;
        this.mList = list;
        this.mlistOriginal = new ArrayList<Bookmark>();
        this.mlistOriginal.addAll(list);
        this.mcallback = callback;
        this.imageLoader = ImageLoader.getInstance();

        // Loading, empty-URI and failure cases all show the logo drawable. Images are cached in
        // memory and on disk and drawn with a corner radius of 5.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.logo_home)
                .showImageForEmptyUri(R.drawable.logo_home)
                .showImageOnFail(R.drawable.logo_home).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(5)).build();

    }

    /**
     * Replaces only the copy. The rows on screen stay as they are until filter runs.
     */
    public void setOriginalList(List<Bookmark> list) {
        this.mlistOriginal.clear();
        this.mlistOriginal.addAll(list);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes whenever filtering reorders or drops rows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        // New rows are inflated and their child views stored in a holder attached with setTag;
        // recycled rows take that holder back with getTag.
        if (convertView == null) {

            view = inflater.inflate(R.layout.row_seller, null);

            holder = new SellerHolder();

            holder.img = (ImageView) view.findViewById(R.id.img);
            holder.txtTitle = (TextView) view.findViewById(R.id.txt_title);
            holder.txtSubTitle = (TextView) view
                    .findViewById(R.id.txt_subtitle);
            holder.txtDistance = (TextView) view
                    .findViewById(R.id.txt_distance);
            holder.imgclick = (ImageView) view.findViewById(R.id.imgclick);

            view.setTag(holder);
        } else {
            holder = (SellerHolder) view.getTag();

        }

        final Bookmark bm = mList.get(position);
        holder.txtDistance.setTag(position);
        holder.imgclick.setTag(position);

        holder.txtTitle.setText(bm.seller.Name);
        holder.txtSubTitle.setText(bm.seller.Description);
        double distance = bm.seller.getDistance();

        // A distance of 1 or more is rounded to whole km, e.g. 3.6 becomes "4km ". Below 1, it is
        // shown in whole metres and marked "m", e.g. 0.123456 becomes "123m ".
        if (bm.seller.getDistance() >= 1) {

            holder.txtDistance.setText(String.valueOf(Math.round(distance))
                    + "km ");
        } else {

            holder.txtDistance.setText(String.valueOf(Math.round(distance * 1000)) + "m ");
        }

        // Builds the icon URL at the 200 size, e.g. an ImageName of "a.png" gives sellerIconsURL
        // followed by "200/a.png".
        String image = ServiceURL.sellerIconsURL + "200/" + bm.seller.ImageName;

        imageLoader.displayImage(image, holder.img, options);

        // Set to the on icon for every row, whatever the bookmark.
        holder.imgclick.setImageResource(R.drawable.btn_bookmark_on);

        // A new listener on each bind captures this row's bm, so a recycled view reports the
        // bookmark it now shows.
        holder.imgclick.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mcallback.onItemBookMarksClick(bm.id);
            }
        });
        return view;
    }


    private static class SellerHolder {
        ImageView img;
        ImageView imgclick;
        TextView txtTitle;
        TextView txtSubTitle;
        TextView txtDistance;

    }

    /**
     * Matching is a case-insensitive substring test. E.g. "Cafe" becomes "cafe", and in mode 1 it
     * keeps a seller named "Blue Cafe". An empty query restores every original row. Otherwise the
     * mode selects the fields to test: 0 tests name, description, address, country and product
     * names; 1 name; 2 description; 3 product names; 4 address; 5 country. Any other mode matches
     * nothing, leaving the list empty.
     */
    public void filter(CharSequence charText) {
        charText = charText.toString().toLowerCase();
        mList.clear();
        if (charText.length() == 0) {
            mList.addAll(mlistOriginal);
        }else {

            for (Bookmark b : mlistOriginal) {
                switch (BuyerFindTabActivity.FILTER_SLECTED) {
                    // The else-if chain adds a bookmark at most once, even when several of its
                    // fields match.
                    case 0:
                        if (b.seller.Name.toLowerCase().contains(charText)) {
                            mList.add(b);
                            }
                        else if (b.seller.Description.toLowerCase().contains(charText)){
                            mList.add(b);
                            }
                        else if (b.seller.Address.toLowerCase().contains(charText)) {
                            mList.add(b);
                            }
                        else if (b.seller.Country.toLowerCase().contains(charText)) {
                            mList.add(b);
                            }
                        else {
                            // The break stops at the first matching product, so a seller with many
                            // matching products is added once.
                            for (Product p : b.seller.Products) {

                                if (p.Name.toLowerCase().contains(charText)) {

                                    mList.add(b);
                                    break;
                                }
                            }
                        }

                        break;

                    case 1:
                        if (b.seller.Name.toLowerCase().contains(charText)) {
                            mList.add(b);
                        }
                        break;
                    case 2:
                        if (b.seller.Description.toLowerCase().contains(charText)) {
                            mList.add(b);
                        }
                        break;
                    case 3:

                        for (Product p : b.seller.Products) {

                            if (p.Name.toLowerCase().contains(charText)) {

                                mList.add(b);
                                break;
                            }
                        }

                        break;
                    case 4:
                        if (b.seller.Address.toLowerCase().contains(charText)) {
                            mList.add(b);
                        }
                        break;
                    case 5:

                        if (b.seller.Country.toLowerCase().contains(charText)) {
                            mList.add(b);
                        }
                        break;
                    default:
                        break;
                }

            }
        }

        // Runs after mList is rebuilt, on every path, including the empty query.
        notifyDataSetChanged();
    }

}
