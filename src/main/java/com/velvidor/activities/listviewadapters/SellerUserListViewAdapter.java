/*
 * Lists a seller's users by name and role and marks the row of the signed-in user. Rows are
 * inflated from the caller's layout once, and their two TextViews are cached in a ViewHolder
 * stored as the row's tag. The user name is HTML-escaped before it is joined with the small
 * "(current)" markup and parsed by Html.fromHtml, so a character such as < or & in a name appears
 * as text instead of being read as a tag.
 */
package com.velvidor.activities.listviewadapters;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velvidor.browser.v1.R;
import com.velvidor.model.SellerUser;

import java.util.List;

public class SellerUserListViewAdapter extends ArrayAdapter<SellerUser> {
    Context context;
    int resource;
    List<SellerUser> values;
    /**
     * The user whose row gets the "(current)" marker; it is compared by ID on every bind and must
     * be non-null.
     */
    SellerUser currentUser;

    public SellerUserListViewAdapter(Context cntx, int resource_id, List<SellerUser> list, SellerUser currentUser) {
        super(cntx, resource_id, list);

        context = cntx;
        resource = resource_id;
        values = list;
        this.currentUser = currentUser;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        final ViewHolder holder;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(resource, parent, false);
            holder = new ViewHolder();
            holder.tvUserListName = (TextView) rowView
                    .findViewById(R.id.tvUserListName);
            holder.tvUserListRole = (TextView) rowView
                    .findViewById(R.id.tvUserListRole);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        if (position % 2 == 0) {
            rowView.setBackgroundResource(R.drawable.list_item_selector_2);
        } else {
            rowView.setBackgroundResource(R.drawable.list_item_selector_2);
        }
        SellerUser user = values.get(position);
        // Users are matched by ID, so a row whose user ID equals currentUser.ID gets "<small>
        // (current)</small>" appended. String.valueOf turns a null userName into the text "null".
        Spanned userName = Html.fromHtml(TextUtils.htmlEncode(String.valueOf(user.userName)) + ((user.ID == currentUser.ID) ? String.format("<small> (%1s)</small>", "current") : ""));
        holder.tvUserListName.setText(userName);
        holder.tvUserListRole.setText(user.role.getName());
        return rowView;
    }

    static class ViewHolder {
        TextView tvUserListName;
        TextView tvUserListRole;
    }
}
