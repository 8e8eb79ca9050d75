/*
 * Shows stored addresses in a list and mirrors a single chosen address into storage. Each tap on a
 * row's select button toggles it. Turning a row on marks every AddressObject "N" and that row "Y",
 * saves the whole list, then copies the address's recipient fields onto the stored CustomerObject.
 * Turning a row off marks it "N", saves, and blanks those customer fields. getView reads the
 * "Y"/"N" flag back to draw each button, so after notifyDataSetChanged the buttons follow the
 * flags.
 */
package com.calmero.floralessence.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.calmero.floralessence.R;
import com.calmero.floralessence.models.AddressObject;
import com.calmero.floralessence.models.CustomerObject;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;

public class AddrAdapter extends BaseAdapter {

    private Context context;
    /**
     * Backing list indexed by row position; the click handler edits its items' selection flags in
     * place and writes the whole list back to storage.
     */
    private List<AddressObject> list;

    public AddrAdapter(Context context,List<AddressObject> list) {
        this.context = context;
        this.list = list;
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

            convertView = inflater.inflate(R.layout.listview_address, parent,
                    false);

            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.addrListName);
            holder.mobile = (TextView) convertView.findViewById(R.id.addrListMoble);
            holder.address = (TextView) convertView.findViewById(R.id.addrListAddr);
            holder.postal = (TextView) convertView.findViewById(R.id.addrListPostal);
            holder.selectBtn = (Button) convertView.findViewById(R.id.addrListSelectBtn);

            // The branch is chosen from the button's own selected state, which getView last set
            // from that row's "Y"/"N" flag.
            holder.selectBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(holder.selectBtn.isSelected()){
                        holder.selectBtn.setSelected(false);
                        // Deselect path: only this row's flag changes, and the customer's
                        // recipient fields are cleared rather than copied.
                        AddressObject addrObject = list.get(holder.position);
                        addrObject.setIsSelected("N");

                        notifyDataSetChanged();
                        list.set(holder.position, addrObject);
                        try {
                            // Both storage calls sit in a catch for UnsupportedEncodingException;
                            // if it is thrown, the stack trace is printed and the flag change
                            // stays in memory only.
                            AddressObject.storeAddressObjectList(context, list);
                            // The customer is read fresh on each tap; if none is stored, the
                            // recipient fields are left alone and only the address list is saved.
                            CustomerObject customerObject = CustomerObject.readCustomerObject(context);
                            if(customerObject != null){
                                customerObject.setRecipientName("");
                                customerObject.setRecipientMobile("");
                                customerObject.setRecipientPostal("");
                                customerObject.setRecipientAddr("");
                                customerObject.setRecipientState("");

                                CustomerObject.storeCustomerObject(context,customerObject);
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }else{
                        holder.selectBtn.setSelected(true);
                        // Clearing every flag first leaves a single "Y" after this tap; e.g. if
                        // row 0 was "Y" and row 2 is tapped, row 0 becomes "N" and row 2 "Y".
                        for(AddressObject addrObject : list){
                            addrObject.setIsSelected("N");
                        }

                        AddressObject addrObject = list.get(holder.position);
                        addrObject.setIsSelected("Y");

                        // The redraw switches off the other rows' buttons, because their flags
                        // were cleared above and getView rebinds from the flags.
                        notifyDataSetChanged();
                        list.set(holder.position, addrObject);
                        try {
                            AddressObject.storeAddressObjectList(context, list);
                            CustomerObject customerObject = CustomerObject.readCustomerObject(context);
                            if(customerObject != null){
                                // The selected address becomes the customer's recipient, with the
                                // address's state copied into the recipient state.
                                customerObject.setRecipientName(addrObject.getRecipientName());
                                customerObject.setRecipientMobile(addrObject.getRecipientMobile());
                                customerObject.setRecipientPostal(addrObject.getRecipientPostal());
                                customerObject.setRecipientAddr(addrObject.getRecipientAddr());
                                customerObject.setRecipientState(addrObject.getState());

                                CustomerObject.storeCustomerObject(context,customerObject);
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
        // Recycled rows keep their listener, so the row's current position is kept in the holder
        holder.position = position;

        AddressObject addrObject = list.get(position);
        if (addrObject != null) {
            holder.name.setText(addrObject.getRecipientName());
            holder.mobile.setText(addrObject.getRecipientMobile());
            // For a Chinese locale the state comes before the street address; e.g. state "S" and
            // address "A" show "S A", otherwise "A S".
            if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh")){
                holder.address.setText(addrObject.getState() + " " + addrObject.getRecipientAddr());
            }else {
                holder.address.setText(addrObject.getRecipientAddr() + " " + addrObject.getState());
            }
            holder.postal.setText(addrObject.getRecipientPostal());
            // A null flag counts as not selected; "y" and "Y" both select.
            if(addrObject.getIsSelected() != null && addrObject.getIsSelected().equalsIgnoreCase("Y")){
                holder.selectBtn.setSelected(true);
            }else {
                holder.selectBtn.setSelected(false);
            }
        }

        return convertView;
    }

    /**
     * Child views are looked up once per inflated row and reused on rebind, along with the
     * position the row currently shows.
     */
    private static class ViewHolder {
        private TextView name;
        private TextView mobile;
        private TextView address;
        private TextView postal;
        private Button selectBtn;
        private int position;
    }
}
