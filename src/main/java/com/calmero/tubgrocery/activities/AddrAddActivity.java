/*
 * Collects a recipient's name, mobile number, postal code, address and district, and uses them in
 * one of three ways: to append a new entry to the stored address list, to update a stored entry at
 * a given index, or to complete and post an order. onCreate reads the stored currency settings and
 * fills the fields from the stored address list or the stored customer record. It then fetches the
 * delivery list from the server, or reads the cached copy if that fails. The delivery list
 * supplies the district names for the wheel picker and the fee rules per district. Picking a
 * district sets the state button and, in order or buy-it-now mode, shows the delivery fee and
 * total. After a successful order post, the order and customer records are stored and a success
 * panel slides in.
 */
package com.calmero.tubgrocery.activities;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calmero.tubgrocery.R;
import com.calmero.tubgrocery.commons.DataUrls;
import com.calmero.tubgrocery.commons.UserDefault;
import com.calmero.tubgrocery.helpers.OkHttpHelper;
import com.calmero.tubgrocery.helpers.RLToast;
import com.calmero.tubgrocery.models.AddressObject;
import com.calmero.tubgrocery.models.CartObject;
import com.calmero.tubgrocery.models.CustomerObject;
import com.calmero.tubgrocery.models.DeliveryObject;
import com.calmero.tubgrocery.models.OrderClientObject;
import com.calmero.tubgrocery.models.UserInfoObject;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The three Boolean flags come from intent extras. They decide which branch the submit button
 * takes, whether fees are shown, and whether the cart is cleared after an order.
 */
public class AddrAddActivity extends AppCompatActivity {

    /**
     * Result code set when an address is saved or the home button is pressed, so the caller knows
     * to reload its list.
     */
    private static final int REFRESH_LIST_VIEW = 1;
    /**
     * Result code set when the success panel is closed after an order placed from the order flow;
     * other closes of that panel set no result.
     */
    private static final int ORDER_REQUEST = 2;
    /**
     * Assigned in showSuccess and read again by MyAnimationListener when the slide-in ends, so it
     * must be set before that animation starts.
     */
    private RelativeLayout successLayout;
    /**
     * True when the "isFromOrder" extra equals "yes", ignoring case.
     */
    private Boolean isOrder = false;
    /**
     * True when an "editIndex" extra is present; it takes precedence over isOrder on submit.
     */
    private Boolean isEdit = false;
    /**
     * True when the "isBuyItNow" extra equals "yes", ignoring case.
     */
    private Boolean isBuyItNow = false;
    /**
     * Built once by setContentViewWithWrapper and kept for later picker openings; the picker
     * overlays are added to it so they can cover the whole window.
     */
    private ViewGroup wrapperView;
    /**
     * bgView is the transparent backdrop and editView the picker panel. Both are added to
     * wrapperView each time the picker opens and removed by hideViewAnimationListener.
     */
    private View bgView, editView;
    /**
     * Filled by the delivery request or from its cache. getDeliveryFee searches it by district, so
     * it must be loaded before any fee is computed.
     */
    private List<DeliveryObject> deliveryObjectList;
    /**
     * District names of the delivery entries that have a non-empty district, in list order. Picker
     * values and showFeeView positions are indexes into it. It stays null until delivery data with
     * at least one entry arrives, and while null the picker does not open.
     */
    private List<String> locationList;
    private Button stateBtn;
    /**
     * Defaults for the fee display; replaced by the stored user info's sign and code when that
     * info exists.
     */
    private String currencySymbol = "￥";
    private String currencyCode = "CNY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addr_add);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);

            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.bg_header_750, null);
            actionBar.setBackgroundDrawable(drawable);
        }

        // A failed or empty read of the stored user info leaves the currency defaults in place.
        try {
            UserInfoObject userInfoObject = UserInfoObject.readUserInfoObject(this);
            if (userInfoObject != null) {
                currencySymbol = userInfoObject.getDollarSign();
                currencyCode = userInfoObject.getCurrencyCode();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        final EditText recipientName = (EditText)findViewById(R.id.addrAddRecipientName);
        // Returning "" drops the incoming text and returning null accepts it. The check adds the
        // new text's length to the whole current field, so with 15 characters present, typing one
        // more over a selection gives 16 and is refused.
        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                return (source.length() + dest.length() > 15 ? "" : null);
            }
        };
        recipientName.setFilters(fArray);

        final EditText recipientMobile = (EditText)findViewById(R.id.addrAddRecipientMobile);
        fArray = new InputFilter[1];
        fArray[0] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Input equal to a single space is refused outright; anything else gets the same
                // 15-character limit as the name field.
                if (source.equals(" ")) {
                    return "";
                }
                return (source.length() + dest.length() > 15 ? "" : null);

            }
        };
        recipientMobile.setFilters(fArray);

        final EditText postal = (EditText)findViewById(R.id.addrAddRecipientPostal);
        fArray = new InputFilter[1];
        fArray[0] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Same length rule as the name field, with a cap of 10 characters.
                return (source.length() + dest.length() > 10 ? "" : null);
            }
        };
        postal.setFilters(fArray);

        final EditText deliveryAddr = (EditText)findViewById(R.id.addrAddRecipientDeliveryAddr);
        fArray = new InputFilter[1];
        fArray[0] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Same length rule, with a cap of 200 characters for the street address.
                return (source.length() + dest.length() > 200 ? "" : null);
            }
        };
        deliveryAddr.setFilters(fArray);

        final Button addAddressBtn = (Button)findViewById(R.id.addrAddAddBtn);
        stateBtn = (Button)findViewById(R.id.addrAddStateBtn);
        // The picker uses locationList, so tapping before delivery data has loaded does nothing.
        stateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initPickerView();
            }
        });

        // "editIndex" must be a decimal position inside the stored address list, since it is
        // parsed and passed to list.get. The fields and the state button are then prefilled from
        // that entry.
        if (getIntent().getStringExtra("editIndex") != null) {
            addAddressBtn.setText(getResources().getString(R.string.submitBtn));
            isEdit = true;

            try {
                List<AddressObject> list = AddressObject.readAddressObjectList(this);
                if (list != null && list.size() > 0) {
                    AddressObject addressObject = list.get(Integer.parseInt(getIntent().getStringExtra("editIndex")));
                    if (addressObject != null) {
                        recipientName.setText(addressObject.getRecipientName());
                        recipientMobile.setText(addressObject.getRecipientMobile());
                        postal.setText(addressObject.getRecipientPostal());
                        deliveryAddr.setText(addressObject.getRecipientAddr());
                        stateBtn.setText(addressObject.getState());
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Buy-it-now mode only enables the fee display and keeps the cart from being cleared after
        // an order.
        if (getIntent().getStringExtra("isBuyItNow") != null && getIntent().getStringExtra("isBuyItNow").equalsIgnoreCase("yes")) {
            isBuyItNow = true;
        }

        // This block runs after the edit prefill. When both extras are present, the stored
        // customer record (saved after the last successful order) overwrites the fields and the
        // button caption.
        if (getIntent().getStringExtra("isFromOrder") != null && getIntent().getStringExtra("isFromOrder").equalsIgnoreCase("yes")) {
            addAddressBtn.setText(getResources().getString(R.string.addr_add_submit_order_btn));
            isOrder = true;

            try {
                CustomerObject customerObject = CustomerObject.readCustomerObject(this);
                if (customerObject != null) {
                    recipientName.setText(customerObject.getRecipientName());
                    recipientMobile.setText(customerObject.getRecipientMobile());
                    postal.setText(customerObject.getRecipientPostal());
                    deliveryAddr.setText(customerObject.getRecipientAddr());
                    stateBtn.setText(customerObject.getRecipientState());
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        addAddressBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mobile number, the address and a chosen state are required. The name and
                // postal code may be empty. An order needs a state from the delivery list.
                if(recipientMobile.getText().toString().isEmpty()
                        || deliveryAddr.getText().toString().isEmpty()
                        || stateBtn.getText().toString().equalsIgnoreCase(getResources().getString(R.string.addr_add_select_btn))
                        || (isOrder && !isEdit && (locationList == null || !locationList.contains(stateBtn.getText().toString())))) {
                    RLToast.showToastWithError(AddrAddActivity.this, getResources().getString(R.string.confirmDeliveryAddrAndContactInfo));
                    return;
                }

                // Edit path. It re-reads the list, changes the entry at the same index in place
                // and writes the whole list back. When the stored list is missing or empty,
                // nothing is saved and the screen stays open.
                if (isEdit) {
                    String indexStr = getIntent().getStringExtra("editIndex");
                    int index = Integer.parseInt(indexStr);
                    AddressObject addressObject;

                    try {
                        List<AddressObject> list = AddressObject.readAddressObjectList(AddrAddActivity.this);
                        if (list != null && list.size() > 0) {
                            addressObject = list.get(index);
                            if (addressObject != null) {
                                addressObject.setRecipientName(recipientName.getText().toString());
                                addressObject.setRecipientMobile(recipientMobile.getText().toString());
                                addressObject.setRecipientAddr(deliveryAddr.getText().toString());
                                addressObject.setRecipientPostal(postal.getText().toString());
                                addressObject.setState(stateBtn.getText().toString());
                            }

                            AddressObject.storeAddressObjectList(AddrAddActivity.this, list);

                            // REFRESH_LIST_VIEW tells the caller to reload its address list.
                            Intent returnIntent = new Intent();
                            setResult(REFRESH_LIST_VIEW, returnIntent);
                            finish();
                        }

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    // The order path needs the "orderClientData" extra, a JSON form of
                    // OrderClientObject. Without it the click does nothing.
                    if (isOrder) {
                        if (getIntent().getStringExtra("orderClientData") != null) {
                            String orderClientData = getIntent().getStringExtra("orderClientData");
                            OrderClientObject orderClientObject = new Gson().fromJson(orderClientData, OrderClientObject.class);
                            orderClientObject.setRecipientName(recipientName.getText().toString());
                            orderClientObject.setRecipientMobile(recipientMobile.getText().toString());
                            orderClientObject.setRecipientAddr(deliveryAddr.getText().toString());
                            orderClientObject.setRecipientPostal(postal.getText().toString());
                            // The chosen district goes into the order's status field.
                            // sendOrderRequest joins it to the address, and the success handler
                            // stores it as the customer's recipient state.
                            orderClientObject.setStatus(stateBtn.getText().toString());

                            // The fee must be computed from the item amount before the next step
                            // overwrites that amount with the total. For example, amount "88.5"
                            // with fee "12" becomes amount "100.50".
                            String deliveryFee = getDeliveryFee(stateBtn.getText().toString(), orderClientObject.getAmount());
                            orderClientObject.setDeliveryFee(deliveryFee);

                            orderClientObject.setAmount(getTotalFee(orderClientObject.getDeliveryFee(), orderClientObject.getAmount()));

                            // This only queues the request; the result is handled in the callbacks
                            // inside sendOrderRequest.
                            try {
                                sendOrderRequest(orderClientObject);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            } catch (CloneNotSupportedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // A new address starts unselected ("N"). Only the first entry of a missing
                        // or empty list is marked "Y".
                        AddressObject addressObj = new AddressObject();
                        addressObj.setRecipientName(recipientName.getText().toString());
                        addressObj.setRecipientMobile(recipientMobile.getText().toString());
                        addressObj.setRecipientAddr(deliveryAddr.getText().toString());
                        addressObj.setRecipientPostal(postal.getText().toString());
                        addressObj.setIsSelected("N");
                        addressObj.setState(stateBtn.getText().toString());

                        try {
                            List<AddressObject> list = AddressObject.readAddressObjectList(AddrAddActivity.this);
                            if (list == null) {
                                list = new ArrayList<AddressObject>();
                            }

                            if (list.size() == 0) {
                                addressObj.setIsSelected("Y");
                            }

                            // The new entry is appended at the end, so the indexes of existing
                            // entries do not change.
                            list.add(addressObj);

                            AddressObject.storeAddressObjectList(AddrAddActivity.this, list);

                            Intent returnIntent = new Intent();
                            setResult(REFRESH_LIST_VIEW, returnIntent);
                            finish();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        // The delivery load starts after the fields are prefilled, so its callbacks can read the
        // prefilled state button and show the fee for it.
        try {
            initDeliveryData();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * The up button returns REFRESH_LIST_VIEW just as a save does. Every menu item is reported as
     * handled, because true is returned in all cases.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent returnIntent = new Intent();
                setResult(REFRESH_LIST_VIEW, returnIntent);
                finish();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Shows a progress dialog and requests the delivery list. A successful reply is parsed, cached
     * and turned into locationList. A failed request, or a reply with an error status, reads the
     * cached list instead. Either way, the fee for a prefilled district is then shown in order or
     * buy-it-now mode.
     */
    private void initDeliveryData() throws UnsupportedEncodingException {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.loading);
        progressDialog.show();

        Request request = new Request.Builder()
                .url(DataUrls.getGetDeliveryUrl())
                .build();

        OkHttpHelper.enqueue(this, request, new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                progressDialog.dismiss();

                try {
                    deliveryObjectList = DeliveryObject.readDeliveryObjectList(AddrAddActivity.this);                                   // Read from cache

                    if (deliveryObjectList != null && deliveryObjectList.size() > 0) {
                        locationList = new ArrayList<String>();

                        for (DeliveryObject object : deliveryObjectList) {
                            if (object.getDistrict() != null && !object.getDistrict().isEmpty()) {
                                locationList.add(object.getDistrict());
                            }
                        }

                        // indexOf returns -1 for a prefilled district that is not in the list, and
                        // showFeeView then resets the button to the placeholder text.
                        if ((isOrder || isBuyItNow) && (stateBtn.getText().toString().equalsIgnoreCase(getResources().getString(R.string.addr_add_select_btn)) == false)) {
                            String state = stateBtn.getText().toString();
                            int position = locationList.indexOf(state);

                            showFeeView(position);
                        }
                    }
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // An error answer falls back to the cached list, as a failed request does.
                if (!response.isSuccessful()) {
                    // The error body is closed before falling back, so the response does not hold
                    // its connection open.
                    response.body().close();
                    onFailure(response.request(), null);
                    return;
                }
                progressDialog.dismiss();

                String jsonData = response.body().string();
                Type listType = new TypeToken<List<DeliveryObject>>(){}.getType();
                // The reply body is parsed as a JSON array of DeliveryObject.
                deliveryObjectList = new Gson().fromJson(jsonData, listType);

                // The fresh list replaces the cache that onFailure reads when a later request
                // fails.
                DeliveryObject.storeDeliveryObjectList(AddrAddActivity.this, deliveryObjectList);

                if (deliveryObjectList != null && deliveryObjectList.size() > 0) {
                    locationList = new ArrayList<String>();

                    for (DeliveryObject object : deliveryObjectList) {
                        if (object.getDistrict() != null && !object.getDistrict().isEmpty()) {
                            locationList.add(object.getDistrict());
                        }
                    }

                    if ((isOrder || isBuyItNow) && (stateBtn.getText().toString().equalsIgnoreCase(getResources().getString(R.string.addr_add_select_btn)) == false)) {
                        String state = stateBtn.getText().toString();
                        int position = locationList.indexOf(state);

                        showFeeView(position);
                    }
                }

            }
        });
    }

    /**
     * Opens the district picker as an overlay above the whole window: a transparent backdrop plus
     * a panel that slides up from below the screen. The confirm button writes the chosen district
     * and shows its fee.
     */
    private void initPickerView() {

        if (locationList != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Screen height in dp, e.g. 1920 px at density 3.0 gives 640 dp; dpToInt turns it back
            // into pixels later.
            int height = (int) (dm.heightPixels / dm.density);

            // Only the first call builds the wrapper; later calls return the same one, so repeated
            // openings reuse it.
            wrapperView = setContentViewWithWrapper(R.layout.activity_addr_add);

            // Add transparent view
            bgView = View.inflate(this, R.layout.view_transparent, null);
            bgView.setPadding(0, dpToInt(getStatusBarHeight()), 0, 0);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // The backdrop is sized to the screen height plus 48 dp.
            lp.height = dpToInt(height + 48);
            bgView.setLayoutParams(lp);

            editView = View.inflate(this, R.layout.view_state_picker, null);
            editView.setPadding(0, dpToInt(getStatusBarHeight()), 0, 0);

            wrapperView.addView(bgView);
            wrapperView.addView(editView);
            final NumberPicker picker = (NumberPicker) editView.findViewById(R.id.addrAddStatePicker);
            picker.setMinValue(0);
            // Picker values run from 0 to size−1 and are indexes into locationList; the formatter
            // shows the district name for each value. With one district, both bounds are 0.
            picker.setMaxValue(locationList.size() - 1);
            picker.setFormatter(new NumberPicker.Formatter() {
                @Override
                public String format(int value) {
                    return locationList.get(value);
                }
            });

            // Steps the picker by one through its private changeValueByOne(true) method via
            // reflection. If the method is missing or the call fails, the exception is printed and
            // the picker is left as it is.
            try {
                Method method = picker.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
                method.setAccessible(true);
                method.invoke(picker, true);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

            Button submitBtn = (Button) editView.findViewById(R.id.addrAddPickerSubmitBtn);
            submitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The slide-down starts from the panel's current Y and ends below the screen.
                    // The overlay is removed only when this animation ends.
                    TranslateAnimation animation = new TranslateAnimation(0, 0, editView.getY(), dpToInt(height + 48));
                    animation.setDuration(500);
                    animation.setFillAfter(false);
                    animation.setAnimationListener(new hideViewAnimationListener());
                    editView.startAnimation(animation);

                    // The state button and the fee are updated right away, while the panel is
                    // still animating out.
                    stateBtn.setText(locationList.get(picker.getValue()));

                    showFeeView(picker.getValue());

                }
            });

            // Offsets are relative to the panel's laid-out position. For a 640 dp screen, the
            // panel moves from 688 dp down to 272 dp. Since fillAfter is false, it returns to its
            // layout position when the animation ends.
            TranslateAnimation animation = new TranslateAnimation(0, 0, dpToInt(height + 48), dpToInt(height / 2 - 48));
            animation.setDuration(500);
            animation.setFillAfter(false);
            animation.setAnimationListener(new showViewAnimationListener());
            editView.startAnimation(animation);
        }

    }

    /**
     * When the slide-down ends, it takes the panel and backdrop out of the wrapper. The wrapper
     * stays in the window for the next opening and gets a black background.
     */
    private class hideViewAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            editView.clearAnimation();
            editView.requestLayout();
            wrapperView.removeView(editView);
            wrapperView.removeView(bgView);
            wrapperView.setBackgroundColor(Color.BLACK);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * When the slide-up ends, it clears the animation so the panel rests at its laid-out position.
     */
    private class showViewAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            editView.clearAnimation();
            editView.requestLayout();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Finds the first delivery entry whose district equals state. The fee is "0" when that entry's
     * minimum order fee is set, not "0", not empty, and no greater than the amount; otherwise it
     * is the entry's fee. For example, with minimum "100" and fee "12", amount "120" gives "0" and
     * "88.5" gives "12". A null state gives "0". Callers pass a district taken from locationList,
     * so a matching entry exists.
     */
    private String getDeliveryFee(String state, String totalAmount) {
        String deliveryFee = "0";

        if (state != null) {
            // The entry is found by its district, as locationList skips entries without one.
            DeliveryObject object = null;
            for (DeliveryObject entry : deliveryObjectList) {
                // The null check keeps the first match when two entries share a district.
                if (object == null && state.equals(entry.getDistrict())) {
                    object = entry;
                }
            }

            // Both the amount and the minimum are parsed as decimal strings. The parse runs only
            // after the null, "0" and empty checks pass.
            if (object.getMinOrderFee() != null && (object.getMinOrderFee().equalsIgnoreCase("0") == false) && !object.getMinOrderFee().isEmpty() && (Double.parseDouble(totalAmount) >= Double.parseDouble(object.getMinOrderFee()))) {
                deliveryFee = "0";
            } else {
                deliveryFee = object.getFee();
            }
        }

        return deliveryFee;
    }

    private String getTotalFee(String deliveryFee, String totalAmount) {
        double totalFee = Double.parseDouble(deliveryFee) + Double.parseDouble(totalAmount);
        // The sum is formatted to two decimals with a point, whatever the device's locale, as the
        // server reads it. For example, 12 + 88.5 gives "100.50".
        return String.format(Locale.US, "%.2f", totalFee);
    }

    /**
     * Builds the order-success panel on the main looper, because it may be called from a network
     * callback. The panel shows up to three bank accounts with copy buttons, then slides up over
     * the form.
     */
    private void showSuccess() {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable(){
            @Override
            public void run() {
                View view = View.inflate(AddrAddActivity.this, R.layout.view_order_success, null);
                successLayout = (RelativeLayout)view.findViewById(R.id.orderSuccessLayout);

                final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                successLayout.setLayoutParams(lp);
                successLayout.setBackgroundColor(ContextCompat.getColor(AddrAddActivity.this, R.color.defaultBackground));

                try {
                    UserInfoObject userInfoObject = UserInfoObject.readUserInfoObject(AddrAddActivity.this);
                    if (userInfoObject != null) {

                        // Each of the three bank slots is shown only when both its type and its
                        // number are non-empty. Otherwise that slot's layout is emptied. The title
                        // gets a colon appended, e.g. "Type:".
                        if (userInfoObject.getBankType1() != null && !userInfoObject.getBankType1().isEmpty() && userInfoObject.getBankNumber1() != null && !userInfoObject.getBankNumber1().isEmpty()) {
                            TextView bank1Title = (TextView) view.findViewById(R.id.orderSuccessBank1Title);
                            final TextView bank1 = (TextView) view.findViewById(R.id.orderSuccessBank1);
                            bank1Title.setText(userInfoObject.getBankType1() + ":");
                            bank1.setText(userInfoObject.getBankNumber1());

                            Button bank1Copy = (Button)view.findViewById(R.id.orderSuccessBank1Btn);
                            bank1Copy.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Copies the number as it is displayed in that slot.
                                    copyToClipboard(bank1.getText().toString());
                                }
                            });
                        } else {
                            RelativeLayout bank1Layout = (RelativeLayout)view.findViewById(R.id.orderSuccessBank1Layout);
                            bank1Layout.removeAllViews();
                        }

                        if (userInfoObject.getBankType2() != null && !userInfoObject.getBankType2().isEmpty() && userInfoObject.getBankNumber2() != null && !userInfoObject.getBankNumber2().isEmpty()) {
                            TextView bank2Title = (TextView)view.findViewById(R.id.orderSuccessBank2Title);
                            final TextView bank2 = (TextView)view.findViewById(R.id.orderSuccessBank2);
                            bank2Title.setText(userInfoObject.getBankType2() + ":");
                            bank2.setText(userInfoObject.getBankNumber2());

                            Button bank2Copy = (Button)view.findViewById(R.id.orderSuccessBank2Btn);
                            bank2Copy.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    copyToClipboard(bank2.getText().toString());
                                }
                            });
                        } else {
                            RelativeLayout bank2Layout = (RelativeLayout)view.findViewById(R.id.orderSuccessBank2Layout);
                            bank2Layout.removeAllViews();
                        }

                        if (userInfoObject.getBankType3() != null && !userInfoObject.getBankType3().isEmpty() && userInfoObject.getBankNumber3() != null && !userInfoObject.getBankNumber3().isEmpty()) {
                            TextView bank3Title = (TextView)view.findViewById(R.id.orderSuccessBank3Title);
                            final TextView bank3 = (TextView)view.findViewById(R.id.orderSuccessBank3);
                            bank3Title.setText(userInfoObject.getBankType3() + ":");
                            bank3.setText(userInfoObject.getBankNumber3());

                            Button bank3Copy = (Button)view.findViewById(R.id.orderSuccessBank3Btn);
                            bank3Copy.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    copyToClipboard(bank3.getText().toString());
                                }
                            });
                        } else {
                            RelativeLayout bank3Layout = (RelativeLayout)view.findViewById(R.id.orderSuccessBank3Layout);
                            bank3Layout.removeAllViews();
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                // Screen height in dp, used to start the slide-in just below the bottom edge.
                int screenHeight = (int) (dm.heightPixels / dm.density);

                Button closeBtn = (Button)view.findViewById(R.id.orderCloseBtn);
                closeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // From the order flow, ORDER_REQUEST lets the caller react to the placed
                        // order; otherwise the screen just finishes without setting a result.
                        if (isOrder) {
                            Intent returnIntent = new Intent();
                            setResult(ORDER_REQUEST, returnIntent);
                            finish();
                        } else {
                            finish();
                        }

                    }
                });

                // The panel is added on top of the form's parent layout and slides from below the
                // screen to offset 0, its laid-out position.
                RelativeLayout parentLayout = (RelativeLayout) findViewById(R.id.addrAddParentLayout);
                parentLayout.addView(successLayout);

                TranslateAnimation animation = new TranslateAnimation(0, 0, dpToInt(screenHeight + 48), 0);
                animation.setDuration(500);
                animation.setFillAfter(false);
                animation.setAnimationListener(new MyAnimationListener());
                successLayout.startAnimation(animation);
            }
        });
    }

    /**
     * Clears the success panel's animation when the slide-in ends, leaving it at its laid-out
     * position.
     */
    private class MyAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            successLayout.clearAnimation();
            successLayout.requestLayout();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Runs on the main looper and does nothing outside order or buy-it-now mode. It takes the item
     * amount from the "totalAmount" extra, defaulting to "0", adds the district's fee, and
     * replaces the contents of the fee layout. With the default currency, fee "12" and amount
     * "88.5" show "￥12" and "CNY ￥100.50".
     */
    private void showFeeView(final int position) {
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable(){
            @Override
            public void run() {
                if (isOrder == false && isBuyItNow == false) {
                    return;
                }

                // A district that is not in the list, e.g. an empty one, counts as not chosen.
                if (position < 0) {
                    stateBtn.setText(getResources().getString(R.string.addr_add_select_btn));
                    return;
                }

                String totalAmount = "0";
                if (getIntent().getStringExtra("totalAmount") != null) {
                    totalAmount = getIntent().getStringExtra("totalAmount");
                }

                String deliveryFee = getDeliveryFee(locationList.get(position), totalAmount);
                Double total = Double.parseDouble(deliveryFee) + Double.parseDouble(totalAmount);

                View feeView = View.inflate(AddrAddActivity.this, R.layout.view_fee, null);
                TextView deliveryFeeText = (TextView)feeView.findViewById(R.id.feeDeliveryFee);
                TextView totalFeeText = (TextView)feeView.findViewById(R.id.feeTotalFee);

                deliveryFeeText.setText(currencySymbol + deliveryFee);
                // The delivery fee is shown as its raw string, while the total is formatted to two
                // decimals using the device's default locale.
                totalFeeText.setText(currencyCode + " " + currencySymbol + String.format("%.2f", total));

                RelativeLayout feeLayout = (RelativeLayout)findViewById(R.id.addrAddFeeLayout);
                // Old contents are removed first, so repeated picks show only the latest fee.
                feeLayout.removeAllViews();
                feeLayout.addView(feeView);
            }
        });
    }

    /**
     * Posts the order as JSON. The request copy's address has the district joined on, while the
     * original object stays unchanged for local storage. On success, it stores the order, clears
     * the cart for non-buy-it-now orders, saves the customer record and shows the success panel.
     */
    private void sendOrderRequest(final OrderClientObject object) throws UnsupportedEncodingException, CloneNotSupportedException {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.loading);
        // The dialog cannot be dismissed while the request is in flight, so the user cannot submit
        // again before it ends.
        progressDialog.setCancelable(false);
        progressDialog.show();

        OrderClientObject requestObject = (OrderClientObject)object.clone();                            // Make new object for request

        // Apply language setting
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
            // For a Chinese locale the district comes before the street text; for any other locale
            // it follows it, separated by a space.
            requestObject.setRecipientAddr(requestObject.getStatus() + " " + requestObject.getRecipientAddr());
        } else {
            requestObject.setRecipientAddr(requestObject.getRecipientAddr() + " " + requestObject.getStatus());
        }

        // Gson serializes the clone, and the body is sent as UTF-8 JSON.
        String jsonData = new Gson().toJson(requestObject);
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, jsonData);

        Request request = new Request.Builder()
                .url(DataUrls.getPostCreateOrderUrl())
                .post(body)
                .build();

        OkHttpHelper.enqueue(this, request, new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                progressDialog.dismiss();
                // On a failed request, only the toast is shown; nothing is stored and the form
                // stays open for another try.
                RLToast.showToastWithError(AddrAddActivity.this, getResources().getString(R.string.networkFailed));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                progressDialog.dismiss();

                // The body must be a JSON object with "order_id" and "date" strings, whatever the
                // status. Otherwise the JSONException path shows the error toast and nothing is
                // stored.
                String jsonData = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(jsonData);
                    // Both values are decoded with UserDefault.fromBase64String before they are
                    // stored.
                    String order_id = UserDefault.fromBase64String(jsonObject.getString("order_id"));
                    String date = UserDefault.fromBase64String(jsonObject.getString("date"));
                    // The id and date are set on the original object, whose address does not
                    // include the district.
                    object.setOrder_id(order_id);
                    object.setDate(date);

                    List<OrderClientObject> list = OrderClientObject.readOrderClientObjectList(AddrAddActivity.this);
                    if (list != null) {
                        // New orders go to the front, so the stored list runs from newest to
                        // oldest.
                        list.add(0, object);
                    } else {
                        list = new ArrayList<OrderClientObject>();
                        list.add(0, object);
                    }

                    OrderClientObject.storeOrderClientObjectList(AddrAddActivity.this, list);

                    // The cart is emptied only for cart orders; buy-it-now orders leave it as it
                    // is.
                    if (isBuyItNow == false) {
                        CartObject.storeCartObjectList(AddrAddActivity.this, null);
                    }

                    // This record is what onCreate reads to prefill the form on the next order.
                    // The district is copied from the order's status field.
                    CustomerObject customerObject = CustomerObject.readCustomerObject(AddrAddActivity.this);
                    if (customerObject == null) {
                        customerObject = new CustomerObject();
                    }

                    customerObject.setBuyerName(object.getBuyerName());
                    customerObject.setBuyerMobile(object.getBuyerMobile());
                    customerObject.setPickUp(object.getIsPickup());
                    customerObject.setMessage(object.getMessage());
                    customerObject.setRecipientName(object.getRecipientName());
                    customerObject.setRecipientMobile(object.getRecipientMobile());
                    customerObject.setRecipientPostal(object.getRecipientPostal());
                    customerObject.setRecipientAddr(object.getRecipientAddr());
                    customerObject.setRecipientState(object.getStatus());

                    CustomerObject.storeCustomerObject(AddrAddActivity.this, customerObject);

                    // The success panel appears only after every record has been stored.
                    showSuccess();
                } catch (JSONException e) {
                    e.printStackTrace();
                    RLToast.showToastWithError(AddrAddActivity.this, getResources().getString(R.string.networkFailed));
                }

            }
        });
    }

    /**
     * On the first call, it moves the window's first decor child into a new full-size
     * RelativeLayout that takes its place in the decor view. Overlays added to this wrapper can
     * then cover the action bar as well. The decor child must be a LinearLayout for the inflate
     * cast to succeed.
     */
    private ViewGroup setContentViewWithWrapper(int resContent) {
        if (wrapperView == null) {
            ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
            ViewGroup decorChild = (ViewGroup) decorView.getChildAt(0);
            decorView.removeAllViews();
            wrapperView = new RelativeLayout(this);
            wrapperView.setId(R.id.ACTIVITY_LAYOUT_WRAPPER);
            decorView.addView(wrapperView,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            wrapperView.addView(decorChild, decorChild.getLayoutParams());
            LayoutInflater.from(this).inflate(resContent, (LinearLayout)decorChild, true);
        }
        return wrapperView;
    }

    /**
     * Converts by multiplying by the display density and truncating, e.g. 48 dp at density 2.75
     * gives 132 px.
     */
    private int dpToInt(float dp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return (int)(metrics.density * dp);
    }

    /**
     * Looks up the platform's "status_bar_height" dimension in pixels. A missing resource gives id
     * 0, and the result then stays 0.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Puts the text on the clipboard as plain text labelled "Copied Text", then shows a success
     * toast.
     */
    private void copyToClipboard(String str) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", str);
        clipboard.setPrimaryClip(clip);

        RLToast.showToastWithSuccess(this, getResources().getString(R.string.copy_account_to_clipboard));
    }

}
