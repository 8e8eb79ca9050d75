/*
 * Lists cart items in a recycling ListView. Each row shows a title, a price with a currency
 * symbol, a quantity, an image loaded from a local storage path, and a joined attribute summary. A
 * row is inflated once, its child views are cached in a ViewHolder tag, and getView rebinds them
 * whenever the view is reused for another position.
 */
package com.calmero.floralessence.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmero.floralessence.R;
import com.calmero.floralessence.commons.UserDefault;
import com.calmero.floralessence.models.CartObject;

import java.util.List;

public class CartAdapter extends BaseAdapter {

    private Context context;
    private List<CartObject> list;
    /**
     * Prefixed as-is to each price; e.g. "$" with price "12.50" shows "$12.50".
     */
    private String currencySymbol;

    public CartAdapter(Context context,List<CartObject> list,String currencySymbol) {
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
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.listview_cart, parent,
                    false);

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
        if (cartObject != null) {
            holder.title.setText(cartObject.getTitle());
            holder.price.setText(currencySymbol + cartObject.getPrice());
            // Quantity is shown with an "x" prefix; e.g. a quantity of 3 shows "x3".
            holder.qty.setText("x" + cartObject.getQty());
            // The image comes from a locally stored path through UserDefault, not from a URL.
            holder.cartImage.setImageBitmap(UserDefault.loadImageFromStorage(cartObject.getImgPath()));
            holder.attribute.setText(getAttrVal(cartObject));
        }

        return convertView;
    }

    /**
     * Joins the non-empty attribute values, adding ";" after each and a space before the second
     * and third. For example, "Red", "" and "Large" give "Red;" then "Red; Large;". If only the
     * second value "L" is set, the result is " L;" with a leading space.
     */
    private String getAttrVal(CartObject cartObject){
        String attrValue = "";
        if(cartObject.getAttr1Val() != null && !cartObject.getAttr1Val().isEmpty()){
            attrValue += cartObject.getAttr1Val() + ";";
        }
        if(cartObject.getAttr2Val() != null && !cartObject.getAttr2Val().isEmpty()){
            attrValue += " " + cartObject.getAttr2Val() + ";";
        }
        if(cartObject.getAttr3Val() != null && !cartObject.getAttr3Val().isEmpty()){
            attrValue += " " + cartObject.getAttr3Val() + ";";
        }
        return attrValue;
    }

    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated.
     */
    private static class ViewHolder {
        private ImageView cartImage;
        private TextView title;
        private TextView attribute;
        private TextView price;
        private TextView qty;
    }
}
