/*
 * Shows one product, received as JSON in the "PRODUCT_OBJECT" intent extra, as a screen built
 * mostly in code inside a RelativeLayout: an image pager, the title and price, a quantity stepper,
 * up to three groups of attribute-value buttons, buy and add-to-cart buttons, a description and up
 * to four description images. Each new view is anchored BELOW the view held in the shared
 * belowView field, so displayContent, dynamicButton and getParams must run in that order and keep
 * belowView and isNewLine up to date. The chosen quantity, attribute indices and currentPrice are
 * kept in fields and read later by the buy and add-to-cart click handlers. Adding to the cart
 * downloads the main image with Picasso, saves it, appends a CartObject to the stored cart list
 * and then sends ADD_TO_CART_SUCCESS to HandlerClass. HandlerClass slides in a success panel, and
 * that panel's buttons finish the activity with a result code for the caller.
 */
package com.calmero.tubgrocery.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.calmero.tubgrocery.R;
import com.calmero.tubgrocery.adapters.ProductSlidePageAdapter;
import com.calmero.tubgrocery.commons.DataUrls;
import com.calmero.tubgrocery.commons.UserDefault;
import com.calmero.tubgrocery.models.AccountObject;
import com.calmero.tubgrocery.models.CartObject;
import com.calmero.tubgrocery.models.OrderObject;
import com.calmero.tubgrocery.models.ProductObject;
import com.calmero.tubgrocery.models.UserInfoObject;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProductDetailActivity
        extends AppCompatActivity
{
    /**
     * Created fresh on each add-to-cart tap inside the posted runnable, and dismissed by
     * HandlerClass when the success message arrives; null before the first tap, which is why the
     * handler checks it.
     */
    private ProgressDialog progressDialog;
    /**
     * Both are looked up in displayContent; price is rewritten whenever an attr1 value with its
     * own price is chosen, and qty mirrors currentQty.
     */
    private TextView price, qty;
    /**
     * currentQty starts at 1 and changes only through the plus and minus buttons. The three
     * indices start at 0 to match the first button that dynamicButton preselects in each group,
     * and the buy and add-to-cart handlers use them to pick the chosen values.
     */
    private int currentQty = 1, attr1ValIndex = 0, attr2ValIndex = 0, attr3ValIndex = 0;
    /**
     * When true, the next button passed to getParams starts a new row below belowView;
     * dynamicButton sets it at the start of each group and on wrap, and getParams clears it once
     * the row has started.
     */
    private boolean isNewLine = true;
    /**
     * The view the next row or block is anchored below. It starts as the quantity title, getParams
     * moves it to the first button of each new row, and dynamicButton moves it to the split line
     * after a group's last button, so the buy button ends up below the last attribute group.
     */
    private View belowView;
    /**
     * One list per attribute group, filled by dynamicButton in value order; a button's position in
     * its list is the index of its value, which the click handler relies on when it records the
     * selection.
     */
    private List<Button> attr1buttons = new ArrayList<>();
    private List<Button> attr2buttons = new ArrayList<>();
    private List<Button> attr3buttons = new ArrayList<>();
    private ProductObject productObject;
    /**
     * The comma-split of getAttrPrice1, index-aligned with the attr1 values, so entry i is the
     * price for attr1 value i; null when the price string is empty.
     */
    private List<String> attr1PriceList = new ArrayList<>();
    /**
     * Defaults to the string resource and is replaced in onCreate by the stored user's dollar sign
     * when that is non-empty; prefixed to every price shown.
     */
    private String currencySymbol;
    /**
     * The price string copied into orders and cart entries; set from the first attr1 price or the
     * base price in displayContent, and updated on each attr1 selection.
     */
    private String currentPrice;
    /**
     * Held in a field because Picasso keeps only a weak reference to a Target; a local Target
     * could be collected before the download finishes and the callback would never run.
     */
    private Target loadtarget;
    /**
     * Used as Message.what for HandlerClass once the cart entry has been stored.
     */
    private static final int ADD_TO_CART_SUCCESS = 1;
    /**
     * Passed to setResult by the success panel's check-out button.
     */
    private static final int CHANGE_TAB_TO_CART = 2;
    /**
     * Passed to setResult by the Up button and by the success panel's browsing button.
     */
    private static final int REFRESH_SHOPPING_CART_COUNT = 3;
    /**
     * Created in onCreate on the main thread, so its messages are handled on the main thread; the
     * image Target posts the add-to-cart result through it.
     */
    private HandlerClass handler;
    /**
     * Built in addToCartSuccess and kept in a field so MyAnimationListener can clear its animation
     * when the slide-in ends.
     */
    private RelativeLayout successLayout;

    /**
     * Static, holding the activity only through a WeakReference, so a queued message does not keep
     * a finished activity alive; once the activity has been collected, messages are dropped.
     */
    private static class HandlerClass
            extends Handler
    {
        private final WeakReference<ProductDetailActivity> mTarget;

        private HandlerClass(ProductDetailActivity context)
        {
            // The implicit super() of Handler binds to the looper of the constructing thread, here
            // the main thread from onCreate.
            mTarget = new WeakReference<ProductDetailActivity>(context);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // Null once the activity has been garbage-collected; then the message is ignored.
            ProductDetailActivity target = mTarget.get();
            if (target != null)
            {
                switch (msg.what)
                {
                    case ADD_TO_CART_SUCCESS:
                    {
                        // The dialog is hidden first so the success panel is not covered by it.
                        if (target.progressDialog != null)
                        {
                            target.progressDialog.dismiss();
                        }
                        target.addToCartSuccess();
                        break;
                    }
                    // CHANGE_TAB_TO_CART and REFRESH_SHOPPING_CART_COUNT are result codes for
                    // setResult, not messages, so nothing else reaches this switch.
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The handler and the currency symbol are set up before displayContent runs, because the
        // price text and any later add-to-cart rely on both.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_detail);
        handler = new HandlerClass(this);

        currencySymbol = getResources().getString(R.string.currencySymbol);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Replaces the default bar background with the header image; Up is shown, while the
            // home icon and title are hidden.
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.bg_header_750, null);
            actionBar.setBackgroundDrawable(drawable);
        }

        try
        {
            // Reading the stored user info can throw UnsupportedEncodingException; on failure the
            // resource symbol stays in place.
            UserInfoObject userInfoObject = UserInfoObject.readUserInfoObject(this);
            if (userInfoObject != null
                    && !userInfoObject.getDollarSign().isEmpty())
            {
                currencySymbol = userInfoObject.getDollarSign();
            }
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        // Without the extra, productObject stays null and none of the dynamic views are built.
        if (getIntent().getStringExtra("PRODUCT_OBJECT") != null)
        {
            productObject = new Gson().fromJson(getIntent()
                            .getStringExtra("PRODUCT_OBJECT"),
                    ProductObject.class);
            // The pager is filled from the image URLs first, then displayContent builds the rest
            // of the screen below it.
            displayImage(initProductImageList(productObject));
            displayContent(productObject);
        }
    }

    /**
     * Returns true for every item, so the framework treats all menu selections as handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                Intent returnIntent = new Intent();
                // Leaving by the Up arrow reports REFRESH_SHOPPING_CART_COUNT to the caller, the
                // same code the browsing button on the success panel sends.
                setResult(REFRESH_SHOPPING_CART_COUNT, returnIntent);
                finish();
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Feeds the list of image URLs to a ProductSlidePageAdapter and links the circle indicator to
     * the pager.
     */
    private void displayImage(List<String> list)
    {
        ViewPager viewPager = (ViewPager) findViewById(R.id.productDetailViewPager);
        ProductSlidePageAdapter pagerAdapter = new ProductSlidePageAdapter(getSupportFragmentManager(), list);
        viewPager.setAdapter(pagerAdapter);

        CirclePageIndicator circlePageIndicator = (CirclePageIndicator) findViewById(R.id.productDetailIndicator);
        circlePageIndicator.setViewPager(viewPager);
        // Brought to front so the indicator is drawn over the pager it overlays.
        circlePageIndicator.bringToFront();
        // With zero or one image there is nothing to page through, so the dots are hidden.
        if (list.size() < 2)
        {
            circlePageIndicator.setVisibility(View.GONE);
        }
        else
        {
            circlePageIndicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds everything below the image pager, top to bottom, each view anchored to the one before
     * it; also stores price and qty and wires every click handler that reads or changes the
     * selection state.
     */
    private void displayContent(final ProductObject productObject)
    {
        TextView title = (TextView) findViewById(R.id.productDetailTitle);
        price = (TextView) findViewById(R.id.productDetailPrice);
        TextView qtyTitle = (TextView) findViewById(R.id.productDetailQtyTitle);
        qty = (TextView) findViewById(R.id.productDetailQty);
        Button plusBtn = (Button) findViewById(R.id.productDetailPlusBtn);
        final Button minusBtn = (Button) findViewById(R.id.productDetailMinusBtn);

        // Quantity starts at 1, so minus begins disabled.
        minusBtn.setEnabled(false);

        // Plus has no upper bound and re-enables minus each time.
        plusBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                minusBtn.setEnabled(true);
                currentQty++;
                qty.setText(String.valueOf(currentQty));
            }
        });
        minusBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Decrements only from 2 or more, so quantity never drops below 1. At 1 a tap
                // disables the button instead: from 2, one tap gives 1 with minus still enabled,
                // and the next tap disables it.
                if (currentQty >= 2)
                {
                    currentQty--;
                    qty.setText(String.valueOf(currentQty));
                }
                else
                {
                    minusBtn.setEnabled(false);
                }
            }
        });

        title.setText(productObject.getTitle());
        // The base price comes from getPrice but is replaced by the first attr1 price. For "12,15"
        // the comma is at index 2, giving "12"; for ",15" the index is 0, so the base price stays;
        // for "9" with no comma the whole string "9" is used.
        String productPrice = productObject.getPrice();
        if (productObject.getAttrPrice1() != null
                && !productObject.getAttrPrice1().isEmpty())
        {
            if (productObject.getAttrPrice1().contains(","))
            {
                int index = productObject.getAttrPrice1().indexOf(",");

                if (index > 0)
                {
                    productPrice = productObject.getAttrPrice1().substring(0, index);
                }
            }
            else
            {
                productPrice = productObject.getAttrPrice1();
            }
        }

        // An empty price shows as the symbol followed by "0".
        if (productPrice.isEmpty())
        {
            productPrice = "0";
            currentPrice = "0";
        }
        price.setText(currencySymbol + productPrice);
        // currentPrice is set to whatever is displayed so that orders and cart entries carry the
        // shown price.
        currentPrice = productPrice;


        // Matches the initial currentQty of 1.
        qty.setText("1");

        // initAttrValList returns null for an empty string, so each of these lists may be null,
        // and every later use checks for that.
        final List<String> attr1ValList = initAttrValList(productObject.getAttrValue1());
        final List<String> attr2ValList = initAttrValList(productObject.getAttrValue2());
        final List<String> attr3ValList = initAttrValList(productObject.getAttrValue3());

        // Kept in a field for the attr1 button handler, which looks up the price at the chosen
        // index.
        attr1PriceList = initAttrValList(productObject.getAttrPrice1());

        // The first attribute group is anchored under the quantity title.
        belowView = qtyTitle;
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.productDetailLayout);

        // The base id 100, 200 or 300 tells dynamicButton which attribute it is building and is
        // also the first button's view id.
        int attr1Start_id = 100;
        // The groups are nested: attribute 2 is shown only if attribute 1 has values, and
        // attribute 3 only if attribute 2 has.
        if (attr1ValList != null && attr1ValList.size() > 0)
        {
            // With a non-empty name a "Name:" label is added and the buttons go below it;
            // otherwise the buttons go straight below the quantity title.
            if (!productObject.getAttrName1().isEmpty())
            {
                TextView attr1TextView = new TextView(this);
                attr1TextView.setLayoutParams(getAttrNameParams(qtyTitle));
                attr1TextView.setText(productObject.getAttrName1() + ":");
                attr1TextView.setTextColor(ContextCompat.getColor(this, R.color.minorColor));
                attr1TextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                attr1TextView.setId(R.id.productDetailAttrName1);
                layout.addView(attr1TextView);
                // dynamicButton leaves belowView on this group's split line, which the next
                // group's label or buttons anchor to.
                dynamicButton(attr1ValList, attr1TextView, attr1Start_id, attr1buttons);
            }
            else
            {
                dynamicButton(attr1ValList, qtyTitle, attr1Start_id, attr1buttons);
            }

            int attr2Start_id = 200;
            if (attr2ValList != null && attr2ValList.size() > 0)
            {
                if (!productObject.getAttrName2().isEmpty())
                {
                    TextView attr2TextView = new TextView(this);
                    // belowView here is attribute 1's split line.
                    attr2TextView.setLayoutParams(getAttrNameParams(belowView));
                    attr2TextView.setText(productObject.getAttrName2() + ":");
                    attr2TextView.setTextColor(ContextCompat.getColor(this, R.color.minorColor));
                    attr2TextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    attr2TextView.setId(R.id.productDetailAttrName2);
                    layout.addView(attr2TextView);
                    dynamicButton(attr2ValList, attr2TextView, attr2Start_id, attr2buttons);
                }
                else
                {
                    dynamicButton(attr2ValList, belowView, attr2Start_id, attr2buttons);
                }

                int attr3Start_id = 300;
                if (attr3ValList != null && attr3ValList.size() > 0)
                {
                    if (!productObject.getAttrName3().isEmpty())
                    {
                        TextView attr3TextView = new TextView(this);
                        // belowView here is attribute 2's split line.
                        attr3TextView.setLayoutParams(getAttrNameParams(belowView));
                        attr3TextView.setText(productObject.getAttrName3() + ":");
                        attr3TextView.setTextColor(ContextCompat.getColor(this, R.color.minorColor));
                        attr3TextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        attr3TextView.setId(R.id.productDetailAttrName3);
                        layout.addView(attr3TextView);
                        dynamicButton(attr3ValList, attr3TextView, attr3Start_id, attr3buttons);
                    }
                    else
                    {
                        dynamicButton(attr3ValList, belowView, attr3Start_id, attr3buttons);
                    }
                }
            }
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        (getWindowManager().getDefaultDisplay()).getMetrics(displayMetrics);
        // Screen width in dp: 1080 px at density 3 gives 360.
        int screenWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Placed below belowView, which is the last attribute group's split line or, with no
        // attributes, the quantity title.
        params.addRule(RelativeLayout.BELOW, belowView.getId());
        params.setMargins(dpToInt(30), dpToInt(20), 0, 0);
        final Button buyItNowBtn = new Button(this);
        buyItNowBtn.setBackgroundResource(R.drawable.selector_btn_text);
        buyItNowBtn.setText(R.string.buy_it_now);
        buyItNowBtn.setTextColor(ContextCompat.getColorStateList(this, R.color.selector_color_btn_text));
        buyItNowBtn.setMinimumHeight(0);
        buyItNowBtn.setSingleLine(true);
        // Two buttons with 30 dp left margins share the width. At 360 dp and density 3, (270 × 3)
        // / 2 = 405 px, or 135 dp each; 30 + 135 + 30 + 135 leaves 30 dp on the right.
        buyItNowBtn.setWidth(dpToInt(screenWidth - 90) / 2);
        buyItNowBtn.setHeight(dpToInt(36));
        buyItNowBtn.setLayoutParams(params);
        buyItNowBtn.setId(R.id.buyItNowBtn);
        layout.addView(buyItNowBtn);

        buyItNowBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Builds a one-item order from the current selection and goes to
                // MakeOrderActivity, or to LoginActivity when no account is stored.
                try
                {
                    // Can throw UnsupportedEncodingException, which the catch below swallows, so
                    // no activity is started.
                    String user_id = UserDefault.fromBase64String(DataUrls.getUserId());
                    List<OrderObject> orderList = new ArrayList<>();
                    OrderObject orderObject = new OrderObject();
                    orderObject.setProduct_id(productObject.getProduct_id());
                    orderObject.setProductTitle(productObject.getTitle());
                    orderObject.setPrice(currentPrice);
                    orderObject.setQty(String.valueOf(currentQty));
                    // Attribute values default to empty strings when the product has no values for
                    // that attribute.
                    orderObject.setAttrVal1("");
                    orderObject.setAttrVal2("");
                    orderObject.setAttrVal3("");
                    // The index is the one recorded by the attribute's button handler, 0 if the
                    // user never chose.
                    if (attr1ValList != null)
                    {
                        orderObject.setAttrVal1(attr1ValList.get(attr1ValIndex));
                    }
                    if (attr2ValList != null)
                    {
                        orderObject.setAttrVal2(attr2ValList.get(attr2ValIndex));
                    }
                    if (attr3ValList != null)
                    {
                        orderObject.setAttrVal3(attr3ValList.get(attr3ValIndex));
                    }
                    orderObject.setUser_id(user_id);
                    orderObject.setImgPath("");
                    // The order uses image 0, which is not part of the pager list built by
                    // initProductImageList.
                    orderObject.setImgUrl(productObject.getImgUrl0());

                    orderList.add(orderObject);

                    // Only an account with a non-empty customer id goes on to MakeOrderActivity,
                    // and the order list is passed as JSON in "orderListData"; a null account
                    // opens LoginActivity with "isFromBuyItNow" set to "yes".
                    AccountObject accountObject = AccountObject.readAccountObject(ProductDetailActivity.this);

                    if (accountObject != null)
                    {
                        if (accountObject.getCustomer_id() != null
                                && !accountObject.getCustomer_id().isEmpty())
                        {
                            String orderListDataStr = new Gson().toJson(orderList);
                            Intent intent = new Intent(ProductDetailActivity.this, MakeOrderActivity.class);
                            intent.putExtra("orderListData", orderListDataStr);
                            startActivity(intent);
                        }
                    }
                    else
                    {
                        //user has not login yet
                        Intent intent = new Intent(ProductDetailActivity.this, LoginActivity.class);
                        intent.putExtra("isFromBuyItNow", "yes");
                        startActivity(intent);
                    }
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
            }
        });

        RelativeLayout.LayoutParams cart_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Sits to the right of the buy button with its top aligned to it, so the two form one row.
        cart_params.addRule(RelativeLayout.ALIGN_TOP, buyItNowBtn.getId());
        cart_params.addRule(RelativeLayout.RIGHT_OF, buyItNowBtn.getId());
        cart_params.setMargins(dpToInt(30), 0, 0, 0);
        final Button addToCartBtn = new Button(this);
        addToCartBtn.setBackgroundResource(R.drawable.selector_btn_text);
        addToCartBtn.setText(R.string.add_to_cart);
        addToCartBtn.setTextColor(ContextCompat.getColorStateList(this, R.color.selector_color_btn_text));
        addToCartBtn.setMinimumHeight(0);
        addToCartBtn.setSingleLine(true);
        addToCartBtn.setWidth(dpToInt(screenWidth - 90) / 2);
        addToCartBtn.setHeight(dpToInt(36));
        addToCartBtn.setLayoutParams(cart_params);
        addToCartBtn.setId(R.id.addToCartBtn);
        layout.addView(addToCartBtn);
        addToCartBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Made unclickable before the work starts so repeated taps cannot queue further
                // cart entries.
                addToCartBtn.setClickable(false);
                // The runnable is posted to the main looper, so the dialog appears and the cart
                // entry is built after the current click has returned.
                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        progressDialog = new ProgressDialog(ProductDetailActivity.this);
                        progressDialog.setTitle(R.string.loading);
                        progressDialog.show();
                        // The entry stores, for each attribute, the name, the full value list, the
                        // raw comma string and the chosen value and index, along with the attr1
                        // price list and price string.
                        CartObject cartObject = new CartObject();
                        cartObject.setProduct_id(productObject.getProduct_id());
                        cartObject.setTitle(productObject.getTitle());
                        cartObject.setPrice(currentPrice);
                        cartObject.setQty(String.valueOf(currentQty));
                        cartObject.setAttr1Name(productObject.getAttrName1());
                        cartObject.setAttr2Name(productObject.getAttrName2());
                        cartObject.setAttr3Name(productObject.getAttrName3());
                        cartObject.setAttr1List(attr1ValList);
                        cartObject.setAttr2List(attr2ValList);
                        cartObject.setAttr3List(attr3ValList);
                        cartObject.setAttr1PriceList(attr1PriceList);
                        cartObject.setImgUrl(productObject.getImgUrl0());

                        cartObject.setAttr1ValString(productObject.getAttrValue1());
                        cartObject.setAttr2ValString(productObject.getAttrValue2());
                        cartObject.setAttr3ValString(productObject.getAttrValue3());
                        cartObject.setAttr1PriceString(productObject.getAttrPrice1());

                        // The chosen value and index are set only for attributes that have values.
                        if (attr1ValList != null)
                        {
                            cartObject.setAttr1Val(attr1ValList.get(attr1ValIndex));
                            cartObject.setAttr1Index(attr1ValIndex);
                        }
                        if (attr2ValList != null)
                        {
                            cartObject.setAttr2Val(attr2ValList.get(attr2ValIndex));
                            cartObject.setAttr2Index(attr2ValIndex);
                        }
                        if (attr3ValList != null)
                        {
                            cartObject.setAttr3Val(attr3ValList.get(attr3ValIndex));
                            cartObject.setAttr3Index(attr3ValIndex);
                        }
                        // The entry is written to storage only once the main image has loaded; see
                        // loadBitmapIntoCartObject.
                        loadBitmapIntoCartObject(DataUrls.getProductImgUrl(productObject.getImgUrl0()), cartObject);
                    }
                });
            }
        });

        // A sold-out flag of "Y", in either case, disables both buttons and gives them the
        // disabled background.
        if (productObject.getIsSoldOut().equalsIgnoreCase("Y"))
        {
            buyItNowBtn.setEnabled(false);
            buyItNowBtn.setBackgroundResource(R.drawable.selector_btn_text_disable);
            addToCartBtn.setEnabled(false);
            addToCartBtn.setBackgroundResource(R.drawable.selector_btn_text_disable);
        }

        // A 2 dp divider below the button row; the description text anchors to its id.
        View splitLineView = new View(this);
        RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lineParams.addRule(RelativeLayout.BELOW, buyItNowBtn.getId());
        lineParams.setMargins(0, dpToInt(20), 0, 0);
        lineParams.height = dpToInt(2);
        splitLineView.setLayoutParams(lineParams);
        splitLineView.setBackgroundColor(ContextCompat.getColor(this, R.color.majorColor));
        splitLineView.setId(R.id.productDetailSpiltLine);
        layout.addView(splitLineView);

        // Description text below the divider, inset 15 dp on the left, top and right.
        TextView desTextView = new TextView(this);
        RelativeLayout.LayoutParams desParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        desParams.addRule(RelativeLayout.BELOW, R.id.productDetailSpiltLine);
        desParams.setMargins(dpToInt(15), dpToInt(15), dpToInt(15), 0);
        desTextView.setLayoutParams(desParams);
        desTextView.setText(productObject.getDescription());
        desTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        desTextView.setTextColor(ContextCompat.getColor(this, R.color.minorColor));
        desTextView.setId(R.id.productDetailDesTextView);
        layout.addView(desTextView);

        // The description images are chained in the same way as the attributes: image 2 is added
        // only if image 1 exists, 3 only if 2 does, and 4 only if 3 does. Each is 550 dp tall and
        // the full screen width.
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        if (!productObject.getImgDesUrl1().isEmpty())
        {
            final ImageView imgDes1 = new ImageView(this);
            RelativeLayout.LayoutParams imgDes1Params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            imgDes1Params.addRule(RelativeLayout.BELOW, R.id.productDetailDesTextView);
            imgDes1Params.setMargins(0, dpToInt(15), 0, 0);
            imgDes1Params.width = dpToInt(screenWidth);
            imgDes1Params.height = dpToInt(550);
            imgDes1.setLayoutParams(imgDes1Params);
            imgDes1.setId(R.id.productDetailDesImg1);
            layout.addView(imgDes1);
            // The Picasso load is posted to the main looper; the placeholder drawable is also used
            // when the load fails.
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Picasso.with(ProductDetailActivity.this)
                            .load(DataUrls.getProductDesImgUrl(productObject.getImgDesUrl1()))
                            .placeholder(R.drawable.placehold_product_detail)
                            .error(R.drawable.placehold_product_detail)
                            .into(imgDes1);
                }
            });

            // The second image is anchored below the first by id, 2 dp apart.
            if (!productObject.getImgDesUrl2().isEmpty())
            {
                final ImageView imgDes2 = new ImageView(this);
                RelativeLayout.LayoutParams imgDes2Params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                imgDes2Params.addRule(RelativeLayout.BELOW, R.id.productDetailDesImg1);
                imgDes2Params.setMargins(0, dpToInt(2), 0, 0);
                imgDes2Params.width = dpToInt(screenWidth);
                imgDes2Params.height = dpToInt(550);
                imgDes2.setLayoutParams(imgDes2Params);
                imgDes2.setId(R.id.productDetailDesImg2);
                layout.addView(imgDes2);
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Picasso.with(ProductDetailActivity.this)
                                .load(DataUrls.getProductDesImgUrl(productObject.getImgDesUrl2()))
                                .placeholder(R.drawable.placehold_product_detail)
                                .error(R.drawable.placehold_product_detail)
                                .into(imgDes2);
                    }
                });

                // The third image is anchored below the second.
                if (!productObject.getImgDesUrl3().isEmpty())
                {
                    final ImageView imgDes3 = new ImageView(this);
                    RelativeLayout.LayoutParams imgDes3Params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    imgDes3Params.addRule(RelativeLayout.BELOW, R.id.productDetailDesImg2);
                    imgDes3Params.setMargins(0, dpToInt(2), 0, 0);
                    imgDes3Params.width = dpToInt(screenWidth);
                    imgDes3Params.height = dpToInt(550);
                    imgDes3.setLayoutParams(imgDes3Params);
                    imgDes3.setId(R.id.productDetailDesImg3);
                    layout.addView(imgDes3);
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Picasso.with(ProductDetailActivity.this)
                                    .load(DataUrls.getProductDesImgUrl(productObject.getImgDesUrl3()))
                                    .placeholder(R.drawable.placehold_product_detail)
                                    .error(R.drawable.placehold_product_detail)
                                    .into(imgDes3);
                        }
                    });

                    // The fourth image is anchored below the third.
                    if (!productObject.getImgDesUrl4().isEmpty())
                    {
                        final ImageView imgDes4 = new ImageView(this);
                        RelativeLayout.LayoutParams imgDes4Params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        imgDes4Params.addRule(RelativeLayout.BELOW, R.id.productDetailDesImg3);
                        imgDes4Params.setMargins(0, dpToInt(2), 0, 0);
                        imgDes4Params.width = dpToInt(screenWidth);
                        imgDes4Params.height = dpToInt(550);
                        imgDes4.setLayoutParams(imgDes4Params);
                        imgDes4.setId(R.id.productDetailDesImg4);
                        layout.addView(imgDes4);
                        uiHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Picasso.with(ProductDetailActivity.this)
                                        .load(DataUrls.getProductDesImgUrl(productObject.getImgDesUrl4()))
                                        .placeholder(R.drawable.placehold_product_detail)
                                        .error(R.drawable.placehold_product_detail)
                                        .into(imgDes4);
                            }
                        });
                    }
                }
            }
        }

    }

    /**
     * Collects image URLs 1 to 5 in order and skips empty ones, so the result has between 0 and 5
     * entries. Image 0 is not included.
     */
    private List<String> initProductImageList(ProductObject object)
    {
        List<String> imgUrlList = new ArrayList<>();
        if (!object.getImgUrl1().isEmpty())
        {
            imgUrlList.add(object.getImgUrl1());
        }
        if (!object.getImgUrl2().isEmpty())
        {
            imgUrlList.add(object.getImgUrl2());
        }
        if (!object.getImgUrl3().isEmpty())
        {
            imgUrlList.add(object.getImgUrl3());
        }
        if (!object.getImgUrl4().isEmpty())
        {
            imgUrlList.add(object.getImgUrl4());
        }
        if (!object.getImgUrl5().isEmpty())
        {
            imgUrlList.add(object.getImgUrl5());
        }
        return imgUrlList;
    }

    /**
     * Splits a comma-separated string into values. "S,M,L" gives [S, M, L]; String.split drops
     * trailing empties, so "S,M," gives [S, M], while "S,,L" keeps the middle "". An empty string
     * splits to [""], which becomes null so callers can test for "no values". Arrays.asList
     * returns a fixed-size list.
     */
    private List<String> initAttrValList(String attrVal)
    {
        List<String> list = Arrays.asList(attrVal.split(","));
        if (list.size() == 1 && list.get(0).isEmpty())
        {
            list = null;
        }
        return list;
    }

    /**
     * Lays out one attribute's values as selectable buttons in rows that wrap to the screen width,
     * starting below startView, and adds each button to the given list. It leaves belowView on the
     * group's closing split line.
     */
    private void dynamicButton(List<String> list, View startView, int button_id, final List<Button> buttons)
    {
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.productDetailLayout);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        (getWindowManager().getDefaultDisplay()).getMetrics(displayMetrics);
        int screenWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);

        final String currentAttr;
        // The base id picks the attribute; any other value is treated as attr1.
        if (button_id == 100)
        {
            currentAttr = "attr1";
        }
        else if (button_id == 200)
        {
            currentAttr = "attr2";
        }
        else if (button_id == 300)
        {
            currentAttr = "attr3";
        }
        else
        {
            currentAttr = "attr1";
        }

        // Each group starts a fresh row. lastBtn is a placeholder that is never added: the first
        // button takes the new-row branch of getParams, so the placeholder's id is not used for
        // layout.
        isNewLine = true;
        Button lastBtn = new Button(this);
        belowView = startView;
        int totalWidth = 0;
        // The running row width starts with the 15 dp left inset.
        totalWidth = totalWidth + dpToInt(15);

        Paint paint = new Paint();
        // Text width is estimated with a Paint at size 13, measured in raw pixels.
        paint.setTextSize(13);
        for (int i = 0; i < list.size(); i++)
        {
            // The id grows by the loop index on top of the previous id, so from base 100 the ids
            // are 100, 101, 103, 106 and so on.
            button_id = button_id + i;
            String str = list.get(i);
            float btnWidth = paint.measureText(str, 0, str.length());

            // Each button adds its text width plus 20 for padding and 15 for the gap, converted
            // through dpToInt.
            totalWidth = totalWidth + dpToInt(btnWidth + 20 + 15);

            // wrap to a new row when the button no longer fits on the current one
            if (dpToInt(screenWidth) - totalWidth < dpToInt(3))
            {
                // On wrap the running width restarts with the inset plus this button, and the
                // button begins a new row below the previous row's first button.
                isNewLine = true;
                totalWidth = 0;
                totalWidth = totalWidth + dpToInt(15);
                totalWidth = totalWidth + dpToInt(btnWidth + 20 + 15);
            }

            Button button;
            button = new Button(this);
            button.setBackgroundResource(R.drawable.selector_btn_attr_value);
            button.setText(str);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            button.setTextColor(ContextCompat.getColorStateList(this, R.color.selector_color_btn_attr));
            button.setMinimumHeight(0);
            button.setMinimumWidth(0);
            button.setSingleLine(true);
            // The button width matches the 20 of padding counted in the running width.
            button.setWidth(dpToInt(btnWidth + 20));
            button.setHeight(dpToInt(25));
            button.setId(button_id);
            // The id is set before getParams, and lastBtn already has its id, so RIGHT_OF and
            // BELOW rules can refer to them.
            button.setLayoutParams(getParams(button, lastBtn));
            layout.addView(button);
            lastBtn = button;
            buttons.add(button);

            // The first value is preselected, matching the index fields' starting value of 0.
            if (i == 0)
            {
                button.setSelected(true);
            }

            // After the last button a 1 dp divider goes below it, with an id chosen per attribute,
            // and belowView moves to it so the next group or the buy button stacks underneath.
            if (i == list.size() - 1)
            {
                View splitLineView = new View(this);
                RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lineParams.addRule(RelativeLayout.BELOW, button.getId());
                lineParams.setMargins(0, dpToInt(15), 0, 0);
                lineParams.height = dpToInt(1);
                splitLineView.setLayoutParams(lineParams);
                splitLineView.setBackgroundColor(ContextCompat.getColor(this, R.color.slightlyGray));
                splitLineView.setId(R.id.productDetailAttr1SpiltLine);
                if (currentAttr.equalsIgnoreCase("attr2"))
                {
                    splitLineView.setId(R.id.productDetailAttr2SpiltLine);
                }
                else if (currentAttr.equalsIgnoreCase("attr3"))
                {
                    splitLineView.setId(R.id.productDetailAttr3SpiltLine);
                }
                layout.addView(splitLineView);
                belowView = splitLineView;
            }

            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The inner i is the position in this group's button list, which equals the
                    // value's index because buttons are appended in list order. All buttons are
                    // deselected and the clicked one, matched by view id, is reselected.
                    for (int i = 0; i < buttons.size(); i++)
                    {
                        Button b = buttons.get(i);
                        b.setSelected(false);
                        if (b.getId() == v.getId())
                        {
                            b.setSelected(true);
                            // Only the first attribute changes the price. It uses the price at the
                            // same index in attr1PriceList. An empty entry, or an index past the
                            // end of that list, falls back to the product's base price, and an
                            // empty base price shows as "0".
                            if (currentAttr.equalsIgnoreCase("attr1"))
                            {
                                attr1ValIndex = i;
                                if (attr1PriceList != null)
                                {
                                    if (attr1PriceList.size() > attr1ValIndex)
                                    {
                                        final String priceVal = attr1PriceList.get(attr1ValIndex);
                                        if (!priceVal.isEmpty())
                                        {
                                            Handler uiHandler = new Handler(Looper.getMainLooper());
                                            uiHandler.post(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    price.setText(currencySymbol + priceVal);
                                                    currentPrice = priceVal;
                                                }
                                            });
                                        }
                                        else
                                        {
                                            Handler uiHandler = new Handler(Looper.getMainLooper());
                                            uiHandler.post(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    if (productObject.getPrice().equalsIgnoreCase(""))
                                                    {
                                                        price.setText(currencySymbol + "0");
                                                        currentPrice = "0";
                                                    }
                                                    else
                                                    {
                                                        price.setText(currencySymbol + productObject.getPrice());
                                                        currentPrice = productObject.getPrice();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                    else
                                    {
                                        Handler uiHandler = new Handler(Looper.getMainLooper());
                                        uiHandler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                if (productObject.getPrice().equalsIgnoreCase(""))
                                                {
                                                    price.setText(currencySymbol + "0");
                                                    currentPrice = "0";
                                                }
                                                else
                                                {
                                                    price.setText(currencySymbol + productObject.getPrice());
                                                    currentPrice = productObject.getPrice();
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                            else if (currentAttr.equalsIgnoreCase("attr2"))
                            {
                                // Attributes 2 and 3 only record the chosen index; they never
                                // change the price.
                                attr2ValIndex = i;
                            }
                            else if (currentAttr.equalsIgnoreCase("attr3"))
                            {
                                attr3ValIndex = i;
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds a full-screen success panel in code over the product screen and slides it up.
     * Browsing finishes with REFRESH_SHOPPING_CART_COUNT, and check-out finishes with
     * CHANGE_TAB_TO_CART.
     */
    private void addToCartSuccess()
    {
        successLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        successLayout.setLayoutParams(params);
        successLayout.setId(R.id.addToCartSuccessLayout);
        successLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.defaultBackground));

        ImageView imageView = new ImageView(this);
        imageView.setBackgroundResource(R.drawable.img_add_success);
        RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The image is centred horizontally, 90 dp from the top, at a fixed 180 × 237 dp.
        imgParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        imgParams.setMargins(0, dpToInt(90), 0, 0);
        imgParams.width = dpToInt(180);
        imgParams.height = dpToInt(237);
        imageView.setId(R.id.addToCartSuccessImg);
        imageView.setLayoutParams(imgParams);
        successLayout.addView(imageView);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        (getWindowManager().getDefaultDisplay()).getMetrics(displayMetrics);

        int screenWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);
        // Height in dp, used to start the slide just below the bottom edge.
        int screenHeight = (int) (displayMetrics.heightPixels / displayMetrics.density);

        RelativeLayout.LayoutParams browsingParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        browsingParams.addRule(RelativeLayout.BELOW, imageView.getId());
        browsingParams.setMargins(dpToInt(30), dpToInt(20), 0, 0);
        Button browsingBtn = new Button(this);
        browsingBtn.setBackgroundResource(R.drawable.selector_btn_text);
        browsingBtn.setText(R.string.browsing);
        browsingBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        browsingBtn.setTextColor(ContextCompat.getColorStateList(this, R.color.selector_color_btn_text));
        browsingBtn.setMinimumHeight(0);
        browsingBtn.setSingleLine(true);
        // Same half-width sizing as the buy and add-to-cart row: (screenWidth − 90) / 2 dp.
        browsingBtn.setWidth(dpToInt(screenWidth - 90) / 2);
        browsingBtn.setHeight(dpToInt(36));
        browsingBtn.setLayoutParams(browsingParams);
        browsingBtn.setId(R.id.browsingBtn);
        successLayout.addView(browsingBtn);
        browsingBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent returnIntent = new Intent();
                setResult(REFRESH_SHOPPING_CART_COUNT, returnIntent);
                finish();
            }
        });

        RelativeLayout.LayoutParams cart_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        cart_params.addRule(RelativeLayout.ALIGN_TOP, browsingBtn.getId());
        cart_params.addRule(RelativeLayout.RIGHT_OF, browsingBtn.getId());
        cart_params.setMargins(dpToInt(30), 0, 0, 0);
        Button checkOutBtn = new Button(this);
        checkOutBtn.setBackgroundResource(R.drawable.selector_btn_text);
        checkOutBtn.setText(R.string.check_out);
        checkOutBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        checkOutBtn.setTextColor(ContextCompat.getColorStateList(this, R.color.selector_color_btn_text));
        checkOutBtn.setMinimumHeight(0);
        checkOutBtn.setSingleLine(true);
        checkOutBtn.setWidth(dpToInt(screenWidth - 90) / 2);
        checkOutBtn.setHeight(dpToInt(36));
        checkOutBtn.setLayoutParams(cart_params);
        checkOutBtn.setId(R.id.checkOutBtn);
        successLayout.addView(checkOutBtn);
        checkOutBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent returnIntent = new Intent();
                setResult(CHANGE_TAB_TO_CART, returnIntent);
                finish();
            }
        });
        RelativeLayout parentLayout = (RelativeLayout) findViewById(R.id.productDetailParentLayout);
        // Added as the last child, so it is drawn on top of the existing content.
        parentLayout.addView(successLayout);

        // slide the success layout up from below the screen
        TranslateAnimation translateAnimation = new TranslateAnimation(0.0F, 0.0F, dpToInt(screenHeight + 48), 0.0F);
        // The animation starts dpToInt(screenHeight + 48) pixels down, fully off screen, and moves
        // to offset 0 in 500 ms. At 640 dp and density 3 the start is 2064 px. With fillAfter
        // false the panel ends at its real position, which is the same offset 0.
        translateAnimation.setDuration(500);
        translateAnimation.setFillAfter(false);
        // The listener clears the finished animation and asks for a new layout pass.
        translateAnimation.setAnimationListener(new MyAnimationListener());
        successLayout.startAnimation(translateAnimation);
    }

    /**
     * Multiplies by the display density and truncates. 36 dp at density 2.75 gives 99 px, and 15
     * dp at density 1.5 gives 22 px because 22.5 is cut down.
     */
    private int dpToInt(float dp)
    {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return (int) (metrics.density * dp);
    }

    /**
     * Positions an attribute button. For a new row it goes below belowView, aligned with the
     * quantity title's start edge and 15 dp down, and it becomes belowView for the following row.
     * Otherwise it goes to the right of rightView with tops aligned and a 15 dp gap.
     */
    private RelativeLayout.LayoutParams getParams(Button btn, View rightView)
    {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (isNewLine)
        {
            params.addRule(RelativeLayout.BELOW, belowView.getId());

            // ALIGN_START exists from API 17 and follows layout direction; older versions fall
            // back to ALIGN_LEFT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                params.addRule(RelativeLayout.ALIGN_START, R.id.productDetailQtyTitle);
            }
            else
            {
                params.addRule(RelativeLayout.ALIGN_LEFT, R.id.productDetailQtyTitle);
            }
            params.setMargins(0, dpToInt(15), 0, 0);
            belowView = btn;
            isNewLine = false;
        }
        else
        {
            params.addRule(RelativeLayout.RIGHT_OF, rightView.getId());
            params.addRule(RelativeLayout.ALIGN_TOP, rightView.getId());
            params.setMargins(dpToInt(15), 0, 0, 0);
        }
        return params;
    }

    /**
     * Attribute label parameters: full width, 15 dp below the given view, and aligned with the
     * quantity title's start edge.
     */
    private RelativeLayout.LayoutParams getAttrNameParams(View theBelowView)
    {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, theBelowView.getId());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            params.addRule(RelativeLayout.ALIGN_START, R.id.productDetailQtyTitle);
        }
        else
        {
            params.addRule(RelativeLayout.ALIGN_LEFT, R.id.productDetailQtyTitle);
        }
        params.setMargins(0, dpToInt(15), 0, 0);
        return params;
    }

    /**
     * A non-static inner class, so it can reach the activity's successLayout field.
     */
    private class MyAnimationListener
            implements Animation.AnimationListener
    {
        @Override
        public void onAnimationStart(Animation animation)
        {
        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
            successLayout.clearAnimation();
            successLayout.requestLayout();
        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {
        }
    }

    /**
     * Loads the image at url into the cached Target. On success the bitmap is saved to internal
     * storage under the product id and the saved path is put on the cart entry. The stored cart
     * list is then read, started empty if null, appended and written back, and ADD_TO_CART_SUCCESS
     * is sent to the handler.
     */
    private void loadBitmapIntoCartObject(String url, final CartObject cartObject)
    {
        if (loadtarget == null)
        {
            loadtarget = new Target()
            {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
                {
                    cartObject.setImgPath(UserDefault.saveToInternalStorage(ProductDetailActivity.this,
                            bitmap,
                            productObject.getProduct_id()));
                    try
                    {
                        // The new entry is appended as it is, so adding the same product twice
                        // stores two separate entries.
                        List<CartObject> list = CartObject.readCartObjectList(ProductDetailActivity.this);
                        if (list == null)
                        {
                            list = new ArrayList<>();
                        }
                        list.add(cartObject);
                        CartObject.storeCartObjectList(ProductDetailActivity.this, list);
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                    }
                    Message msg = new Message();
                    msg.what = ADD_TO_CART_SUCCESS;
                    handler.sendMessage(msg);
                }

                // No action is taken on failure or before loading; the entry is written only from
                // onBitmapLoaded.
                @Override
                public void onBitmapFailed(Drawable errorDrawable)
                {

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable)
                {

                }
            };
        }
        // The field Target is passed to Picasso so it stays strongly referenced while the download
        // runs.
        Picasso.with(this)
                .load(url)
                .into(loadtarget);
    }
}
