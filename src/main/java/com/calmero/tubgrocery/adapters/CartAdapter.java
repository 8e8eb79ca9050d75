/*
 * Shows the cart's items in a list, reusing rows through ViewHolder. Each row shows the title, the
 * price after the currency symbol, the quantity after "x", an image read from a stored file path
 * by UserDefault, and up to three attribute values joined by getAttrVal.
 */
package com.calmero.tubgrocery.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmero.tubgrocery.R;
import com.calmero.tubgrocery.commons.UserDefault;
import com.calmero.tubgrocery.models.CartObject;

import java.util.List;

public class CartAdapter extends BaseAdapter {

    private Context context;
    private List<CartObject> list;
    /**
     * Put verbatim in front of every price, e.g. "$" and "3.50" give "$3.50".
     */
    private String currencySymbol;

    public CartAdapter(Context context, List<CartObject> list, String currencySymbol) {
        this.context = context;
        this.list = list;
        this.currencySymbol = currencySymbol;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the index, not the CartObject.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listview_cart, parent, false);
            holder = new ViewHolder();

            holder.cartImage = (ImageView) convertView.findViewById(R.id.cartImage);
            holder.title = (TextView) convertView.findViewById(R.id.cartTitle);
            holder.price = (TextView) convertView.findViewById(R.id.cartPrice);
            holder.qty = (TextView) convertView.findViewById(R.id.cartQty);
            holder.attribute = (TextView) convertView.findViewById(R.id.cartAttr);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CartObject cartObject = list.get(position);
        // A null entry skips binding, leaving a recycled row with the previous item's content.
        if (cartObject != null) {
            holder.title.setText(cartObject.getTitle());
            holder.price.setText(currencySymbol + cartObject.getPrice());
            holder.qty.setText("x" + cartObject.getQty());
            // The bitmap is decoded from the item's stored image path on every bind rather than
            // fetched from a URL.
            holder.cartImage.setImageBitmap(UserDefault.loadImageFromStorage(cartObject.getImgPath()));
            holder.attribute.setText(getAttrVal(cartObject));
        }

        return convertView;
    }

    /**
     * Each non-empty value ends with ";" and values after the first get a leading space, e.g.
     * "Red", "", "L" give "Red; L;"; with only attr2 "L" the result is " L;", and all empty or
     * null give "".
     */
    private String getAttrVal(CartObject cartObject) {

        String result = "";

        if (cartObject.getAttr1Val() != null && !cartObject.getAttr1Val().isEmpty()) {
            result = cartObject.getAttr1Val() + ";";
        }

        if (cartObject.getAttr2Val() != null && !cartObject.getAttr2Val().isEmpty()) {
            result += (" " + cartObject.getAttr2Val() + ";");
        }

        if (cartObject.getAttr3Val() != null && !cartObject.getAttr3Val().isEmpty()) {
            result += (" " + cartObject.getAttr3Val() + ";");
        }

        return result;
    }

    private static class ViewHolder {
        private ImageView cartImage;
        private TextView title;
        private TextView price;
        private TextView qty;
        private TextView attribute;
    }
}
