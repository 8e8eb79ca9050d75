/*
 * Binds products to recycled list rows showing a title, a display price, a remote image and a
 * sold-out overlay. The displayed price comes from the first attribute price when one is set,
 * otherwise from the base price, with "0" used when the result is empty. Child views are cached in
 * a ViewHolder tag, and every field, including the overlay's visibility and art, is set again on
 * each bind, so reused rows do not keep the previous product's state.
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
import com.calmero.floralessence.commons.DataUrls;
import com.calmero.floralessence.models.ProductObject;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Locale;

public class ProductAdapter extends BaseAdapter {

    private Context context;
    private List<ProductObject> list;
    /**
     * Prefixed as-is to the chosen price; e.g. "$" with "25" shows "$25".
     */
    private String currencySymbol;

    public ProductAdapter(Context context,List<ProductObject> list,String currencySymbol) {
        this.context = context;
        this.list = list;
        this.currencySymbol = currencySymbol;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.listview_product, parent,
                    false);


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
        if (productObject != null) {
            holder.title.setText(productObject.getTitle());

            // The first attribute price, if any, replaces the base price
            String productPrice = productObject.getPrice();
            if(productObject.getAttrPrice1() != null && !productObject.getAttrPrice1().isEmpty()){
                int index;
                // When the attribute price is a comma-separated list, only the part before the
                // first comma is shown; e.g. "25,30,35" shows "25". A leading comma gives index 0,
                // which keeps the base price.
                if(productObject.getAttrPrice1().contains(",")){
                    index = productObject.getAttrPrice1().indexOf(",");
                    if(index > 0){
                        productPrice = productObject.getAttrPrice1().substring(0,index);
                    }
                }else{
                    productPrice = productObject.getAttrPrice1();
                }
            }

            // An empty result shows as zero; e.g. base price "" with no attribute price shows the
            // symbol followed by "0".
            if(productPrice.isEmpty()){
                productPrice = "0";
            }

            holder.price.setText(currencySymbol + productPrice);

            // The built URL is trimmed of surrounding whitespace before it is passed to Picasso.
            String url = DataUrls.getProductImgUrl(productObject.getImgUrl0()).trim();

            Picasso.with(context)
                    .load(url)
                    .placeholder(R.drawable.placehold_product)
                    .error(R.drawable.placehold_product)
                    .into(holder.productImage);

            // The sold-out flag must be non-null; "Y" in any case shows the overlay, and
            // bringToFront keeps it drawn above the product image.
            if(productObject.getIsSoldOut().equalsIgnoreCase("Y")){
                holder.outOfStockImage.setVisibility(View.VISIBLE);
                holder.outOfStockImage.bringToFront();
            }else {
                holder.outOfStockImage.setVisibility(View.GONE);
            }

            // The overlay's art is picked from the current locale on every bind, with the "_cn"
            // image for Chinese and the default image for any other language.
            if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh")){
                holder.outOfStockImage.setBackgroundResource(R.drawable.img_out_of_stock_cn);
            }else {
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

    /**
     * Child views are looked up once per inflated row and reused on later binds.
     */
    private static class ViewHolder {
        private ImageView productImage;
        private ImageView outOfStockImage;
        private TextView title;
        private TextView price;
    }
}
