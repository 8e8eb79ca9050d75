/*
 * Shows products in a list with recycled rows. Each row shows the title, a display price, a
 * Picasso-loaded image and an out-of-stock overlay whose artwork follows the device language. The
 * display price comes from the base price unless the first attribute price list is present, in
 * which case its first entry is shown.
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
import com.calmero.tubgrocery.commons.DataUrls;
import com.calmero.tubgrocery.models.ProductObject;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Locale;

public class ProductAdapter extends BaseAdapter {

    private Context context;
    private List<ProductObject> list;
    /**
     * Put verbatim in front of the display price, e.g. "$" and "12.00" give "$12.00".
     */
    private String currencySymbol;

    public ProductAdapter(Context context, List<ProductObject> list, String currencySymbol) {
        this.context = context;
        this.list = list;
        this.currencySymbol = currencySymbol;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listview_product, parent, false);
            holder = new ViewHolder();

            holder.outOfStockImage = (ImageView) convertView.findViewById(R.id.outOfStockImage);
            holder.productImage = (ImageView) convertView.findViewById(R.id.productImage);
            holder.title = (TextView) convertView.findViewById(R.id.productTitle);
            holder.price = (TextView) convertView.findViewById(R.id.productPrice);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ProductObject productObject = list.get(position);
        // A null entry skips binding, so a recycled row keeps the previous product's content.
        if (productObject != null) {
            holder.title.setText(productObject.getTitle());

            String price = productObject.getPrice();
            // A non-empty attrPrice1 overrides the base price: "12.00,15.00" shows "12.00" and
            // "9.90" shows "9.90"; a leading comma as in ",15.00" gives endIndex 0, so the base
            // price stays.
            if (productObject.getAttrPrice1() != null && !productObject.getAttrPrice1().isEmpty()) {
                if (productObject.getAttrPrice1().contains(",")) {
                    int endIndex = productObject.getAttrPrice1().indexOf(",");
                    if (endIndex > 0) {
                        price = productObject.getAttrPrice1().substring(0, endIndex);
                    }
                } else {
                    price = productObject.getAttrPrice1();
                }
            }

            // An empty result shows as the symbol followed by "0".
            if (price.isEmpty()) {
                price = "0";
            }
            holder.price.setText(currencySymbol + price);

            // Whitespace around the built URL is trimmed before it reaches Picasso.
            String imgUrl = DataUrls.getProductImgUrl(productObject.getImgUrl0()).trim();
            Picasso.with(context).load(imgUrl).placeholder(R.drawable.placehold_product).error(R.drawable.placehold_product).into(holder.productImage);

            // "Y" in any case shows the overlay and raises it above the product image; hiding it
            // otherwise matters because a recycled row may still show it.
            if (productObject.getIsSoldOut().equalsIgnoreCase("Y")) {
                holder.outOfStockImage.setVisibility(View.VISIBLE);
                holder.outOfStockImage.bringToFront();
            } else {
                holder.outOfStockImage.setVisibility(View.GONE);
            }

            // The overlay artwork is set on every bind, visible or not: the Chinese image for
            // "zh", the default image for other languages.
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
                holder.outOfStockImage.setBackgroundResource(R.drawable.img_out_of_stock_cn);
            } else {
                holder.outOfStockImage.setBackgroundResource(R.drawable.img_out_of_stock);
            }
        }

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    private static class ViewHolder {
        private ImageView outOfStockImage;
        private ImageView productImage;
        private TextView title;
        private TextView price;
    }
}
