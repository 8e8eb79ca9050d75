/*
 * Collects a buyer's name, mobile number and message, shows the delivery fee table from the
 * server, and places an order built either from the stored cart (when the intent carries
 * "totalAmount") or from a JSON order list in the intent (when it carries "orderListData"). Both
 * paths fill an OrderClientObject; with the pick-up switch on it is posted here, otherwise it is
 * serialised and handed to AddrAddActivity under request code 5. A successful post puts the order
 * at the front of the stored order history, clears the cart on the cart path, saves the buyer
 * details and slides in a success panel. Delivery rows and the success panel are applied through a
 * Handler on the main looper, because they are produced in network callbacks.
 */
package com.calmero.floralessence.activities;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.Resources;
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
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calmero.floralessence.R;
import com.calmero.floralessence.commons.DataUrls;
import com.calmero.floralessence.commons.UserDefault;
import com.calmero.floralessence.helpers.OkHttpHelper;
import com.calmero.floralessence.helpers.RLToast;
import com.calmero.floralessence.models.AccountObject;
import com.calmero.floralessence.models.CartObject;
import com.calmero.floralessence.models.CustomerObject;
import com.calmero.floralessence.models.DeliveryObject;
import com.calmero.floralessence.models.OrderClientObject;
import com.calmero.floralessence.models.OrderObject;
import com.calmero.floralessence.models.UserInfoObject;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MakeOrderActivity extends AppCompatActivity {
    /**
     * Result code expected back from the address screen (request code 5); onActivityResult acts
     * only on this value.
     */
    private static final int ORDER_REQUEST = 2;
    /**
     * Result code returned to the caller once an order is done, both from the success panel's
     * close button and after the address screen reports ORDER_REQUEST.
     */
    private static final int REFRESH_SHOPPING_CART_COUNT = 3;

    /**
     * These three fields are read again inside sendOrderRequest's response callback to save the
     * buyer details, so they must stay bound to the same views.
     */
    private EditText buyerName;
    private EditText buyerMobile;
    private EditText message;
    /**
     * Null until showSuccess builds the panel; MyAnimationListener reads it, so the animation must
     * not start before this is assigned.
     */
    private RelativeLayout successLayout;
    /**
     * Checked means pick-up: the order is posted from this screen; unchecked sends the user to
     * AddrAddActivity for an address first.
     */
    private Switch pickUpSwitch;

    /**
     * Set to true only by the "orderListData" path of the confirm button and never reset;
     * sendOrderRequest reads it to keep the cart when a single item was bought.
     */
    private Boolean isBuyItNow = false;

    /**
     * Sets up the action bar, input limits and the confirm handler, then fills the delivery tip
     * and pick-up section from stored user info. initDeliveryData runs only inside that block, so
     * if no user info is stored, neither the saved buyer details nor the delivery table are
     * loaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_make_order);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);

            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.bg_header_750, null);
            actionBar.setBackgroundDrawable(drawable);
        }

        buyerName = (EditText) findViewById(R.id.buyer);
        // Returning "" drops the whole insertion and null keeps it. dst is the full current text,
        // so with 14 characters present one more is accepted (15) and a 16th is refused; pasting 3
        // characters onto 13 drops all 3 rather than trimming them.
        buyerName.setFilters(new InputFilter[]{new InputFilter() {
            public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {
                return src.length() + dst.length() > 15 ? "" : null;
            }
        }});

        buyerMobile = (EditText) findViewById(R.id.buyerMobile);
        // Same 15-character rule as the name field; nothing here restricts the input to digits.
        buyerMobile.setFilters(new InputFilter[]{new InputFilter() {
            public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {
                return src.length() + dst.length() > 15 ? "" : null;
            }
        }});

        message = (EditText) findViewById(R.id.leaveAMsg);
        message.setFilters(new InputFilter[]{new InputFilter() {
            public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {
                // An insertion equal to a single-space string is refused; longer text that merely
                // contains spaces passes this check.
                if (src.equals(" ")) {
                    return "";
                }
                // Caps the message at 200 characters using the same all-or-nothing rule as the
                // fields above.
                if (src.length() + dst.length() > 200) {
                    return "";
                }
                return null;
            }
        }});


        // Its checked state is set later by initDeliveryData from the saved customer preference.
        pickUpSwitch = (Switch) findViewById(R.id.pickUpSwitch);


        // These views are hidden by setting their height to 0 rather than by changing visibility.
        TextView deliveryTip = (TextView) findViewById(R.id.deliveryTip);
        TextView pickUpAddrTitle = (TextView) findViewById(R.id.pickUpAddrTitle);
        TextView pickUpAddr = (TextView) findViewById(R.id.pickUpAddr);

        Button confirmBtn = (Button) findViewById(R.id.orderConfirmBtn);
        // A mobile number is required; the name may be empty. "totalAmount" is tested before
        // "orderListData", so if both extras are present the cart path wins, and with neither
        // extra a click does nothing.
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (buyerMobile.getText().toString().isEmpty()){
                    RLToast.showToastWithError(MakeOrderActivity.this, getResources().getString(R.string.leaveContactNumber));
                }else if (getIntent().getStringExtra("totalAmount") != null){
                    String totalAmount = getIntent().getStringExtra("totalAmount");
                    initOrderData(buyerName.getText().toString(), buyerMobile.getText().toString(), totalAmount);

                }else if (getIntent().getStringExtra("orderListData") != null){

                    // Set before the call because initOrderDataFromBuyItNow and the later order
                    // response both read it.
                    isBuyItNow = true;
                    initOrderDataFromBuyItNow(buyerName.getText().toString(), buyerMobile.getText().toString());
                }
            }
        });


        // A failed read only prints the exception, leaving the tip and pick-up views as the layout
        // defines them and skipping initDeliveryData.
        try {
            UserInfoObject userInfoObj = UserInfoObject.readUserInfoObject(MakeOrderActivity.this);
            if (userInfoObj != null) {
                if (userInfoObj.getDeliveryInfo() != null && !userInfoObj.getDeliveryInfo().isEmpty()) {
                    deliveryTip.setText(userInfoObj.getDeliveryInfo());
                } else {
                    deliveryTip.setHeight(0);
                }

                //PickUp Address
                if (userInfoObj.getPickUp().equalsIgnoreCase("Y")) {
                    if (userInfoObj.getPickUpAddr() != null && ! userInfoObj.getPickUpAddr().isEmpty()) {
                        pickUpAddr.setText(userInfoObj.getPickUpAddr());
                    }else {
                        // The title is collapsed when there is no address, while the address view
                        // keeps its layout text.
                        pickUpAddrTitle.setHeight(0);
                    }
                } else {
                    RelativeLayout pickUpLayout = (RelativeLayout) findViewById(R.id.pickUpLayout);
                    // Empties the pick-up section and builds a single notice in code to take its
                    // place.
                    pickUpLayout.removeAllViews();

                    TextView textView = new TextView(this);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Anchors the notice below the view with id buyerMobile, with 15dp top and
                    // left margins; at density 2.0 dpToInt(15) gives 30 px.
                    lp.addRule(RelativeLayout.BELOW, R.id.buyerMobile);
                    lp.setMargins(dpToInt(15), dpToInt(15), 0, 0);
                    textView.setLayoutParams(lp);
                    textView.setTextColor(ContextCompat.getColor(this, R.color.black));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    textView.setText(getResources().getString(R.string.pickUpNotAvailable));
                    pickUpLayout.addView(textView);
                }

                initDeliveryData();
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 5 && resultCode == ORDER_REQUEST){

            Intent returnIntent = new Intent();
            setResult(REFRESH_SHOPPING_CART_COUNT,returnIntent);
            finish();

        }
    }


    /**
     * Prefills the form from the saved CustomerObject synchronously, then fetches the delivery
     * list in the background. A saved pick-up value of "N" unchecks the switch; any other value,
     * including null, checks it.
     */
    private void initDeliveryData() throws UnsupportedEncodingException {

        try {
             CustomerObject customerObj = CustomerObject.readCustomerObject(MakeOrderActivity.this);
             if (customerObj != null){
                 buyerName.setText(customerObj.getBuyerName());
                 buyerMobile.setText(customerObj.getBuyerMobile());
                 message.setText(customerObj.getMessage());

                 if ( customerObj.getPickUp() != null && customerObj.getPickUp().equalsIgnoreCase("N")){
                     pickUpSwitch.setChecked(false);
                 }else {
                     pickUpSwitch.setChecked(true);
                 }
             }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        // Dismissed in both callbacks, so it closes whether the request fails, returns an error
        // status or succeeds.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.loading);
        progressDialog.show();

        Request request = new Request.Builder()
                .url(DataUrls.getGetDeliveryUrl())
                .build();

        OkHttpHelper.enqueue(MakeOrderActivity.this,request, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                progressDialog.dismiss();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                progressDialog.dismiss();
                // An error answer is left alone, as a failed request is.
                if (!response.isSuccessful()) {
                    // The body is not read on this branch, so it is closed explicitly to release
                    // the response.
                    response.body().close();
                    return;
                }
                // string() reads the whole body and closes it; it can be called only once per
                // response.
                String jsonData = response.body().string();
                Type listType = new TypeToken<List<DeliveryObject>>() {
                }.getType();
                // Gson gives null for an empty body; that null is stored as-is and
                // displayDeliveryPriceList treats it as a list with no rows.
                final List<DeliveryObject> list = new Gson().fromJson(jsonData, listType);
                //save delivery list
                DeliveryObject.storeDeliveryObjectList(MakeOrderActivity.this, list);

                // View changes must happen on the main thread, so the table is drawn in a Runnable
                // posted to the main looper.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        displayDeliveryPriceList(list);
                    }
                });
            }
        });
    }

    /**
     * Builds the order from the stored cart. User info, account and cart list must all be
     * readable, otherwise the click ends silently. Recipient fields start empty and the delivery
     * fee as "0"; with pick-up off they travel in the serialised JSON to AddrAddActivity.
     */
    private void initOrderData(String buyerName, String buyerMobile, String totalAmount) {
        try {
            UserInfoObject userInfoObj = UserInfoObject.readUserInfoObject(MakeOrderActivity.this);
            AccountObject accountObj = AccountObject.readAccountObject(MakeOrderActivity.this);
            List<CartObject> cartObjectList = CartObject.readCartObjectList(MakeOrderActivity.this);

            if (userInfoObj != null && accountObj != null && cartObjectList != null) {
                String customer_id = accountObj.getCustomer_id();
                String customerEmail = accountObj.getCustomerEmail();
                // The user id is passed through UserDefault.fromBase64String; the same value is
                // stamped on the order and on each line below.
                String user_id = UserDefault.fromBase64String(DataUrls.getUserId());
                String userCode = userInfoObj.getUserCode();

                OrderClientObject orderClientObj = new OrderClientObject();
                orderClientObj.setBuyerName(buyerName);
                orderClientObj.setBuyerMobile(buyerMobile);
                orderClientObj.setAmount(totalAmount);
                orderClientObj.setCustomer_id(customer_id);
                orderClientObj.setCustomerEmail(customerEmail);
                orderClientObj.setUser_id(user_id);
                orderClientObj.setUserCode(userCode);
                orderClientObj.setRecipientName("");
                orderClientObj.setRecipientMobile("");
                orderClientObj.setRecipientAddr("");
                orderClientObj.setRecipientPostal("");
                orderClientObj.setMessage(message.getText().toString());
                orderClientObj.setDeliveryFee("0");
                // "Y" is the default and flips to "N" only when the switch is off, matching the
                // branch taken at the end of this method.
                orderClientObj.setIsPickup("Y");
                if (! pickUpSwitch.isChecked()){
                    orderClientObj.setIsPickup("N");
                }

                List<OrderObject> orderList = new ArrayList<OrderObject>();
                // Copies each cart entry field for field; null attribute values become "" so the
                // JSON carries empty strings, whereas Gson leaves out null fields by default.
                for (CartObject cartObj : cartObjectList) {
                    //CONVERT CART LIST TO ORDER LIST

                    String product_id = cartObj.getProduct_id();
                    String productTitle = cartObj.getTitle();
                    String price = cartObj.getPrice();
                    String qty = cartObj.getQty();
                    String imgUrl = cartObj.getImgUrl();
                    String attrVal1 = "";
                    String attrVal2 = "";
                    String attrVal3 = "";

                    if (cartObj.getAttr1Val() != null) {
                        attrVal1 = cartObj.getAttr1Val();
                    }
                    if (cartObj.getAttr2Val() != null) {
                        attrVal2 = cartObj.getAttr2Val();
                    }
                    if (cartObj.getAttr3Val() != null) {
                        attrVal3 = cartObj.getAttr3Val();
                    }
                    String imgPath = cartObj.getImgPath();

                    OrderObject orderObj = new OrderObject();
                    orderObj.setProduct_id(product_id);
                    orderObj.setProductTitle(productTitle);
                    orderObj.setPrice(price);
                    orderObj.setQty(qty);
                    orderObj.setAttrVal1(attrVal1);
                    orderObj.setAttrVal2(attrVal2);
                    orderObj.setAttrVal3(attrVal3);
                    orderObj.setUser_id(user_id);
                    orderObj.setImgPath(imgPath);
                    orderObj.setImgUrl(imgUrl);
                    orderList.add(orderObj);
                }

                // An empty cart leaves the orders field at its default instead of setting an empty
                // list.
                if (orderList.size() > 0) {
                    orderClientObj.setOrders(orderList);
                }

                //If user select pickUp option.
                if (pickUpSwitch.isChecked()){
                    // sendOrderRequest may throw UnsupportedEncodingException, which the catch
                    // below only prints.
                    sendOrderRequest(orderClientObj);
                }else{

                    // Intent extras carry strings, so the order is passed as JSON; this path sends
                    // no "isBuyItNow" extra.
                    String clientOrderObject = new Gson().toJson(orderClientObj);
                    Intent intent = new Intent(MakeOrderActivity.this, AddrAddActivity.class);
                    intent.putExtra("isFromOrder", "yes");
                    intent.putExtra("orderClientData", clientOrderObject);
                    intent.putExtra("totalAmount", totalAmount);
                    // Request code 5 is what onActivityResult checks for.
                    startActivityForResult(intent, 5);
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the order from the "orderListData" JSON instead of the cart; the parsed list must
     * hold at least one entry, because get(0) runs before any size check.
     */
    private void initOrderDataFromBuyItNow(String buyerName, String buyerMobile) {
        String orderListDataStr = getIntent().getStringExtra("orderListData");
        Type listType = new TypeToken<List<OrderObject>>() {
        }.getType();
        final List<OrderObject> orderObjectList = new Gson().fromJson(orderListDataStr, listType);
        OrderObject orderObj = orderObjectList.get(0);

        // Only the first item's price and quantity make the total, e.g. price "12.5" and qty "3"
        // give 37.5, formatted as "37.50". Non-numeric strings throw NumberFormatException. The
        // decimal separator is a point whatever the device's locale, as the server reads it.
        double total = Double.parseDouble(orderObj.getPrice()) * Double.parseDouble(orderObj.getQty());
        String totalAmount = String.format(Locale.US, "%.2f", total);

        try {
            UserInfoObject userInfoObj = UserInfoObject.readUserInfoObject(MakeOrderActivity.this);
            AccountObject accountObj = AccountObject.readAccountObject(MakeOrderActivity.this);

            // Only user info and account are required here; the cart is not read.
            if (userInfoObj != null && accountObj != null) {
                String customer_id = accountObj.getCustomer_id();
                String customerEmail = accountObj.getCustomerEmail();
                String user_id = UserDefault.fromBase64String(DataUrls.getUserId());
                String userCode = userInfoObj.getUserCode();

                OrderClientObject orderClientObj = new OrderClientObject();
                orderClientObj.setBuyerName(buyerName);
                orderClientObj.setBuyerMobile(buyerMobile);
                orderClientObj.setAmount(totalAmount);
                orderClientObj.setCustomer_id(customer_id);
                orderClientObj.setCustomerEmail(customerEmail);
                orderClientObj.setUser_id(user_id);
                orderClientObj.setUserCode(userCode);
                orderClientObj.setRecipientName("");
                orderClientObj.setRecipientMobile("");
                orderClientObj.setRecipientAddr("");
                orderClientObj.setRecipientPostal("");
                orderClientObj.setMessage(message.getText().toString());
                orderClientObj.setDeliveryFee("0");
                orderClientObj.setIsPickup("Y");
                if (! pickUpSwitch.isChecked()){
                    orderClientObj.setIsPickup("N");
                }

                // The whole parsed list becomes the order lines, while the amount above comes from
                // the first entry alone.
                if (orderObjectList.size() > 0) {
                    orderClientObj.setOrders(orderObjectList);
                }

                //If user select pickUp option.
                if (pickUpSwitch.isChecked()){
                    sendOrderRequest(orderClientObj);
                }else{
                    String clientOrderObject = new Gson().toJson(orderClientObj);
                    // This method is only reached after isBuyItNow was set to true, so "yes" is
                    // what the address screen receives.
                    String isBuyItNowResult = "no";
                    if (isBuyItNow){
                        isBuyItNowResult = "yes";
                    }

                    Intent intent = new Intent(MakeOrderActivity.this, AddrAddActivity.class);
                    intent.putExtra("isFromOrder", "yes");
                    intent.putExtra("isBuyItNow", isBuyItNowResult);
                    intent.putExtra("orderClientData", clientOrderObject);
                    intent.putExtra("totalAmount", totalAmount);
                    startActivityForResult(intent, 5);
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the order as UTF-8 JSON. The dialog cannot be cancelled, so the screen stays blocked
     * until one of the callbacks dismisses it.
     */
    private void sendOrderRequest(final OrderClientObject object) throws UnsupportedEncodingException {
        final ProgressDialog progressDialog = new ProgressDialog(MakeOrderActivity.this);
        progressDialog.setTitle(R.string.loading);
        progressDialog.setCancelable(false);
        progressDialog.show();

        //Here is the json data
        String clientOrderObject = new Gson().toJson(object);
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        final RequestBody body = RequestBody.create(JSON, clientOrderObject);
        Request request = new Request.Builder()
                .url(DataUrls.getPostCreateOrderUrl())
                .post(body)
                .build();

        OkHttpHelper.enqueue(MakeOrderActivity.this,request, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                progressDialog.dismiss();
                // A transport failure only shows the toast; nothing is stored and the form stays
                // as it was.
                RLToast.showToastWithError(MakeOrderActivity.this, getResources().getString(R.string.networkFailed));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                progressDialog.dismiss();
                // The body is parsed whatever the status code; a body without "order_id" or
                // "date", or one that is not JSON, throws JSONException and ends in the
                // network-error toast.
                String jsonData = response.body().string();

                try {
                    JSONObject jsonObject = new JSONObject(jsonData);
                    String order_id = jsonObject.getString("order_id");
                    String date = jsonObject.getString("date");
                    // Both server values are passed through UserDefault.fromBase64String before
                    // they are stored.
                    order_id = UserDefault.fromBase64String(order_id);
                    date = UserDefault.fromBase64String(date);

                    // The same instance that was serialised for the request is updated, so the
                    // stored copy holds the server id and date.
                    object.setOrder_id(order_id);
                    object.setDate(date);

                    // History is kept newest first; null means no list was stored yet, so a new
                    // one is started.
                    List<OrderClientObject> orderList = OrderClientObject.readOrderClientObjectList(MakeOrderActivity.this);
                    if (orderList != null) {
                        //Add in front
                        orderList.add(0, object);
                    } else {
                        orderList = new ArrayList<OrderClientObject>();
                        orderList.add(0,object);
                    }
                    OrderClientObject.storeOrderClientObjectList(MakeOrderActivity.this, orderList);

                    //CLEAR CART
                    if (! isBuyItNow){
                        // Storing null empties the saved cart; a single-item purchase skips this
                        // so the cart survives.
                        CartObject.storeCartObjectList(MakeOrderActivity.this, null);
                    }


                    //STORE Customer Object
                    CustomerObject customerObj = CustomerObject.readCustomerObject(MakeOrderActivity.this);
                    if (customerObj == null){
                        customerObj = new CustomerObject();
                    }
                    // Only non-empty fields overwrite the saved values, so clearing a field keeps
                    // the older value for the next prefill.
                    if (! buyerName.getText().toString().isEmpty()){
                        customerObj.setBuyerName(buyerName.getText().toString());
                    }
                    if (! buyerMobile.getText().toString().isEmpty()){
                        customerObj.setBuyerMobile(buyerMobile.getText().toString());
                    }
                    if (! message.getText().toString().isEmpty()){
                        customerObj.setMessage(message.getText().toString());
                    }

                    // sendOrderRequest is only called while the switch is on, so "Y" matches, and
                    // initDeliveryData reads it back to check the switch next time.
                    customerObj.setPickUp("Y");
                    CustomerObject.storeCustomerObject(MakeOrderActivity.this, customerObj);

                    // Called from the network callback; showSuccess posts its own work to the main
                    // thread.
                    showSuccess();


                } catch (JSONException e) {
                    e.printStackTrace();
                    RLToast.showToastWithError(MakeOrderActivity.this, getResources().getString(R.string.networkFailed));
                }
            }
        });

    }

    /**
     * Builds three newline-separated texts: districts and fees line up row by row in two columns,
     * and a free-delivery threshold text lists only the districts that have one. For fees "0" and
     * "15" with symbol "$", the fee column is the free label, then "$15".
     */
    private void displayDeliveryPriceList(List<DeliveryObject> list) {
        String delivery = "";
        String deliveryFee = "";
        String minOrderFee = "";

        String free = getResources().getString(R.string.free);
        String currencySymbol = getResources().getString(R.string.currencySymbol);

        try {
            UserInfoObject userInfoObj = UserInfoObject.readUserInfoObject(MakeOrderActivity.this);
            if (userInfoObj != null) {
                // The stored symbol replaces the resource default when user info can be read.
                currencySymbol = userInfoObj.getDollarSign();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (list != null && list.size() > 0) {
            for (DeliveryObject deliveryObj : list) {
                delivery += deliveryObj.getDistrict() + "\n";

                // Exact string match: only "0" shows the free label; "0.00" would show as a priced
                // fee.
                if (deliveryObj.getFee().equals("0")) {
                    deliveryFee += free + "\n";
                } else {
                    deliveryFee += currencySymbol + deliveryObj.getFee() + "\n";
                }

                // A threshold line is added only when the value is non-null, non-empty and not
                // "0".
                if (deliveryObj.getMinOrderFee() != null && !deliveryObj.getMinOrderFee().equalsIgnoreCase("0") && !deliveryObj.getMinOrderFee().isEmpty()) {
                    // Device language "zh" picks the Chinese wording; every other language gets
                    // English, e.g. district "North", minimum "300", symbol "$" gives "*North"
                    // then " - Free delivery over $300".
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
                        minOrderFee += "*" + deliveryObj.getDistrict() + "\n" + " - 单笔消费满" + currencySymbol + deliveryObj.getMinOrderFee() + "免运费\n";
                    } else {
                        minOrderFee += "*" + deliveryObj.getDistrict() + "\n" + " - Free delivery over " + currencySymbol + deliveryObj.getMinOrderFee() + "\n";
                    }
                }
            }

            TextView deliveryTextView = (TextView) MakeOrderActivity.this.findViewById(R.id.delivery);
            TextView deliveryFeeView = (TextView) MakeOrderActivity.this.findViewById(R.id.deliveryFee);
            TextView minOrderFeeView = (TextView) MakeOrderActivity.this.findViewById(R.id.minOrderFee);

            deliveryTextView.setText(delivery);
            deliveryFeeView.setText(deliveryFee);

            // The threshold view is shown only when at least one line was built; otherwise it
            // keeps its layout visibility.
            if (minOrderFee.length() > 0) {
                minOrderFeeView.setVisibility(View.VISIBLE);
                minOrderFeeView.setText(minOrderFee);
            }
        } else {
            // With no rows, only the fee title is collapsed; the district and fee views are left
            // untouched.
            TextView deliveryFeeTitle = (TextView) MakeOrderActivity.this.findViewById(R.id.deliveryFeeTitle);
            deliveryFeeTitle.setHeight(0);
        }
    }


    /**
     * Runs entirely on the main looper because it is reached from a network callback. It inflates
     * the success panel, fills up to three bank rows from user info, places the panel over the
     * form and slides it up from below the screen.
     */
    private void showSuccess() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                //Set Up Order Success View
                View successView = View.inflate(MakeOrderActivity.this, R.layout.view_order_success, null);
                successLayout = (RelativeLayout) successView.findViewById(R.id.orderSuccessLayout);
                RelativeLayout.LayoutParams parames = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                successLayout.setLayoutParams(parames);
                successLayout.setBackgroundColor(ContextCompat.getColor(MakeOrderActivity.this, R.color.defaultBackground));

                try {
                    UserInfoObject userInfoObj = UserInfoObject.readUserInfoObject(MakeOrderActivity.this);
                    if (userInfoObj != null) {
                        // A row is shown only when both its type and number are non-empty;
                        // otherwise its layout is emptied. The same rule repeats for rows 2 and 3.
                        if (userInfoObj.getBankType1() != null && !userInfoObj.getBankType1().isEmpty() && userInfoObj.getBankNumber1() != null && !userInfoObj.getBankNumber1().isEmpty()) {
                            TextView bank1Title = (TextView) successView.findViewById(R.id.orderSuccessBank1Title);
                            final TextView bank1 = (TextView) successView.findViewById(R.id.orderSuccessBank1);
                            bank1Title.setText(userInfoObj.getBankType1() + ":");
                            bank1.setText(userInfoObj.getBankNumber1());

                            Button bank1Copy = (Button) successView.findViewById(R.id.orderSuccessBank1Btn);
                            bank1Copy.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Copies the number as displayed, not the title.
                                    copyToClipboard(bank1.getText().toString());
                                }
                            });
                        } else {
                            RelativeLayout bankLayout = (RelativeLayout) successView.findViewById(R.id.orderSuccessBank1Layout);
                            bankLayout.removeAllViews();
                        }

                        if (userInfoObj.getBankType2() != null && !userInfoObj.getBankType2().isEmpty() && userInfoObj.getBankNumber2() != null && !userInfoObj.getBankNumber2().isEmpty()) {
                            TextView bank2Title = (TextView) successView.findViewById(R.id.orderSuccessBank2Title);
                            final TextView bank2 = (TextView) successView.findViewById(R.id.orderSuccessBank2);
                            bank2Title.setText(userInfoObj.getBankType2() + ":");
                            bank2.setText(userInfoObj.getBankNumber2());

                            Button bank2Copy = (Button) successView.findViewById(R.id.orderSuccessBank2Btn);
                            bank2Copy.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    copyToClipboard(bank2.getText().toString());
                                }
                            });
                        } else {
                            RelativeLayout bankLayout = (RelativeLayout) successView.findViewById(R.id.orderSuccessBank2Layout);
                            bankLayout.removeAllViews();
                        }

                        if (userInfoObj.getBankType3() != null && !userInfoObj.getBankType3().isEmpty() && userInfoObj.getBankNumber3() != null && !userInfoObj.getBankNumber3().isEmpty()) {
                            TextView bank3Title = (TextView) successView.findViewById(R.id.orderSuccessBank3Title);
                            final TextView bank3 = (TextView) successView.findViewById(R.id.orderSuccessBank3);
                            bank3Title.setText(userInfoObj.getBankType3() + ":");
                            bank3.setText(userInfoObj.getBankNumber3());

                            Button bank3Copy = (Button) successView.findViewById(R.id.orderSuccessBank3Btn);
                            bank3Copy.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    copyToClipboard(bank3.getText().toString());
                                }
                            });
                        } else {
                            RelativeLayout bankLayout = (RelativeLayout) successView.findViewById(R.id.orderSuccessBank3Layout);
                            bankLayout.removeAllViews();
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                //slide the success view in from the bottom
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // Screen height in dp, e.g. 1920 px at density 3.0 gives 640; adding 48 and
                // converting back gives a start offset of 2064 px, past the bottom edge.
                int height = (int) (metrics.heightPixels / metrics.density);

                Button closeBtn = (Button) successView.findViewById(R.id.orderCloseBtn);
                closeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The caller receives the same refresh code as after an order placed
                        // through the address screen.
                        Intent returnIntent = new Intent();
                        MakeOrderActivity.this.setResult(REFRESH_SHOPPING_CART_COUNT,returnIntent);
                        MakeOrderActivity.this.finish();
                    }
                });

                RelativeLayout parentLayout = (RelativeLayout) MakeOrderActivity.this.findViewById(R.id.orderParentLayout);
                // Added last to the parent, so it draws over the form.
                parentLayout.addView(successLayout);

                TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, dpToInt(height + 48), Animation.ABSOLUTE, 0f); // start below the screen
                // fillAfter is false because the animation ends at offset 0, which is where the
                // panel is already laid out.
                translateAnimation.setDuration(500);
                translateAnimation.setFillAfter(false);
                translateAnimation.setAnimationListener(new MyAnimationListener());
                successLayout.startAnimation(translateAnimation);
            }
        });
    }

    /**
     * Only the end event is used; start and repeat do nothing.
     */
    private class MyAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {


            // Drops the finished animation and asks for a new layout pass, so the panel rests at
            // its laid-out position.
            successLayout.clearAnimation();
            successLayout.requestLayout();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Multiplies by screen density and truncates toward zero, e.g. 15 dp at density 2.625 gives
     * 39.375, returned as 39.
     */
    private int dpToInt(float value) {
        Resources r = getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        float density = metrics.density;
        float px = density * value;
        return (int) px;

    }

    private void copyToClipboard(String str) {
        // Puts the text on the clipboard under a fixed label, then confirms with a success toast.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", str);
        clipboard.setPrimaryClip(clip);

        RLToast.showToastWithSuccess(MakeOrderActivity.this, getResources().getString(R.string.copy_account_to_clipboard));
    }

}
