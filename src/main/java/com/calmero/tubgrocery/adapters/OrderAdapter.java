/*
 * Shows placed orders, one row per OrderClientObject, with a status label, a date and a nested
 * column of the order's items. Rows are not recycled: getView builds each position's view once,
 * stores it in views and returns that stored view afterwards, ignoring convertView. getItemLayout
 * inflates one item view per OrderObject, loads its image with Picasso and formats attributes with
 * getAttr, while getStatus turns the order's status code into a localized string.
 */
package com.calmero.tubgrocery.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calmero.tubgrocery.R;
import com.calmero.tubgrocery.commons.DataUrls;
import com.calmero.tubgrocery.models.OrderClientObject;
import com.calmero.tubgrocery.models.OrderObject;
import com.squareup.picasso.Picasso;

import java.util.List;

public class OrderAdapter extends BaseAdapter {

    private Context context;
    private List<OrderClientObject> list;
    /**
     * Per-position view cache; its length is fixed to the list size when the adapter is built.
     */
    private View[] views;
    private String currencySymbol;

    public OrderAdapter(Context context, List<OrderClientObject> list, String currencySymbol) {
        this.context = context;
        this.list = list;
        this.currencySymbol = currencySymbol;
        views = new View[list.size()];
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // Neither getItem nor getItemId identifies a row: every position gives null and id 1.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A cached row is returned as is; this also means getItemLayout runs once per position, so
        // each order's items are appended to its layout only once.
        if (views[position] != null) {
            return views[position];
        } else {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The convertView passed in is discarded and a new row is inflated.
            convertView = inflater.inflate(R.layout.listview_order, parent, false);
            holder = new ViewHolder();

            holder.status = (TextView) convertView.findViewById(R.id.orderListStatus);
            holder.date = (TextView) convertView.findViewById(R.id.orderListDate);
            holder.layout = (LinearLayout) convertView.findViewById(R.id.orderListContent);

            OrderClientObject orderClientObject = list.get(position);
            if (orderClientObject != null) {
                getItemLayout(orderClientObject, holder.layout);
                holder.status.setText(getStatus(orderClientObject.getStatus()));
                holder.date.setText(orderClientObject.getDate());
            }

            // Cached even when the order entry is null, so that position keeps a blank row.
            views[position] = convertView;
        }
        return views[position];
    }

    /**
     * Same format as the cart rows: non-empty values end with ";" and later ones get a leading
     * space, e.g. null, "500g", "Blue" give " 500g; Blue;".
     */
    private String getAttr(String attr1, String attr2, String attr3) {

        String result = "";
        if (attr1 != null && !attr1.isEmpty()) {
            result = attr1 + ";";
        }

        if (attr2 != null && !attr2.isEmpty()) {
            result += (" " + attr2 + ";");
        }

        if (attr3 != null && !attr3.isEmpty()) {
            result += (" " + attr3 + ";");
        }

        return result;
    }

    /**
     * Appends one view_order_item per OrderObject to the given layout in list order; an order with
     * no items leaves the layout empty.
     */
    private void getItemLayout(OrderClientObject orderClientObject, LinearLayout linearLayout) {
        List<OrderObject> orderList = orderClientObject.getOrders();
        for (OrderObject orderObj : orderList) {
            View view = View.inflate(context, R.layout.view_order_item, null);
            ImageView image = (ImageView) view.findViewById(R.id.orderItemImage);
            TextView title = (TextView) view.findViewById(R.id.orderItemTitle);
            TextView price = (TextView) view.findViewById(R.id.orderItemPrice);
            TextView qty = (TextView) view.findViewById(R.id.orderItemQty);
            TextView attr = (TextView) view.findViewById(R.id.orderItemAttr);

            linearLayout.addView(view);

            // The relative image path is turned into a full URL by DataUrls; the product
            // placeholder shows while loading and on failure.
            Picasso.with(context).load(DataUrls.getProductImgUrl(orderObj.getImgUrl())).placeholder(R.drawable.placehold_product).error(R.drawable.placehold_product).into(image);
            title.setText(orderObj.getProductTitle());
            price.setText(currencySymbol + orderObj.getPrice());
            qty.setText("x" + orderObj.getQty());
            attr.setText(getAttr(orderObj.getAttrVal1(), orderObj.getAttrVal2(), orderObj.getAttrVal3()));
        }
    }

    /**
     * Matches codes in any case, e.g. "p" gives statusPending; any code other than P, A or C gives
     * statusUnknown.
     */
    private String getStatus(String status) {
        if (status.equalsIgnoreCase("P")) {
            return context.getResources().getString(R.string.statusPending);
        } else if (status.equalsIgnoreCase("A")) {
            return context.getResources().getString(R.string.statusApproval);
        } else if (status.equalsIgnoreCase("C")) {
            return context.getResources().getString(R.string.statusCancel);
        } else {
            return context.getResources().getString(R.string.statusUnknown);
        }
    }

    private static class ViewHolder {
        private TextView status;
        private TextView date;
        private LinearLayout layout;
    }
}
