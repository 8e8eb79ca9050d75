/*
 * Lets the user enter a recipient's name, mobile, postal code, address and delivery district. It
 * then either saves them to the locally stored address list, as a new or an edited entry, or, in
 * order mode, prices delivery and posts the order to the server. onCreate reads the intent extras
 * to choose the mode and prefill the form, then starts loading the delivery table into
 * deliveryObjectList and locationList. The district picker, the fee view and the order pricing all
 * read those two lists, so they only work once that load or its cached fallback has filled them.
 * Network callbacks hand their UI work to the main looper through showFeeView and showSuccess. The
 * picker and the success screen are overlays added over the layout and slid in and out with
 * translate animations.
 */
package com.calmero.floralessence.activities;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.Resources;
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
import com.calmero.floralessence.R;
import com.calmero.floralessence.commons.DataUrls;
import com.calmero.floralessence.commons.UserDefault;
import com.calmero.floralessence.helpers.OkHttpHelper;
import com.calmero.floralessence.helpers.RLToast;
import com.calmero.floralessence.models.AddressObject;
import com.calmero.floralessence.models.CartObject;
import com.calmero.floralessence.models.CustomerObject;
import com.calmero.floralessence.models.DeliveryObject;
import com.calmero.floralessence.models.OrderClientObject;
import com.calmero.floralessence.models.UserInfoObject;
import com.squareup.okhttp.Callback;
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

public class AddrAddActivity extends AppCompatActivity {

    // Constants
    private static final int REFRESH_LIST_VIEW = 1;
    /**
     * Both codes go to setResult in place of the platform result constants: 1 after an address
     * save or the Up button, 2 when the success screen is closed in order mode.
     */
    private static final int ORDER_REQUEST = 2;

    // Views
    private View bgView;
    /**
     * The picker overlay pieces: bgView covers the screen behind the picker and editView holds the
     * NumberPicker. initPickerView adds both to wrapperView and hideViewAnimationListener removes
     * them again.
     */
    private View editView;
    /**
     * Set by showSuccess and read by MyAnimationListener when the slide-in ends.
     */
    private RelativeLayout successLayout;
    /**
     * Shows the chosen district, and its text is the form's state value; it holds the
     * addr_add_select_btn string while nothing is chosen.
     */
    private Button stateBtn;
    /**
     * Created once by setContentViewWithWrapper and kept, so every later picker opening reuses the
     * same wrapper.
     */
    private ViewGroup wrapperView;

    // Global variables
    private Boolean isOrder = false;
    /**
     * Set when an editIndex extra is present; on submit, edit mode is checked before order mode.
     */
    private Boolean isEdit = false;
    /**
     * Buy-it-now still shows the fee view, but a successful order leaves the cart as it is.
     */
    private Boolean isBuyItNow = false;
    /**
     * Defaults used when no UserInfoObject is stored; both prefix the amounts drawn by
     * showFeeView.
     */
    private String currencySymbol = "￥";
    private String currencyCode = "CNY";
    /**
     * Filled by initDeliveryData from the server or the local cache; getDeliveryFee looks
     * districts up here.
     */
    private List<DeliveryObject> deliveryObjectList;
    /**
     * District names in the order of deliveryObjectList, with blank ones left out; a picker value
     * is an index into this list. It stays null until a non-empty delivery table is loaded, and
     * until then the district button does nothing.
     */
    private List<String> locationList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addr_add);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.bg_header_750, null);
            actionBar.setBackgroundDrawable(d);
        }

        // A read failure is only logged and the default currency is kept.
        try {
            UserInfoObject userInfoObject = UserInfoObject.readUserInfoObject(AddrAddActivity.this);
            if (userInfoObject != null) {
                currencySymbol = userInfoObject.getDollarSign();
                currencyCode = userInfoObject.getCurrencyCode();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Find all views
        final EditText recipientName = (EditText) findViewById(R.id.addrAddRecipientName);
        // Returning an empty string drops the whole insertion, and returning null keeps it. The
        // test adds the inserted length to the full current length, so with 14 characters one more
        // is accepted (15) and the next is refused (16). A paste that would pass 15 is refused
        // entirely rather than cut.
        recipientName.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                if (source.length() + dest.length() > 15) {
                    return "";
                } else {
                    return null;
                }
            }
        }});

        final EditText recipientMobile = (EditText) findViewById(R.id.addrAddRecipientMobile);
        recipientMobile.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                // A single typed space is refused; otherwise the same 15-character cap as the name
                // applies.
                if (source.equals(" ")) {
                    return "";
                } else if (source.length() + dest.length() > 15) {
                    return "";
                } else {
                    return null;
                }
            }
        }});

        final EditText postal = (EditText) findViewById(R.id.addrAddRecipientPostal);
        postal.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                // Same rule as the name field, with a cap of 10.
                if (source.length() + dest.length() > 10) {
                    return "";
                } else {
                    return null;
                }
            }
        }});

        final EditText deliveryAddr = (EditText) findViewById(R.id.addrAddRecipientDeliveryAddr);
        deliveryAddr.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                // Same rule, with a cap of 200.
                if (source.length() + dest.length() > 200) {
                    return "";
                } else {
                    return null;
                }
            }
        }});

        // Its label, and what a click does, depend on the mode set further down.
        final Button addAddressBtn = (Button) findViewById(R.id.addrAddAddBtn);

        stateBtn = (Button) findViewById(R.id.addrAddStateBtn);
        // Opens the district picker, which does nothing until locationList is loaded.
        stateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initPickerView();
            }
        });

        // If is edit action
        if (getIntent().getStringExtra("editIndex") != null) {
            // Edit mode: editIndex is the position, as a decimal string, of the stored address
            // entry to load here and overwrite on submit.
            addAddressBtn.setText(getResources().getString(R.string.submitBtn));
            isEdit = true;

            try {
                List<AddressObject> addressList = AddressObject.readAddressObjectList(AddrAddActivity.this);
                if (addressList != null && addressList.size() > 0) {
                    AddressObject object = addressList.get(Integer.parseInt(getIntent().getStringExtra("editIndex")));
                    if (object != null) {
                        recipientName.setText(object.getRecipientName());
                        recipientMobile.setText(object.getRecipientMobile());
                        postal.setText(object.getRecipientPostal());
                        deliveryAddr.setText(object.getRecipientAddr());
                        // The stored state text goes on the button, so the validation treats it as
                        // chosen.
                        stateBtn.setText(object.getState());
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Check if is buy it now
        if (getIntent().getStringExtra("isBuyItNow") != null) {
            // Any value other than yes, ignoring case, leaves buy-it-now off.
            if (getIntent().getStringExtra("isBuyItNow").equalsIgnoreCase("yes")) {
                isBuyItNow = true;
            }
        }

        if (getIntent().getStringExtra("isFromOrder") != null) {
            // Order mode prefills from the CustomerObject that sendOrderRequest saves after each
            // successful order, so the last recipient is offered again.
            if (getIntent().getStringExtra("isFromOrder").equalsIgnoreCase("yes")) {
                addAddressBtn.setText(getResources().getString(R.string.addr_add_submit_order_btn));
                isOrder = true;

                try {
                    CustomerObject customerObject = CustomerObject.readCustomerObject(AddrAddActivity.this);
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
        }


        // Handle add address button
        addAddressBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mobile, address and a chosen state are required; name and postal code may be
                // empty. The state counts as unchosen while the button still shows the select
                // prompt, and in order mode also while it is not a district of the delivery list.
                if (!recipientMobile.getText().toString().isEmpty()
                        && !deliveryAddr.getText().toString().isEmpty()
                        && !stateBtn.getText().toString().equalsIgnoreCase(getResources().getString(R.string.addr_add_select_btn))
                        && (isEdit || !isOrder || (locationList != null && locationList.contains(stateBtn.getText().toString())))) {

                    // Edit path: overwrites the entry at editIndex in place and saves the whole
                    // list. With no stored list nothing is saved and the screen stays open.
                    if (isEdit) {
                        String indexStr = getIntent().getStringExtra("editIndex");
                        int index = Integer.parseInt(indexStr);
                        try {
                            List<AddressObject> addressObjectList = AddressObject.readAddressObjectList(AddrAddActivity.this);
                            if (addressObjectList != null && addressObjectList.size() > 0) {
                                AddressObject addressObject = addressObjectList.get(index);
                                if (addressObject != null) {
                                    addressObject.setRecipientName(recipientName.getText().toString());
                                    addressObject.setRecipientMobile(recipientMobile.getText().toString());
                                    addressObject.setRecipientAddr(deliveryAddr.getText().toString());
                                    addressObject.setRecipientPostal(postal.getText().toString());
                                    addressObject.setState(stateBtn.getText().toString());
                                }
                                AddressObject.storeAddressObjectList(AddrAddActivity.this, addressObjectList);

                                // Return to the calling activity
                                Intent returnIntent = new Intent();
                                // Result code 1 is what the calling activity receives in
                                // onActivityResult.
                                setResult(REFRESH_LIST_VIEW, returnIntent);
                                finish();
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (isOrder) {
                            // The order path needs the orderClientData extra, a JSON
                            // OrderClientObject; without it the button does nothing.
                            if (getIntent().getStringExtra("orderClientData") != null) {
                                String orderClientData = getIntent().getStringExtra("orderClientData");
                                final OrderClientObject orderClientObject = new Gson().fromJson(orderClientData, OrderClientObject.class);
                                orderClientObject.setRecipientName(recipientName.getText().toString());
                                orderClientObject.setRecipientMobile(recipientMobile.getText().toString());
                                orderClientObject.setRecipientAddr(deliveryAddr.getText().toString());
                                orderClientObject.setRecipientPostal(postal.getText().toString());
                                // The district name goes into the status field; sendOrderRequest
                                // later joins it to the address.
                                orderClientObject.setStatus(stateBtn.getText().toString());
                                // Order matters here: the fee is priced from the cart amount
                                // before that amount is replaced by the total. E.g. amount 100,
                                // fee 15, minimum 200: 100 < 200, so the fee is 15 and the amount
                                // becomes 115.00. With amount 250 the fee is 0 and the amount
                                // becomes 250.00.
                                orderClientObject.setDeliveryFee(getDeliveryFee(stateBtn.getText().toString(), orderClientObject.getAmount()));
                                orderClientObject.setAmount(getTotalFee(orderClientObject.getDeliveryFee(), orderClientObject.getAmount()));
                                try {
                                    sendOrderRequest(orderClientObject);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                } catch (CloneNotSupportedException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // New-address path: the entry is appended at the end of the stored
                            // list.
                            AddressObject addressObj = new AddressObject();
                            addressObj.setRecipientName(recipientName.getText().toString());
                            addressObj.setRecipientMobile(recipientMobile.getText().toString());
                            addressObj.setRecipientAddr(deliveryAddr.getText().toString());
                            addressObj.setRecipientPostal(postal.getText().toString());
                            addressObj.setIsSelected("N");
                            addressObj.setState(stateBtn.getText().toString());

                            try {
                                List<AddressObject> addrList = AddressObject.readAddressObjectList(AddrAddActivity.this);
                                if (addrList == null) {
                                    addrList = new ArrayList<>();
                                }

                                // The first address ever saved becomes the selected one; every
                                // later one starts unselected.
                                if (addrList.size() == 0) {
                                    addressObj.setIsSelected("Y");
                                }

                                addrList.add(addressObj);
                                AddressObject.storeAddressObjectList(AddrAddActivity.this, addrList);

                                // Return to the calling activity
                                Intent returnIntent = new Intent();
                                setResult(REFRESH_LIST_VIEW, returnIntent);
                                finish();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    // Shown for any missing required field, including, in order mode, a district
                    // that is not in the delivery list.
                    RLToast.showToastWithError(AddrAddActivity.this,
                            getResources().getString(R.string.confirmDeliveryAddrAndContactInfo));
                }
            }
        });

        try {
            // Started last, after the mode flags and the prefilled district are set, because its
            // callbacks read them to decide whether to show the fee.
            initDeliveryData();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up returns result code 1, as a save does; every item counts as handled, since the method
        // always returns true.
        switch (item.getItemId()) {
            case android.R.id.home: {
                Intent returnIntent = new Intent();
                setResult(REFRESH_LIST_VIEW, returnIntent);
                finish();
                break;
            }
        }
        return true;
    }

    private void initDeliveryData() throws UnsupportedEncodingException {
        // The dialog is dismissed on every path of both callbacks before the lists are built.
        final ProgressDialog progressDialog = new ProgressDialog(AddrAddActivity.this);
        progressDialog.setTitle(R.string.loading);
        progressDialog.show();

        // Request for delivery fee list
        Request request = new Request.Builder()
                .url(DataUrls.getGetDeliveryUrl())
                .build();
        // OkHttpHelper.enqueue runs the request asynchronously, so the lists are filled some time
        // after onCreate returns; showFeeView posts its UI work to the main looper, so it can be
        // called from here.
        OkHttpHelper.enqueue(AddrAddActivity.this, request, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                progressDialog.dismiss();

                try {
                    // On failure the table last saved by onResponse is used. If none is stored,
                    // the lists keep their current values and the picker stays unavailable.
                    deliveryObjectList = DeliveryObject.readDeliveryObjectList(AddrAddActivity.this);
                    if (deliveryObjectList != null && deliveryObjectList.size() > 0) {
                        locationList = new ArrayList<>();
                        for (DeliveryObject object : deliveryObjectList) {
                            // Entries without a district are left out of the picker;
                            // getDeliveryFee finds an entry by its district.
                            if (object.getDistrict() != null && !object.getDistrict().isEmpty()) {
                                locationList.add(object.getDistrict());
                            }
                        }

                        // A prefilled district, from the last order, gets its fee shown at once. A
                        // name no longer in the list gives index -1, and showFeeView turns the
                        // button back to the select prompt.
                        if ((isOrder) || isBuyItNow) {
                            if (!stateBtn.getText().toString().equalsIgnoreCase(getResources().getString(R.string.addr_add_select_btn))) {
                                int index = locationList.indexOf(stateBtn.getText().toString());
                                showFeeView(index);
                            }
                        }
                    }
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // An error answer falls back to the cached table, as a failed request does.
                if (!response.isSuccessful()) {
                    // The body is closed before falling back; onFailure never reads the null
                    // exception.
                    response.body().close();
                    onFailure(response.request(), null);
                    return;
                }
                progressDialog.dismiss();
                final String jsonData = response.body().string();
                Type type = new TypeToken<List<DeliveryObject>>() {
                }.getType();
                deliveryObjectList = new Gson().fromJson(jsonData, type);
                // Each good reply replaces the cached table that onFailure reads.
                DeliveryObject.storeDeliveryObjectList(AddrAddActivity.this, deliveryObjectList);

                // Same list building and fee display as the fallback path.
                if (deliveryObjectList != null && deliveryObjectList.size() > 0) {
                    locationList = new ArrayList<>();
                    for (DeliveryObject object : deliveryObjectList) {
                        if (object.getDistrict() != null && !object.getDistrict().isEmpty()) {
                            locationList.add(object.getDistrict());
                        }
                    }

                    if ((isOrder) || isBuyItNow) {
                        if (!stateBtn.getText().toString().equalsIgnoreCase(getResources().getString(R.string.addr_add_select_btn))) {
                            int index = locationList.indexOf(stateBtn.getText().toString());
                            showFeeView(index);
                        }
                    }
                }
            }
        });
    }

    private void initPickerView() {
        // Without a loaded table the button does nothing.
        if (locationList != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Screen height in dp, truncated; e.g. 1600 px at density 2.0 gives 800.
            final int screenHeight = (int) (metrics.heightPixels / metrics.density);

            // The first call moves the content under a RelativeLayout wrapper; later calls return
            // that same wrapper.
            wrapperView = setContentViewWithWrapper(R.layout.activity_addr_add);

            // Append background to wrapper
            bgView = View.inflate(AddrAddActivity.this, R.layout.view_transparent, null);
            bgView.setPadding(0, dpToInt(getStatusBarHeight()), 0, 0);
            RelativeLayout.LayoutParams bgViewLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Covers the screen plus 48 dp, e.g. 848 dp, which is 1696 px at density 2.0.
            bgViewLayoutParams.height = dpToInt(screenHeight + 48);
            bgView.setLayoutParams(bgViewLayoutParams);

            // Append state picker to wrapper
            editView = View.inflate(AddrAddActivity.this, R.layout.view_state_picker, null);
            editView.setPadding(0, dpToInt(getStatusBarHeight()), 0, 0);

            // Added in this order so the picker sits above the background.
            wrapperView.addView(bgView);
            wrapperView.addView(editView);

            // Number picker
            final NumberPicker picker = (NumberPicker) editView.findViewById(R.id.addrAddStatePicker);
            picker.setMinValue(0);
            // Values run from 0 to the last index of locationList, and the formatter shows the
            // district at that index, so picker.getValue() is a list index.
            picker.setMaxValue(locationList.size() - 1);
            picker.setFormatter(new NumberPicker.Formatter() {
                @Override
                public String format(int value) {
                    return String.valueOf(locationList.get(value));
                }
            });

            try {
                // Calls NumberPicker's non-public changeValueByOne through reflection to step the
                // picker once after the formatter is set; any reflection failure is only logged.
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
                    // Slides from the picker's current Y down to below the screen;
                    // hideViewAnimationListener removes the views once the slide ends.
                    final TranslateAnimation hideAnimation = new TranslateAnimation(0, 0, editView.getY(), dpToInt(screenHeight + 48));
                    hideAnimation.setDuration(500);
                    hideAnimation.setFillAfter(false);
                    hideAnimation.setAnimationListener(new hideViewAnimationListener());
                    editView.startAnimation(hideAnimation);

                    // The button text and the fee update at tap time, before the slide-out
                    // finishes.
                    stateBtn.setText(locationList.get(picker.getValue()));
                    showFeeView(picker.getValue());
                }
            });

            // Slide state picker from bottom to center
            final TranslateAnimation showAnimation = new TranslateAnimation(0, 0, dpToInt(screenHeight + 48), dpToInt((screenHeight / 2) - 48));
            // Runs from below the screen to half the screen height less 48 dp. With 800 dp that is
            // from 1696 px to 352 dp, which is 704 px at density 2.0. With fill-after off, the
            // view ends at its laid-out position once the listener clears the animation.
            showAnimation.setDuration(500);
            showAnimation.setFillAfter(false);
            showAnimation.setAnimationListener(new showViewAnimationListener());
            editView.startAnimation(showAnimation);
        }
    }

    /**
     * Ends the slide-out by removing the picker and its background from the wrapper; the wrapper
     * itself stays for the next opening.
     */
    private class hideViewAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            editView.clearAnimation();
            editView.requestLayout();

            // Remove picker view after animation completed
            wrapperView.removeView(editView);
            wrapperView.removeView(bgView);
            wrapperView.setBackgroundColor(Color.BLACK);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * After the slide-in, clears the animation so the picker stays at its layout position.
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
     * Gives the fee for one district as a string, using the first delivery entry whose district
     * equals the state. A minimum of null, empty or "0" means the fee is always charged. Otherwise
     * the fee is waived once the cart total reaches the minimum: with minimum 200, total 200 gives
     * "0" and total 199.5 gives the entry's fee. A null state gives "0".
     */
    private String getDeliveryFee(String state, String cartTotal) {
        String deliveryFee = "0";
        if (state != null) {
            DeliveryObject deliveryObj = null;
            for (DeliveryObject object : deliveryObjectList) {
                // The null check keeps the first match when districts repeat.
                if (deliveryObj == null && state.equals(object.getDistrict())) {
                    deliveryObj = object;
                }
            }
            if (deliveryObj.getMinOrderFee() != null
                    && !deliveryObj.getMinOrderFee().equalsIgnoreCase("0")
                    && !deliveryObj.getMinOrderFee().isEmpty()
                    && Double.parseDouble(cartTotal) >= Double.parseDouble(deliveryObj.getMinOrderFee())) {
                deliveryFee = "0";
            } else {
                deliveryFee = deliveryObj.getFee();
            }
        }
        return deliveryFee;
    }

    /**
     * Adds the two amounts and formats the sum to two decimals, e.g. "15" + "100" gives "115.00".
     * The point is the decimal separator whatever the device's locale, as the server reads it.
     */
    private String getTotalFee(String deliveryFee, String cartTotal) {
        // Both strings must be plain decimal numbers; Double.parseDouble throws on anything else.
        double deliveryFeeContent = Double.parseDouble(deliveryFee);
        double cartTotalContent = Double.parseDouble(cartTotal);
        Double totalFee = deliveryFeeContent + cartTotalContent;
        return String.format(Locale.US, "%.2f", totalFee);
    }

    /**
     * Posts to the main looper, since it is called from the order callback.
     */
    private void showSuccess() {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                View successView = View.inflate(AddrAddActivity.this, R.layout.view_order_success, null);
                successLayout = (RelativeLayout) successView.findViewById(R.id.orderSuccessLayout);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                successLayout.setLayoutParams(layoutParams);
                successLayout.setBackgroundColor(ContextCompat.getColor(AddrAddActivity.this, R.color.defaultBackground));

                try {
                    UserInfoObject userInfoObject = UserInfoObject.readUserInfoObject(AddrAddActivity.this);

                    // Bank1
                    if (userInfoObject != null) {
                        // Each of the three bank slots is shown only when both its type and its
                        // number are non-empty; otherwise its layout is emptied so nothing of it
                        // shows.
                        if (userInfoObject.getBankType1() != null && !userInfoObject.getBankType1().isEmpty()
                                && userInfoObject.getBankNumber1() != null && !userInfoObject.getBankNumber1().isEmpty()) {
                            final TextView bank1Title = (TextView) successView.findViewById(R.id.orderSuccessBank1Title);
                            final TextView bank1 = (TextView) successView.findViewById(R.id.orderSuccessBank1);
                            bank1Title.setText(userInfoObject.getBankType1() + ":");
                            bank1.setText(userInfoObject.getBankNumber1());

                            Button bank1Copy = (Button) successView.findViewById(R.id.orderSuccessBank1Btn);
                            bank1Copy.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Copies the number exactly as shown in the text view.
                                    copyToClipboard(bank1.getText().toString());
                                }
                            });
                        } else {
                            RelativeLayout bank1Layout = (RelativeLayout) successView.findViewById(R.id.orderSuccessBank1Layout);
                            bank1Layout.removeAllViews();
                        }


                        // Bank2
                        if (userInfoObject.getBankType2() != null && !userInfoObject.getBankType2().isEmpty()
                                && userInfoObject.getBankNumber2() != null && !userInfoObject.getBankNumber2().isEmpty()) {
                            final TextView bank2Title = (TextView) successView.findViewById(R.id.orderSuccessBank2Title);
                            final TextView bank2 = (TextView) successView.findViewById(R.id.orderSuccessBank2);
                            bank2Title.setText(userInfoObject.getBankType2() + ":");
                            bank2.setText(userInfoObject.getBankNumber2());

                            Button bank2Copy = (Button) successView.findViewById(R.id.orderSuccessBank2Btn);
                            bank2Copy.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    copyToClipboard(bank2.getText().toString());
                                }
                            });
                        } else {
                            RelativeLayout bank2Layout = (RelativeLayout) successView.findViewById(R.id.orderSuccessBank2Layout);
                            bank2Layout.removeAllViews();
                        }


                        // Bank3
                        if (userInfoObject.getBankType3() != null && !userInfoObject.getBankType3().isEmpty()
                                && userInfoObject.getBankNumber3() != null && !userInfoObject.getBankNumber3().isEmpty()) {
                            final TextView bank3Title = (TextView) successView.findViewById(R.id.orderSuccessBank3Title);
                            final TextView bank3 = (TextView) successView.findViewById(R.id.orderSuccessBank3);
                            bank3Title.setText(userInfoObject.getBankType3() + ":");
                            bank3.setText(userInfoObject.getBankNumber3());

                            Button bank3Copy = (Button) successView.findViewById(R.id.orderSuccessBank3Btn);
                            bank3Copy.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    copyToClipboard(bank3.getText().toString());
                                }
                            });
                        } else {
                            RelativeLayout bank3Layout = (RelativeLayout) successView.findViewById(R.id.orderSuccessBank3Layout);
                            bank3Layout.removeAllViews();
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                final int screenHeight = (int) (metrics.heightPixels / metrics.density);

                Button closeBtn = (Button) successView.findViewById(R.id.orderCloseBtn);
                closeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only order mode returns result code 2; otherwise the screen closes with
                        // no result set here.
                        if (isOrder) {
                            Intent returnIntent = new Intent();
                            setResult(ORDER_REQUEST, returnIntent);
                            finish();
                        } else {
                            finish();
                        }
                    }
                });

                // Append add address success view
                RelativeLayout parentLayout = (RelativeLayout) findViewById(R.id.addrAddParentLayout);
                // The success screen is added over the form, inside addrAddParentLayout.
                parentLayout.addView(successLayout);

                // Slide success view in from bottom
                final TranslateAnimation showAnimation = new TranslateAnimation(0, 0, dpToInt(screenHeight + 48), 0);
                // Slides from below the screen to its place at 0.
                showAnimation.setDuration(500);
                showAnimation.setFillAfter(false);
                showAnimation.setAnimationListener(new MyAnimationListener());
                successLayout.startAnimation(showAnimation);
            }
        });
    }

    /**
     * Draws the delivery fee and the total for the district at locationList index into
     * addrAddFeeLayout. It posts to the main looper so the delivery callbacks can call it, and it
     * does nothing outside order and buy-it-now modes.
     */
    private void showFeeView(final int index) {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isOrder || isBuyItNow) {
                    // A district that is not in the list, e.g. an empty one, counts as not chosen.
                    if (index < 0) {
                        stateBtn.setText(getResources().getString(R.string.addr_add_select_btn));
                        return;
                    }

                    String totalAmount = "0";
                    // The totalAmount extra is the cart total; without it 0 is used, so the fee is
                    // compared against a zero total.
                    if (getIntent().getStringExtra("totalAmount") != null) {
                        totalAmount = getIntent().getStringExtra("totalAmount");
                    }
                    String deliveryFeeString = getDeliveryFee(locationList.get(index), totalAmount);
                    // E.g. fee 15 and total 100 with the default currency show "￥15" and "CNY
                    // ￥115.00". The total uses the device locale for %.2f, unlike getTotalFee.
                    Double totalFeeDouble = Double.parseDouble(deliveryFeeString) + Double.parseDouble(totalAmount);
                    View feeView = View.inflate(AddrAddActivity.this, R.layout.view_fee, null);
                    TextView deliveryFee = (TextView) feeView.findViewById(R.id.feeDeliveryFee);
                    TextView totalFee = (TextView) feeView.findViewById(R.id.feeTotalFee);
                    deliveryFee.setText(currencySymbol + deliveryFeeString);
                    totalFee.setText(currencyCode + " " + currencySymbol + String.format("%.2f", totalFeeDouble));

                    // Append fee view
                    RelativeLayout feeLayout = (RelativeLayout) findViewById(R.id.addrAddFeeLayout);
                    // Emptied first, so a new pick replaces the previous fee view instead of
                    // stacking on it.
                    feeLayout.removeAllViews();
                    feeLayout.addView(feeView);
                }
            }
        });
    }

    /**
     * Clears the success view's slide-in when it ends, leaving the view at its layout position.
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
     * Posts the order and, on a parsable reply, saves it locally, clears the cart unless this is
     * buy-it-now, remembers the customer and shows the success view; any other reply shows the
     * network error and leaves the form open.
     */
    private void sendOrderRequest(final OrderClientObject orderObject) throws UnsupportedEncodingException, CloneNotSupportedException {
        // Not cancelable, so the user cannot dismiss the dialog while the order is in flight.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.loading);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Only the clone is sent, and only it gets the district joined into the address. The order
        // saved locally and the CustomerObject keep the address without it.
        OrderClientObject newOrder = (OrderClientObject) orderObject.clone();
        // Chinese locales put the district first and all others put it after. E.g. district "A"
        // and address "12 Road" give "A 12 Road" or "12 Road A".
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
            newOrder.setRecipientAddr(newOrder.getStatus() + " " + newOrder.getRecipientAddr());
        } else {
            newOrder.setRecipientAddr(newOrder.getRecipientAddr() + " " + newOrder.getStatus());
        }

        // Send request to server
        String jsonData = new Gson().toJson(newOrder);
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, jsonData);
        Request request = new Request.Builder()
                .url(DataUrls.getPostCreateOrderUrl())
                .post(body)
                .build();
        OkHttpHelper.enqueue(AddrAddActivity.this, request, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A network failure leaves the form open, so the order can be sent again.
                progressDialog.dismiss();
                RLToast.showToastWithError(AddrAddActivity.this,
                        getResources().getString(R.string.networkFailed));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                progressDialog.dismiss();
                // The reply status is not checked; any body that is not JSON holding order_id and
                // date ends in the catch below.
                final String jsonData = response.body().string();

                try {
                    JSONObject jsonObject = new JSONObject(jsonData);
                    // Both fields are turned into text with UserDefault.fromBase64String before
                    // they are set on the order.
                    String order_id = UserDefault.fromBase64String(jsonObject.getString("order_id"));
                    String date = UserDefault.fromBase64String(jsonObject.getString("date"));

                    orderObject.setOrder_id(order_id);
                    orderObject.setDate(date);

                    // Save order to local files
                    List<OrderClientObject> orderObjectList = OrderClientObject.readOrderClientObjectList(AddrAddActivity.this);
                    if (orderObjectList != null) {
                        // Inserted at position 0, so the stored list keeps the newest order first.
                        orderObjectList.add(0, orderObject);
                    } else {
                        orderObjectList = new ArrayList<>();
                        orderObjectList.add(0, orderObject);
                    }
                    OrderClientObject.storeOrderClientObjectList(AddrAddActivity.this, orderObjectList);

                    // clear shopping cart if not buy it now
                    if (!isBuyItNow) {
                        // Storing null empties the cart; buy-it-now orders leave it as it is.
                        CartObject.storeCartObjectList(AddrAddActivity.this, null);
                    }

                    CustomerObject customerObject = CustomerObject.readCustomerObject(AddrAddActivity.this);
                    if (customerObject == null) {
                        customerObject = new CustomerObject();
                    }
                    customerObject.setBuyerName(orderObject.getBuyerName());
                    customerObject.setBuyerMobile(orderObject.getBuyerMobile());
                    customerObject.setPickUp(orderObject.getIsPickup());
                    customerObject.setMessage(orderObject.getMessage());
                    customerObject.setRecipientName(orderObject.getRecipientName());
                    customerObject.setRecipientMobile(orderObject.getRecipientMobile());
                    customerObject.setRecipientPostal(orderObject.getRecipientPostal());
                    customerObject.setRecipientAddr(orderObject.getRecipientAddr());
                    customerObject.setRecipientState(orderObject.getStatus());
                    // onCreate reads this back to prefill the form the next time order mode opens.
                    CustomerObject.storeCustomerObject(AddrAddActivity.this, customerObject);

                    // show success
                    showSuccess();
                } catch (JSONException e) {
                    e.printStackTrace();
                    RLToast.showToastWithError(AddrAddActivity.this,
                            getResources().getString(R.string.networkFailed));
                }
            }
        });
    }

    /**
     * Wraps the window content in a RelativeLayout so overlays can be stacked on top of it. On the
     * first call it detaches the decor view's first child and puts the new wrapper, with the
     * ACTIVITY_LAYOUT_WRAPPER id, in its place. It then re-adds the child inside the wrapper and
     * inflates resContent into that child, which must be a LinearLayout for the cast. Later calls
     * only return the stored wrapper.
     */
    private ViewGroup setContentViewWithWrapper(int resContent) {
        if (wrapperView == null) {
            ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
            ViewGroup decorChild = (ViewGroup) decorView.getChildAt(0);
            decorView.removeAllViews();

            wrapperView = new RelativeLayout(this);
            wrapperView.setId(R.id.ACTIVITY_LAYOUT_WRAPPER);
            decorView.addView(wrapperView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            wrapperView.addView(decorChild, decorChild.getLayoutParams());
            LayoutInflater.from(this).inflate(resContent, (LinearLayout) decorChild, true);
        }

        return wrapperView;
    }

    /**
     * Multiplies by the display density and truncates; e.g. 48 at density 2.75 gives 132.
     */
    private int dpToInt(float dp) {
        Resources r = getResources();
        return (int) (dp * r.getDisplayMetrics().density);
    }

    /**
     * Looks up the platform's status_bar_height dimension in pixels; the result is 0 when the
     * resource is not found, since getIdentifier then returns 0.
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
     * Puts the text on the clipboard as plain text and confirms with a success toast.
     */
    private void copyToClipboard(String str) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", str);
        clipboard.setPrimaryClip(clip);

        RLToast.showToastWithSuccess(AddrAddActivity.this, getResources().getString(R.string.copy_account_to_clipboard));
    }
}
