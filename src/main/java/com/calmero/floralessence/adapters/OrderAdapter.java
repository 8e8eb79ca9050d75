/*
 * Shows orders, each row holding a status label, a date and a nested list of the order's products.
 * Unlike a recycling adapter it ignores convertView. The first getView for a position inflates and
 * fills a row, stores it in views, and later calls return that same object. getItemLayout appends
 * one child view per OrderObject and loads its image by URL with Picasso. getStatus maps
 * single-letter status codes to localized strings.
 */
package com.calmero.floralessence.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calmero.floralessence.R;
import com.calmero.floralessence.commons.DataUrls;
import com.calmero.floralessence.models.OrderClientObject;
import com.calmero.floralessence.models.OrderObject;
import com.squareup.picasso.Picasso;

import java.util.List;

public class OrderAdapter extends BaseAdapter {

    private Context context;
    private List<OrderClientObject> list;
    private String currencySymbol;
    /**
     * Built rows, one slot per order, sized from the list length at construction.
     */
    private View[] views;

    public OrderAdapter(Context context,List<OrderClientObject> list,String currencySymbol) {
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
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // Each row is built once and cached per position
        if (views[position] != null) {
            // Returning the cached row means the products are added only once, because
            // getItemLayout only appends and a second build into the same layout would duplicate
            // them.
            return views[position];
        } else {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = inflater.inflate(R.layout.listview_order, parent,
                    false);

            holder = new ViewHolder();
            holder.status = (TextView) view.findViewById(R.id.orderListStatus);
            holder.date = (TextView) view.findViewById(R.id.orderListDate);
            holder.layout = (LinearLayout) view.findViewById(R.id.orderListContent);

            // A null order still produces a row, which is cached with its inflated defaults and no
            // products.
            OrderClientObject orderClientObject = list.get(position);
            if (orderClientObject != null) {
                getItemLayout(orderClientObject,holder.layout);
                holder.status.setText(getStatus(orderClientObject.getStatus()));
                holder.date.setText(orderClientObject.getDate());
            }

            views[position] = view;
            return views[position];
        }

    }

    /**
     * Joins the non-empty values with ";" after each and a space before the second and third; e.g.
     * null, "Blue", "XL" give " Blue; XL;".
     */
    private String getAttr(String attrValue1,String attrValue2,String attrValue3){
        String attrValue = "";
        if(attrValue1 != null && !attrValue1.isEmpty()){
            attrValue += attrValue1 + ";";
        }
        if(attrValue2 != null && !attrValue2.isEmpty()){
            attrValue += " " + attrValue2 + ";";
        }
        if(attrValue3 != null && !attrValue3.isEmpty()){
            attrValue += " " + attrValue3 + ";";
        }
        return attrValue;
    }

    private void getItemLayout(OrderClientObject orderClientObject,LinearLayout layout){
        for(OrderObject orderObject : orderClientObject.getOrders()){
            // Inflated without a parent, then appended to the row's content layout, so the content
            // grows by one child per product.
            View itemView = View.inflate(context, R.layout.view_order_item, null);

            ImageView itemImage = (ImageView) itemView.findViewById(R.id.orderItemImage);
            TextView itemTitle = (TextView) itemView.findViewById(R.id.orderItemTitle);
            TextView itemPrice = (TextView) itemView.findViewById(R.id.orderItemPrice);
            TextView itemQty = (TextView) itemView.findViewById(R.id.orderItemQty);
            TextView itemAttr = (TextView) itemView.findViewById(R.id.orderItemAttr);

            layout.addView(itemView);

            // Picasso loads the image asynchronously and shows the placeholder both while loading
            // and if the load fails.
            Picasso.with(context)
                    .load(DataUrls.getProductImgUrl(orderObject.getImgUrl()))
                    .placeholder(R.drawable.placehold_product)
                    .error(R.drawable.placehold_product)
                    .into(itemImage);

            itemTitle.setText(orderObject.getProductTitle());
            itemPrice.setText(currencySymbol + orderObject.getPrice());
            itemQty.setText("x" + orderObject.getQty());
            itemAttr.setText(getAttr(orderObject.getAttrVal1(),orderObject.getAttrVal2(),orderObject.getAttrVal3()));
        }
    }

    /**
     * Codes match case-insensitively, so "a" maps to statusApproval, and any other code maps to
     * statusUnknown. The status must be non-null because equalsIgnoreCase is called on it.
     */
    private String getStatus(String status){
        String statusName = "";

        if(status.equalsIgnoreCase("P")){
            statusName = context.getResources().getString(R.string.statusPending);
        }
        else if(status.equalsIgnoreCase("A")){
            statusName = context.getResources().getString(R.string.statusApproval);
        }
        else if(status.equalsIgnoreCase("C")){
            statusName = context.getResources().getString(R.string.statusCancel);
        }else{
            statusName = context.getResources().getString(R.string.statusUnknown);
        }

        return statusName;
    }

    private static class ViewHolder {
        private TextView status;
        private TextView date;
        private LinearLayout layout;
    }
}
