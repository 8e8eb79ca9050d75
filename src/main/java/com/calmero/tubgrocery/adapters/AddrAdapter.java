/*
 * Lists saved delivery addresses and lets the user pick one as the current recipient. Each row
 * shows a recipient's details and a select button. Tapping the button rewrites the "Y"/"N" flags
 * in the shared list, saves the whole list with AddressObject.storeAddressObjectList, and copies
 * the chosen address into the stored CustomerObject, or blanks those recipient fields on deselect.
 * Rows are recycled through ViewHolder, whose position field is what lets one listener serve
 * whichever row a view currently shows.
 */
package com.calmero.tubgrocery.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.calmero.tubgrocery.R;
import com.calmero.tubgrocery.models.AddressObject;
import com.calmero.tubgrocery.models.CustomerObject;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;

public class AddrAdapter extends BaseAdapter {

    private Context context;
    /**
     * Owned with the caller: the click handlers change the isSelected flags on these objects in
     * place and persist this same list.
     */
    private List<AddressObject> list;

    public AddrAdapter(Context context, List<AddressObject> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(final int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;

        // Only a freshly inflated row gets a listener; it reads holder.position when clicked
        // rather than capturing the position argument, so it follows rebinding.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listview_address, parent, false);
            holder = new ViewHolder();

            holder.name = (TextView) convertView.findViewById(R.id.addrListName);
            holder.mobile = (TextView) convertView.findViewById(R.id.addrListMoble);
            holder.address = (TextView) convertView.findViewById(R.id.addrListAddr);
            holder.postal = (TextView) convertView.findViewById(R.id.addrListPostal);

            holder.selectBtn = (Button) convertView.findViewById(R.id.addrListSelectBtn);
            holder.selectBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The button's selected state was set from this row's flag during binding, so
                    // a selected button means this tap deselects the address.
                    if (holder.selectBtn.isSelected()) {
                        holder.selectBtn.setSelected(false);
                        AddressObject addressObject = list.get(holder.position);
                        addressObject.setIsSelected("N");
                        notifyDataSetChanged();
                        list.set(holder.position, addressObject);

                        try {
                            // If saving throws UnsupportedEncodingException it is only printed;
                            // the in-memory flags keep the change and the customer record is left
                            // as it was.
                            AddressObject.storeAddressObjectList(context, list);

                            CustomerObject customerObject = CustomerObject.readCustomerObject(context);
                            // readCustomerObject can return null here; then only the address list
                            // is saved.
                            if (customerObject != null) {
                                customerObject.setRecipientName("");
                                customerObject.setRecipientMobile("");
                                customerObject.setRecipientPostal("");
                                customerObject.setRecipientAddr("");
                                customerObject.setRecipientState("");
                                CustomerObject.storeCustomerObject(context, customerObject);
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        holder.selectBtn.setSelected(true);
                        // Clearing every flag first leaves exactly one "Y" after the tap, e.g.
                        // three addresses with row 2 tapped end as N, N, Y.
                        for (AddressObject object : list) {
                            object.setIsSelected("N");
                        }
                        AddressObject addressObject = list.get(holder.position);
                        addressObject.setIsSelected("Y");
                        notifyDataSetChanged();
                        list.set(holder.position, addressObject);

                        try {
                            AddressObject.storeAddressObjectList(context, list);

                            CustomerObject customerObject = CustomerObject.readCustomerObject(context);
                            if (customerObject != null) {
                                // Copies the chosen address into the customer's recipient fields;
                                // the address's state goes into recipientState.
                                customerObject.setRecipientName(addressObject.getRecipientName());
                                customerObject.setRecipientMobile(addressObject.getRecipientMobile());
                                customerObject.setRecipientPostal(addressObject.getRecipientPostal());
                                customerObject.setRecipientAddr(addressObject.getRecipientAddr());
                                customerObject.setRecipientState(addressObject.getState());
                                CustomerObject.storeCustomerObject(context, customerObject);
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Recycled rows must act on the row they currently show
        holder.position = position;

        AddressObject addressObject = list.get(position);
        // A null entry skips binding, so a recycled view keeps the previous row's text and button
        // state.
        if (addressObject != null) {
            holder.name.setText(addressObject.getRecipientName());
            holder.mobile.setText(addressObject.getRecipientMobile());

            // For "zh" the state comes before the street address, otherwise after, e.g. "1 Main St
            // StateX".
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
                holder.address.setText(addressObject.getState() + " " + addressObject.getRecipientAddr());
            } else {
                holder.address.setText(addressObject.getRecipientAddr() + " " + addressObject.getState());
            }

            holder.postal.setText(addressObject.getRecipientPostal());

            // A null flag or anything other than "Y" (any case) shows unselected; resetting is
            // needed because recycled buttons keep the last row's state.
            if (addressObject.getIsSelected() != null && addressObject.getIsSelected().equalsIgnoreCase("Y")) {
                holder.selectBtn.setSelected(true);
            } else {
                holder.selectBtn.setSelected(false);
            }
        }

        return convertView;
    }

    private static class ViewHolder {
        private TextView name;
        private TextView mobile;
        private TextView address;
        private TextView postal;
        private Button selectBtn;
        private int position;
    }

}
