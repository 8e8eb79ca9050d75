/*
 * Shows one product passed in as JSON: an image pager, title, price, a quantity stepper, up to
 * three rows of attribute buttons built at runtime, buy and add-to-cart buttons, a description and
 * up to four description images. onCreate decodes the product, then calls displayImage and then
 * displayContent. displayContent builds views strictly in order, because each new view is placed
 * below the view held in the shared belowView field, which dynamicButton and getParams move
 * forward as buttons wrap. Adding to the cart downloads the main image, stores the cart list and
 * messages the handler, which shows a sliding success panel whose buttons close the screen with a
 * result code.
 */
package com.calmero.floralessence.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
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
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.calmero.floralessence.R;
import com.calmero.floralessence.adapters.ProductSlidePageAdapter;
import com.calmero.floralessence.commons.DataUrls;
import com.calmero.floralessence.commons.UserDefault;
import com.calmero.floralessence.models.AccountObject;
import com.calmero.floralessence.models.CartObject;
import com.calmero.floralessence.models.OrderObject;
import com.calmero.floralessence.models.ProductObject;
import com.calmero.floralessence.models.UserInfoObject;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProductDetailActivity extends AppCompatActivity {

    /**
     * Prefix for every displayed price. It starts from the string resource, and onCreate replaces
     * it with the stored user's sign when that sign is non-empty.
     */
    private String currencySymbol;
    private TextView price;
    private TextView qty;
    /**
     * Quantity copied into orders and cart entries. It starts at 1, and the minus button never
     * takes it below 1.
     */
    private int currentQty = 1;
    /**
     * Index of the chosen value in each attribute list. The default 0 matches the first button,
     * which dynamicButton preselects; button clicks overwrite it.
     */
    private int attr1ValIndex = 0;
    private int attr2ValIndex = 0;
    private int attr3ValIndex = 0;
    /**
     * Shared with getParams: true means the next attribute button starts a new row under
     * belowView. dynamicButton sets it at the start of each group and whenever a row would
     * overflow.
     */
    private boolean isNewLine = true;
    /**
     * Anchor for the next row or block. It holds qtyTitle, then row-starting buttons, then each
     * group's split line. Attribute labels and the buy button are placed below it, so views must
     * be created in order.
     */
    private View belowView;
    private ProductObject productObject;
    /**
     * Shown price without the symbol. Orders and cart entries copy it, and it changes when a
     * first-attribute button that has its own price is chosen.
     */
    private String currentPrice;
    private ProgressDialog progressDialog;
    private RelativeLayout successLayout;

    /**
     * Message code that the cart image callback sends to the handler. The next two are result
     * codes passed to setResult when the screen closes.
     */
    private static final int ADD_TO_CART_SUCCESS = 1;
    private static final int CHANGE_TAB_TO_CART = 2;
    private static final int REFRESH_SHOPPING_CART_COUNT = 3;

    /**
     * Buttons of each attribute group in list order. A button's position here is the index stored
     * when it is clicked.
     */
    private List<Button> attr1buttons = new ArrayList<>();
    private List<Button> attr2buttons = new ArrayList<>();
    private List<Button> attr3buttons = new ArrayList<>();
    /**
     * Per-value prices for the first attribute. It is null when the price string is empty, and the
     * first group's click handler then leaves the price alone.
     */
    private List<String> attr1PriceList = new ArrayList<>();  //记录第一项属性选择后的价格，如果有填写

    /**
     * Runs the add-to-cart success steps on the activity. It reaches the activity only through a
     * weak reference, so a queued message does not keep a finished activity reachable; if the
     * activity is gone, the message is dropped.
     */
    private static class HandlerClass extends Handler {

        private final WeakReference<ProductDetailActivity> mTarget;

        private HandlerClass(ProductDetailActivity context) {
            mTarget = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ProductDetailActivity target = mTarget.get();
            // 加入购物车成功后显示成功界面
            if (target != null) {
                if (msg.what == ADD_TO_CART_SUCCESS) {
                    if (target.progressDialog != null) {
                        // 隐藏进度条
                        target.progressDialog.dismiss();
                    }
                    // The dialog is dismissed first so it does not sit over the success panel.
                    target.addToCartSuccess();
                }
            }
        }
    }

    /**
     * Created first in onCreate, before any view exists that could start a cart add.
     */
    private HandlerClass handler;

    /**
     * Kept in a field because Picasso holds Target callbacks only weakly, so a target held nowhere
     * else could be collected before the image arrives. It is created on the first add-to-cart.
     */
    private Target loadtarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_detail);

        handler = new HandlerClass(this);

        currencySymbol = getResources().getString(R.string.currencySymbol);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The bar shows only the up arrow, with title and icon hidden, over the header image.
            Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.bg_header_750, null);
            actionBar.setBackgroundDrawable(d);
        }

        // A missing user info object or an empty sign keeps the resource symbol. An encoding
        // failure is only logged.
        try {
            UserInfoObject userInfoObject = UserInfoObject.readUserInfoObject(this);
            if (userInfoObject != null && !userInfoObject.getDollarSign().isEmpty()) {
                currencySymbol = userInfoObject.getDollarSign();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Without the PRODUCT_OBJECT extra, the inflated layout stays empty of product data, and
        // no button handlers are attached.
        if (getIntent().getStringExtra("PRODUCT_OBJECT") != null) {
            //传递过来的ProductObject对象
            productObject = new Gson().fromJson(getIntent().getStringExtra("PRODUCT_OBJECT"), ProductObject.class);

            //先获取显示出图片
            displayImage(initProductImageList(productObject));

            //再显示商品的内容，属性等，需要按照顺序来添加，后面的元素依赖前面元素的位置
            displayContent(productObject);
        }
    }

    // 处理页面上一些UI的控件事件
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up item is handled: it closes with REFRESH_SHOPPING_CART_COUNT, the same result
        // as the browse button on the success panel. True is returned for every item, marking each
        // one as consumed.
        switch (item.getItemId()) {
            // 返回按钮
            case android.R.id.home:
                Intent intent = new Intent();
                setResult(REFRESH_SHOPPING_CART_COUNT, intent);
                finish();
                break;
        }
        return true;
    }

    /**
     * Feeds the gallery URLs to a fragment pager and binds the dot indicator to it. The indicator
     * is brought to the front so it draws over the pager, and it is hidden with 0 or 1 images
     * since there is nothing to page through.
     */
    private void displayImage(List<String> list) {
        ViewPager pager = (ViewPager) findViewById(R.id.productDetailViewPager);
        ProductSlidePageAdapter pagerAdapter = new ProductSlidePageAdapter(getSupportFragmentManager(), list);
        pager.setAdapter(pagerAdapter);
        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.productDetailIndicator);
        indicator.setViewPager(pager);
        indicator.bringToFront();
        if (list.size() < 2) {
            indicator.setVisibility(View.GONE);
        } else {
            indicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds everything below the gallery, top to bottom. Each attribute label, the buy row, split
     * line, description and images are anchored by id below a view created just before, so
     * reordering steps breaks the layout chain.
     */
    private void displayContent(final ProductObject productObject) {
        //先插入所有基本属性信息，比如title，price，qty等
        TextView title = (TextView) findViewById(R.id.productDetailTitle);
        price = (TextView) findViewById(R.id.productDetailPrice);
        TextView qtyTitle = (TextView) findViewById(R.id.productDetailQtyTitle);
        qty = (TextView) findViewById(R.id.productDetailQty);
        final Button plusBtn = (Button) findViewById(R.id.productDetailPlusBtn);
        final Button minusBtn = (Button) findViewById(R.id.productDetailMinusBtn);
        // Quantity starts at 1, so minus starts disabled; each plus tap enables it again.
        minusBtn.setEnabled(false);
        plusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                minusBtn.setEnabled(true);
                currentQty += 1;
                qty.setText(String.valueOf(currentQty));
            }
        });
        // Example: at 2, a tap lowers the quantity to 1 and minus stays enabled; the next tap
        // keeps 1 and disables minus.
        minusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //数量小于2时不再减少
                if (currentQty >= 2) {
                    currentQty -= 1;
                    qty.setText(String.valueOf(currentQty));
                } else {
                    minusBtn.setEnabled(false);
                }
            }
        });

        title.setText(productObject.getTitle());
        String productPrice = productObject.getPrice();
        // Starting price is the first entry of AttrPrice1 when that is set, else the base price.
        // "15,18" gives 15 and "20" gives 20. With ",18" the comma is at index 0, so the base
        // price is kept.
        if (productObject.getAttrPrice1() != null && !productObject.getAttrPrice1().isEmpty()) {
            //只有需要判断时才需要这些判断
            if (productObject.getAttrPrice1().contains(",")) {
                //多个值，只取第一项
                int first_comma_index = productObject.getAttrPrice1().indexOf(",");
                if (first_comma_index > 0) {
                    productPrice = productObject.getAttrPrice1().substring(0, first_comma_index);
                }
            } else {
                //只有一项，直接取后台传过来的值进行显示
                productPrice = productObject.getAttrPrice1();
            }
        }
        //上面判断完后，如果还是空的话，则赋值为0
        if (productPrice.isEmpty()) {
            // Reached when there is no attribute price and the base price is empty; the page then
            // shows 0.
            productPrice = "0";
            currentPrice = "0";
        }

        price.setText(currencySymbol + productPrice);
        currentPrice = productPrice;

        qty.setText("1");

        // Each list is null when its string is empty, and the later null checks rely on that. The
        // price list made just below follows the same rule.
        final List<String> attr1ValList = initAttrValList(productObject.getAttrValue1());
        final List<String> attr2ValList = initAttrValList(productObject.getAttrValue2());
        final List<String> attr3ValList = initAttrValList(productObject.getAttrValue3());
        //并且这里还需要初始化如果有第一项属性有价格差异存在，则存下价格差异供选中后，显示量使用
        attr1PriceList = initAttrValList(productObject.getAttrPrice1());

        //最后设置qtyTitle为belowView，用于后续的其它元素的配置，依次为基础
        belowView = qtyTitle;

        //列出所有的属性值和其对应的名称
        //1.如果有第一条属性值，则依次加入
        //2.如果有第二条属性值，则同上
        //3.如果有第三条属性值，则同上
        //4.如果没有，就直接进入购买按钮阶段
        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.productDetailLayout);
        // Groups nest: group 2 appears only when group 1 exists, and group 3 only when group 2
        // exists. The id base 100, 200 or 300 also tells dynamicButton which index field a click
        // updates.
        if (attr1ValList != null && attr1ValList.size() > 0) {
            //属性按钮的ID从100开始
            int attr1Start_id = 100;

            // With a name, a "Name:" label goes under qtyTitle and the buttons go under the label.
            // Without a name, the buttons go straight under qtyTitle.
            if (!productObject.getAttrName1().isEmpty()) {
                TextView attr1TextView = new TextView(this);
                //先添加属性名称，再添加对应的属性值按钮
                attr1TextView.setLayoutParams(getAttrNameParams(qtyTitle));
                attr1TextView.setText(productObject.getAttrName1() + ":");
                attr1TextView.setTextColor(ContextCompat.getColor(this, R.color.minorColor));
                attr1TextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                attr1TextView.setId(R.id.productDetailAttrName1);
                layout.addView(attr1TextView);
                dynamicButton(attr1ValList, attr1TextView, attr1Start_id, attr1buttons);
            } else {
                dynamicButton(attr1ValList, qtyTitle, attr1Start_id, attr1buttons);
            }

            //只有存在第一项属性时才处理第二项属性
            if (attr2ValList != null && attr2ValList.size() > 0) {
                // From here on belowView is group 1's split line, set by the dynamicButton call
                // above, so group 2 starts under it.
                int attr2Start_id = 200;

                if (!productObject.getAttrName2().isEmpty()) {
                    TextView attr2TextView = new TextView(this);
                    //先添加属性名称，再添加对应的属性值按钮
                    attr2TextView.setLayoutParams(getAttrNameParams(belowView));
                    attr2TextView.setText(productObject.getAttrName2() + ":");
                    attr2TextView.setTextColor(ContextCompat.getColor(this, R.color.minorColor));
                    attr2TextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    attr2TextView.setId(R.id.productDetailAttrName2);
                    layout.addView(attr2TextView);
                    dynamicButton(attr2ValList, attr2TextView, attr2Start_id, attr2buttons);
                } else {
                    dynamicButton(attr2ValList, belowView, attr2Start_id, attr2buttons);
                }

                if (attr3ValList != null && attr3ValList.size() > 0) {
                    int attr3Start_id = 300;

                    if (!productObject.getAttrName3().isEmpty()) {
                        TextView attr3TextView = new TextView(this);
                        //先添加属性名称，再添加对应的属性值按钮
                        attr3TextView.setLayoutParams(getAttrNameParams(belowView));
                        attr3TextView.setText(productObject.getAttrName3() + ":");
                        attr3TextView.setTextColor(ContextCompat.getColor(this, R.color.minorColor));
                        attr3TextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        attr3TextView.setId(R.id.productDetailAttrName3);
                        layout.addView(attr3TextView);
                        dynamicButton(attr3ValList, attr3TextView, attr3Start_id, attr3buttons);
                    } else {
                        dynamicButton(attr3ValList, belowView, attr3Start_id, attr3buttons);
                    }
                }
            }
        }

        //接下来就是添加："立即购买"，和"加入购物车"按钮了
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Screen width in dp. For example, 1080 px at density 3 gives 360.
        int screenWidth = (int) (dm.widthPixels / dm.density);

        RelativeLayout.LayoutParams buyParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Below the last attribute split line, or below qtyTitle when there are no attributes.
        buyParams.addRule(RelativeLayout.BELOW, belowView.getId());
        buyParams.setMargins(dpToInt((float) 30.0), dpToInt((float) 20.0), 0, 0);

        Button buyItNowBtn = new Button(this);
        buyItNowBtn.setBackgroundResource(R.drawable.selector_btn_text);
        buyItNowBtn.setText(R.string.buy_it_now);
        buyItNowBtn.setTextColor(ContextCompat.getColorStateList(this, R.color.selector_color_btn_text));
        buyItNowBtn.setMinimumHeight(0);
        buyItNowBtn.setSingleLine(true);
        // Two buttons share this row, each after a 30 dp margin and each (width - 90) / 2 dp wide.
        // At 360 dp that is 135 dp each: 30 + 135 + 30 + 135 = 330, leaving 30 dp on the right.
        buyItNowBtn.setWidth(dpToInt((float) (screenWidth - 90)) / 2);
        buyItNowBtn.setHeight(dpToInt((float) 36.0));
        buyItNowBtn.setLayoutParams(buyParams);
        buyItNowBtn.setId(R.id.buyItNowBtn);
        layout.addView(buyItNowBtn);

        buyItNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the current selection straight to order creation as a one-item list,
                // bypassing the stored cart. Attribute values stay empty for groups whose list is
                // null.
                try {
                    String user_id = UserDefault.fromBase64String(DataUrls.getUserId());
                    List<OrderObject> orderList = new ArrayList<>();
                    OrderObject orderObject = new OrderObject();
                    orderObject.setProduct_id(productObject.getProduct_id());
                    orderObject.setProductTitle(productObject.getTitle());
                    orderObject.setPrice(currentPrice);
                    orderObject.setQty(String.valueOf(currentQty));
                    orderObject.setAttrVal1("");
                    orderObject.setAttrVal2("");
                    orderObject.setAttrVal3("");
                    if (attr1ValList != null) {
                        // The stored index is in range because it only changes through buttons
                        // built from this same list.
                        orderObject.setAttrVal1(attr1ValList.get(attr1ValIndex));
                    }
                    if (attr2ValList != null) {
                        orderObject.setAttrVal2(attr2ValList.get(attr2ValIndex));
                    }
                    if (attr3ValList != null) {
                        orderObject.setAttrVal3(attr3ValList.get(attr3ValIndex));
                    }
                    orderObject.setUser_id(user_id);
                    orderObject.setImgPath("");
                    orderObject.setImgUrl(productObject.getImgUrl0());
                    orderList.add(orderObject);

                    AccountObject accountObject = AccountObject.readAccountObject(ProductDetailActivity.this);
                    // A stored account with a customer id opens MakeOrderActivity with the list as
                    // JSON. With no stored account, the login screen opens, flagged as coming from
                    // buy-it-now. An account with an empty customer id opens neither.
                    if (accountObject != null) {
                        if (accountObject.getCustomer_id() != null && !accountObject.getCustomer_id().isEmpty()) {
                            String orderListDataStr = new Gson().toJson(orderList);
                            Intent intent = new Intent(ProductDetailActivity.this, MakeOrderActivity.class);
                            intent.putExtra("orderListData", orderListDataStr);
                            startActivity(intent);
                        }
                    } else {
                        Intent intent = new Intent(ProductDetailActivity.this, LoginActivity.class);
                        intent.putExtra("isFromBuyItNow", "yes");
                        startActivity(intent);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

        RelativeLayout.LayoutParams addToCartParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Top-aligned with the buy button and placed to its right, so the two form one row.
        addToCartParams.addRule(RelativeLayout.ALIGN_TOP, buyItNowBtn.getId());
        addToCartParams.addRule(RelativeLayout.RIGHT_OF, buyItNowBtn.getId());
        addToCartParams.setMargins(dpToInt((float) 30.0), 0, 0, 0);

        final Button addToCartBtn = new Button(this);
        addToCartBtn.setBackgroundResource(R.drawable.selector_btn_text);
        addToCartBtn.setText(R.string.add_to_cart);
        addToCartBtn.setTextColor(ContextCompat.getColorStateList(this, R.color.selector_color_btn_text));
        addToCartBtn.setMinimumHeight(0);
        addToCartBtn.setSingleLine(true);
        addToCartBtn.setWidth(dpToInt((float) (screenWidth - 90)) / 2);
        addToCartBtn.setHeight(dpToInt((float) 36.0));
        addToCartBtn.setLayoutParams(addToCartParams);
        addToCartBtn.setId(R.id.addToCartBtn);
        layout.addView(addToCartBtn);

        addToCartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Further taps are ignored while the image loads and the entry is written, so one
                // tap adds one entry.
                addToCartBtn.setClickable(false);
                //需要处理相关的不同情况了，都在此处汇总，一次性处理好
                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 显示进度条
                        progressDialog = new ProgressDialog(ProductDetailActivity.this);
                        // progressDialog is a field so the handler can dismiss it when the cart
                        // write finishes.
                        progressDialog.setTitle(R.string.loading);
                        progressDialog.show();

                        // The entry stores the parsed lists and chosen indices as well as the raw
                        // value and price strings. This lets the cart show the choices and the
                        // price for each value again.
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
                        //并且设置属性对应的价格差异存在条件，用于选定后显示价格使用
                        cartObject.setAttr1PriceList(attr1PriceList);
                        cartObject.setImgUrl(productObject.getImgUrl0());
                        //以下保存原始的属性值和价格字符串
                        cartObject.setAttr1ValString(productObject.getAttrValue1());
                        cartObject.setAttr2ValString(productObject.getAttrValue2());
                        cartObject.setAttr3ValString(productObject.getAttrValue3());
                        cartObject.setAttr1PriceString(productObject.getAttrPrice1());
                        if (attr1ValList != null) {
                            cartObject.setAttr1Val(attr1ValList.get(attr1ValIndex));
                            cartObject.setAttr1Index(attr1ValIndex);
                        }
                        if (attr2ValList != null) {
                            cartObject.setAttr2Val(attr2ValList.get(attr2ValIndex));
                            cartObject.setAttr2Index(attr2ValIndex);
                        }
                        if (attr3ValList != null) {
                            cartObject.setAttr3Val(attr3ValList.get(attr3ValIndex));
                            cartObject.setAttr3Index(attr3ValIndex);
                        }

                        // Nothing is stored until the image downloads; loadBitmapIntoCartObject
                        // writes the entry and signals success.
                        loadBitmapIntoCartObject(DataUrls.getProductImgUrl(productObject.getImgUrl0()), cartObject);
                    }
                });
            }
        });

        // A sold-out flag of "Y" (any case) keeps both buttons visible but disables them and swaps
        // in the disabled background.
        if (productObject.getIsSoldOut().equalsIgnoreCase("Y")) {
            buyItNowBtn.setEnabled(false);
            buyItNowBtn.setBackgroundResource(R.drawable.selector_btn_text_disable);
            addToCartBtn.setEnabled(false);
            addToCartBtn.setBackgroundResource(R.drawable.selector_btn_text_disable);
        }

        //添加下线线段
        View splitLineView = new View(this);
        RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // A 2 dp rule under the button row; the description is anchored to its id.
        viewParams.addRule(RelativeLayout.BELOW, buyItNowBtn.getId());
        viewParams.setMargins(0, dpToInt((float) 20.0), 0, 0);
        viewParams.height = dpToInt((float) 2.0);
        splitLineView.setLayoutParams(viewParams);
        splitLineView.setBackgroundColor(ContextCompat.getColor(this, R.color.majorColor));
        splitLineView.setId(R.id.productDetailSpiltLine);
        layout.addView(splitLineView);

        //添加product的基本介绍文字
        TextView desTextView = new TextView(this);
        RelativeLayout.LayoutParams desParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        desParams.addRule(RelativeLayout.BELOW, R.id.productDetailSpiltLine);
        desParams.setMargins(dpToInt((float) 15.0), dpToInt((float) 15.0), dpToInt((float) 15.0), 0);
        desTextView.setLayoutParams(desParams);
        // The description sits 15 dp inside each side and gives the first description image its
        // anchor.
        String productDescription = productObject.getDescription();
        desTextView.setText(productDescription);
        desTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        desTextView.setTextColor(ContextCompat.getColor(this, R.color.minorColor));
        desTextView.setId(R.id.productDetailDesTextView);
        layout.addView(desTextView);

        //接下来的图片异步显示，显示需要按照顺序进行显示，不能是下一个随机地去显示完了
        Handler uiHandler = new Handler(Looper.getMainLooper());
        //如果图片1存在，则进行显示
        if (!productObject.getImgDesUrl1().isEmpty()) {
            // Description images form a chain: each is placed below the previous one by id and is
            // added only if the previous one was. An empty URL 1 therefore hides images 2 to 4
            // even when they are set. Each is screen width and 550 dp tall. Its Picasso load is
            // posted to the main looper and shows the placeholder while loading and on error.
            final ImageView imgDes1 = new ImageView(this);
            RelativeLayout.LayoutParams imgDes1Params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            imgDes1Params.addRule(RelativeLayout.BELOW, R.id.productDetailDesTextView);
            imgDes1Params.setMargins(0, dpToInt((float) 15.0), 0, 0);
            imgDes1Params.width = dpToInt(screenWidth);
            imgDes1Params.height = dpToInt((float) 550.0);
            imgDes1.setLayoutParams(imgDes1Params);
            imgDes1.setId(R.id.productDetailDesImg1);
            layout.addView(imgDes1);
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Picasso.with(ProductDetailActivity.this).load(DataUrls.getProductDesImgUrl(productObject.getImgDesUrl1()))
                            .placeholder(R.drawable.placehold_product_detail).error(R.drawable.placehold_product_detail).into(imgDes1);
                }
            });


            //如果图片2存在，则在图片1的后面再显示
            if (!productObject.getImgDesUrl2().isEmpty()) {
                // Anchored under image 1 with a 2 dp gap; images 3 and 4 repeat this pattern under
                // their predecessor.
                final ImageView imgDes2 = new ImageView(this);
                RelativeLayout.LayoutParams imgDes2Params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                imgDes2Params.addRule(RelativeLayout.BELOW, R.id.productDetailDesImg1);
                imgDes2Params.setMargins(0, dpToInt((float) 2.0), 0, 0);
                imgDes2Params.width = dpToInt(screenWidth);
                imgDes2Params.height = dpToInt((float) 550.0);
                imgDes2.setLayoutParams(imgDes2Params);
                imgDes2.setId(R.id.productDetailDesImg2);
                layout.addView(imgDes2);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Picasso.with(ProductDetailActivity.this).load(DataUrls.getProductDesImgUrl(productObject.getImgDesUrl2()))
                                .placeholder(R.drawable.placehold_product_detail).error(R.drawable.placehold_product_detail).into(imgDes2);
                    }
                });


                //如果图片3存在，则在图片2的后面再显示
                if (!productObject.getImgDesUrl3().isEmpty()) {
                    final ImageView imgDes3 = new ImageView(this);
                    RelativeLayout.LayoutParams imgDes3Params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    imgDes3Params.addRule(RelativeLayout.BELOW, R.id.productDetailDesImg2);
                    imgDes3Params.setMargins(0, dpToInt((float) 2.0), 0, 0);
                    imgDes3Params.width = dpToInt(screenWidth);
                    imgDes3Params.height = dpToInt((float) 550.0);
                    imgDes3.setLayoutParams(imgDes3Params);
                    imgDes3.setId(R.id.productDetailDesImg3);
                    layout.addView(imgDes3);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Picasso.with(ProductDetailActivity.this).load(DataUrls.getProductDesImgUrl(productObject.getImgDesUrl3()))
                                    .placeholder(R.drawable.placehold_product_detail).error(R.drawable.placehold_product_detail).into(imgDes3);
                        }
                    });


                    //如果图片4存在，则在图片3的后面再显示
                    if (!productObject.getImgDesUrl4().isEmpty()) {
                        final ImageView imgDes4 = new ImageView(this);
                        RelativeLayout.LayoutParams imgDes4Params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        imgDes4Params.addRule(RelativeLayout.BELOW, R.id.productDetailDesImg3);
                        imgDes4Params.setMargins(0, dpToInt((float) 2.0), 0, 0);
                        imgDes4Params.width = dpToInt(screenWidth);
                        imgDes4Params.height = dpToInt((float) 550.0);
                        imgDes4.setLayoutParams(imgDes4Params);
                        imgDes4.setId(R.id.productDetailDesImg4);
                        layout.addView(imgDes4);
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Picasso.with(ProductDetailActivity.this).load(DataUrls.getProductDesImgUrl(productObject.getImgDesUrl4()))
                                        .placeholder(R.drawable.placehold_product_detail).error(R.drawable.placehold_product_detail).into(imgDes4);
                            }
                        });

                    }
                }
            }
        }

    }

    /**
     * Gallery URLs in slot order 1 to 5, skipping empty slots. imgUrl0 is not part of the gallery;
     * it is used for the order, the cart entry and the cart image.
     */
    private List<String> initProductImageList(ProductObject object) {
        List<String> imgUrlList = new ArrayList<>();
        if (!object.getImgUrl1().isEmpty()) {
            imgUrlList.add(object.getImgUrl1());
        }
        if (!object.getImgUrl2().isEmpty()) {
            imgUrlList.add(object.getImgUrl2());
        }
        if (!object.getImgUrl3().isEmpty()) {
            imgUrlList.add(object.getImgUrl3());
        }
        if (!object.getImgUrl4().isEmpty()) {
            imgUrlList.add(object.getImgUrl4());
        }
        if (!object.getImgUrl5().isEmpty()) {
            imgUrlList.add(object.getImgUrl5());
        }

        return imgUrlList;
    }

    /**
     * Splits a comma list: "Red,Blue" gives [Red, Blue]. An empty string splits into one empty
     * item and becomes null, meaning no values. split drops trailing empty items, so "10,12,"
     * gives two items, while "10,,12" keeps its empty middle item. Arrays.asList returns a
     * fixed-size list.
     */
    private List<String> initAttrValList(String attrVal) {
        List<String> list = Arrays.asList(attrVal.split(","));
        if (list.size() == 1 && list.get(0).isEmpty()) {
            list = null;
        }
        return list;
    }

    /**
     * Adds one button per value for a group, flowing left to right and wrapping to new rows, then
     * adds a thin split line under the last button. That line becomes belowView for whatever
     * follows. The first button is preselected to match the default index 0.
     */
    private void dynamicButton(List<String> list, View startView, int button_id, List<Button> buttons) {
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.productDetailLayout);
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = (int) (dm.widthPixels / dm.density);
        final String currentAttr;
        // The id base names the group: 200 selects attr2, 300 selects attr3, and any other base
        // selects attr1.
        if (button_id == 200) {
            currentAttr = "attr2";
        } else if (button_id == 300) {
            currentAttr = "attr3";
        } else {
            currentAttr = "attr1";
        }
        //第一个按钮总是另起一行
        isNewLine = true;
        // isNewLine and belowView are reset per group, so the first button goes under startView
        // rather than beside the previous group's last button. This placeholder is read only when
        // a button continues a row, which never happens for the first button.
        Button lastBtn = new Button(this);
        belowView = startView;
        // Used width of the current row in px, starting with a 15 dp left margin.
        int totalWidth = dpToInt((float) 15.0);
        Paint paint = new Paint();
        paint.setTextSize((float) 13.0);
        for (int i = 0; i < list.size(); i++) {
            // Adds the loop index to the running id, so ids increase within the group and stay
            // distinct; the click handler matches buttons by these ids.
            button_id += i;
            String str = list.get(i);
            // Text width measured with a Paint at size 13, used to size the button.
            float btnWidth = paint.measureText(str, 0, str.length());
            // Each button costs 20 + text width + a 15 dp gap. At density 2 on a 360 dp screen
            // (720 px): start at 30, and four buttons with text width 40 add 150 each, reaching
            // 630 with 90 px free. A fifth reaches 780, leaving less than 6 px, so it wraps and
            // the total restarts at 30 + 150 = 180.
            totalWidth += dpToInt((float) 20.0 + btnWidth + (float) 15.0);
            if (dpToInt(screenWidth) - totalWidth < dpToInt((float) 3.0)) {  //为什么是3呢？因为如果大于等于3是没问题的，但如果是0或小于的话，
                // 则说明是溢出，则要单起一行
                isNewLine = true;
                totalWidth = dpToInt((float) 15.0) + dpToInt((float) 20.0 + btnWidth + (float) 15.0);
            }
            final Button button = new Button(this);
            button.setBackgroundResource(R.drawable.selector_btn_attr_value);
            button.setText(str);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            button.setTextColor(ContextCompat.getColorStateList(this, R.color.selector_color_btn_attr));
            button.setMinimumHeight(0);
            button.setMinimumWidth(0);
            button.setSingleLine(true);
            button.setWidth(dpToInt((float) 20.0 + btnWidth));
            button.setHeight(dpToInt((float) 25.0));
            button.setId(button_id);
            // getParams reads and updates isNewLine and belowView, so it must run for each button
            // in list order.
            button.setLayoutParams(getParams(button, lastBtn));
            layout.addView(button);
            lastBtn = button;
            buttons.add(button);
            if (i == 0) {
                button.setSelected(true);
            }

            //如果是最后一个，加个底部线
            if (i == list.size() - 1) {
                //添加下线线段
                View splitLineView = new View(this);
                // A 1 dp line, 15 dp below the last button, separating this group from what
                // follows.
                RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                viewParams.addRule(RelativeLayout.BELOW, button.getId());
                viewParams.setMargins(0, dpToInt((float) 15.0), 0, 0);
                viewParams.height = dpToInt((float) 1.0);
                splitLineView.setLayoutParams(viewParams);
                splitLineView.setBackgroundColor(ContextCompat.getColor(this, R.color.slightlyGray));
                // Defaults to group 1's id and is replaced for groups 2 and 3. Later groups'
                // labels anchor to belowView, which is set to this line.
                splitLineView.setId(R.id.productDetailAttr1SpiltLine);
                if (currentAttr.equalsIgnoreCase("attr2")) {
                    splitLineView.setId(R.id.productDetailAttr2SpiltLine);
                } else if (currentAttr.equalsIgnoreCase("attr3")) {
                    splitLineView.setId(R.id.productDetailAttr3SpiltLine);
                }
                layout.addView(splitLineView);
                belowView = splitLineView;
            }

            // Deselects every button in the group, reselects the clicked one and stores its
            // position as the group's index. For group 1 the price follows attr1PriceList: a
            // non-empty entry is shown, while an empty entry or an index past the list's end falls
            // back to the base price, or 0 if that is empty. Example: "10,,12" shows 10, then the
            // base price, then 12. With "10,12," the third value's index 2 is past the two-item
            // list, so the base price is shown.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //点中一个后，其它的都要为没有点中才可以
                    for (int i = 0; i < buttons.size(); i++) {
                        Button b = buttons.get(i);
                        b.setSelected(false);
                        //点中一个后，把相关属性的index给到相关的变量中
                        if (b.getId() == v.getId()) {
                            b.setSelected(true);
                            if (currentAttr.equalsIgnoreCase("attr1")) {
                                attr1ValIndex = i;
                                //只有第一项属性有价格差异
                                if (attr1PriceList != null) {
                                    if (attr1PriceList.size() > attr1ValIndex) {
                                        final String priceVal = attr1PriceList.get(attr1ValIndex);
                                        if (!priceVal.isEmpty()) {
                                            // Posted to the main looper, so the price and
                                            // currentPrice update after this click handler
                                            // returns.
                                            Handler uiHandler = new Handler(Looper.getMainLooper());
                                            uiHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    price.setText(currencySymbol + priceVal);
                                                    currentPrice = priceVal;
                                                }
                                            });
                                        } else {
                                            Handler uiHandler = new Handler(Looper.getMainLooper());
                                            uiHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    //如果数组中对应的索引值为空，则显示原始的价格
                                                    if (productObject.getPrice().equalsIgnoreCase("")) {
                                                        price.setText(currencySymbol + "0");
                                                        currentPrice = "0";
                                                    } else {
                                                        price.setText(currencySymbol + productObject.getPrice());
                                                        currentPrice = productObject.getPrice();
                                                    }
                                                }
                                            });
                                        }
                                    } else {
                                        Handler uiHandler = new Handler(Looper.getMainLooper());
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                //如果数组大小不足，意味着点中了没有价格的选项，同样回归原始价格
                                                if (productObject.getPrice().equalsIgnoreCase("")) {
                                                    price.setText(currencySymbol + "0");
                                                    currentPrice = "0";
                                                } else {
                                                    price.setText(currencySymbol + productObject.getPrice());
                                                    currentPrice = productObject.getPrice();
                                                }
                                            }
                                        });
                                    }
                                }
                            } else if (currentAttr.equalsIgnoreCase("attr2")) {
                                attr2ValIndex = i;
                            } else if (currentAttr.equalsIgnoreCase("attr3")) {
                                attr3ValIndex = i;
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds a full-screen panel over the page with the success picture and two buttons, then
     * slides it up from below the screen. It is called through the handler after the cart list is
     * stored.
     */
    private void addToCartSuccess() {
        //添加成功后要显示一个新的界面，有两个按钮，一个是继续浏览，一个是结算
        successLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        successLayout.setLayoutParams(params);
        successLayout.setId(R.id.addToCartSuccessLayout);
        //先将该界面的背景设定到与最外层的背景一致，遮住底下的几层界面
        successLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.defaultBackground));

        //添加图片提示
        ImageView imageView = new ImageView(this);
        imageView.setBackgroundResource(R.drawable.img_add_success);
        RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        imgParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        imgParams.setMargins(0, dpToInt((float) 90.0), 0, 0);
        imgParams.width = dpToInt((float) 180.0);
        imgParams.height = dpToInt((float) 237.0);
        imageView.setId(R.id.addToCartSuccessImg);
        imageView.setLayoutParams(imgParams);
        successLayout.addView(imageView);

        //添加浏览按钮
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = (int) (dm.widthPixels / dm.density);
        int screenHeight = (int) (dm.heightPixels / dm.density);

        RelativeLayout.LayoutParams browsingParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        browsingParams.addRule(RelativeLayout.BELOW, imageView.getId());
        browsingParams.setMargins(dpToInt((float) 30.0), dpToInt((float) 20.0), 0, 0);

        Button browsingBtn = new Button(this);
        browsingBtn.setBackgroundResource(R.drawable.selector_btn_text);
        browsingBtn.setText(R.string.browsing);
        browsingBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        browsingBtn.setTextColor(ContextCompat.getColorStateList(this, R.color.selector_color_btn_text));
        browsingBtn.setMinimumHeight(0);
        browsingBtn.setSingleLine(true);
        browsingBtn.setWidth(dpToInt((float) (screenWidth - 90)) / 2);
        browsingBtn.setHeight(dpToInt((float) 36.0));
        browsingBtn.setLayoutParams(browsingParams);
        browsingBtn.setId(R.id.browsingBtn);
        successLayout.addView(browsingBtn);

        browsingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //直接关闭自己这个界面就行了
                Intent intent = new Intent();
                // Closes with REFRESH_SHOPPING_CART_COUNT, the same result the up button sends.
                setResult(REFRESH_SHOPPING_CART_COUNT, intent);
                finish();
            }
        });

        //添加结算按钮
        RelativeLayout.LayoutParams checkOutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        checkOutParams.addRule(RelativeLayout.ALIGN_TOP, browsingBtn.getId());
        checkOutParams.addRule(RelativeLayout.RIGHT_OF, browsingBtn.getId());
        checkOutParams.setMargins(dpToInt((float) 30.0), 0, 0, 0);

        Button checkOutBtn = new Button(this);
        checkOutBtn.setBackgroundResource(R.drawable.selector_btn_text);
        checkOutBtn.setText(R.string.check_out);
        checkOutBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        checkOutBtn.setTextColor(ContextCompat.getColorStateList(this, R.color.selector_color_btn_text));
        checkOutBtn.setMinimumHeight(0);
        checkOutBtn.setSingleLine(true);
        checkOutBtn.setWidth(dpToInt((float) (screenWidth - 90)) / 2);
        checkOutBtn.setHeight(dpToInt((float) 36.0));
        checkOutBtn.setLayoutParams(checkOutParams);
        checkOutBtn.setId(R.id.checkOutBtn);
        successLayout.addView(checkOutBtn);

        checkOutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //只返回切换到购物车的标记
                Intent intent = new Intent();
                // Closes with CHANGE_TAB_TO_CART instead, so the caller can tell checkout apart
                // from browsing.
                setResult(CHANGE_TAB_TO_CART, intent);
                finish();
            }
        });

        // Added to the outer parent rather than productDetailLayout, so the panel covers the whole
        // page.
        RelativeLayout parentLayout = (RelativeLayout) findViewById(R.id.productDetailParentLayout);
        parentLayout.addView(successLayout);

        //添加动画，上拉动画
        TranslateAnimation a = new TranslateAnimation(Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, dpToInt(screenHeight + 48),
                Animation.ABSOLUTE, 0);

        // The panel starts screenHeight + 48 dp below its place and reaches 0 after 500 ms. On a
        // 640 dp tall screen at density 2, the start offset is 688 × 2 = 1376 px.
        a.setDuration(500);
        a.setFillAfter(false);  //不需要进行位置保存，新加入的界面就是屏幕显示大小
        a.setAnimationListener(new MyAnimationListener());
        successLayout.startAnimation(a);
    }

    private class MyAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Clears the finished animation and requests layout, so the panel stays at its
            // laid-out full-screen position.
            successLayout.clearAnimation();
            successLayout.requestLayout();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Converts dp to px by multiplying by the density and truncating: 15 dp at density 2.75 is
     * 41.25, giving 41.
     */
    private int dpToInt(float dp) {
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        return (int) (dm.density * dp);
    }

    /*
    因为手机尺寸大小的不同，我们的属性按钮和相应的值往往不能在同一行里面完全显示
    那么属性值就需要排到下一行去，那么这里就要检查他是不是需要换行了，是的话，就需要做相应的处理了
    而且每次换行时，都需要将当前按钮放入全局的belowView中
     */
    private RelativeLayout.LayoutParams getParams(Button btn, View rightView) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // A new row goes below belowView, lines up with qtyTitle's start and drops 15 dp. This
        // button then becomes belowView, so a later wrap goes under this row. Otherwise the button
        // sits 15 dp right of the previous one, top-aligned with it.
        if (isNewLine) {
            //如果是新的一行，肯定是要在下面一行，紧挨着到左边界
            params.addRule(RelativeLayout.BELOW, belowView.getId());
            //ALIGN_START从android 4.2开始才支持，更早的设备使用ALIGN_LEFT
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.addRule(RelativeLayout.ALIGN_START, R.id.productDetailQtyTitle);
            } else {
                params.addRule(RelativeLayout.ALIGN_LEFT, R.id.productDetailQtyTitle);
            }
            params.setMargins(0, dpToInt((float) 15.0), 0, 0);
            //刷新belowView变量
            belowView = btn;
            isNewLine = false;
        } else {
            //不是新的一行，就显示在前一个按钮的旁边
            params.addRule(RelativeLayout.RIGHT_OF, rightView.getId());
            params.addRule(RelativeLayout.ALIGN_TOP, rightView.getId());
            params.setMargins(dpToInt((float) 15.0), 0, 0, 0);
        }

        return params;
    }

    /**
     * Full-width label placed below the given view, 15 dp down and aligned with qtyTitle's start,
     * the same left edge that row-starting attribute buttons use.
     */
    private RelativeLayout.LayoutParams getAttrNameParams(View theBelowView) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        params.addRule(RelativeLayout.BELOW, theBelowView.getId());
        //ALIGN_START从android 4.2开始才支持，更早的设备使用ALIGN_LEFT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.ALIGN_START, R.id.productDetailQtyTitle);
        } else {
            params.addRule(RelativeLayout.ALIGN_LEFT, R.id.productDetailQtyTitle);
        }
        params.setMargins(0, dpToInt((float) 15.0), 0, 0);

        return params;
    }

    /**
     * Downloads the image into loadtarget. When the bitmap arrives, it is saved to internal
     * storage under the product id and its path is set on the entry. The entry is then appended to
     * the stored cart list, or to a new list if none is stored, and ADD_TO_CART_SUCCESS goes to
     * the handler. The failure and prepare callbacks do nothing.
     */
    private void loadBitmapIntoCartObject(String url, final CartObject cartObject) {
        if (loadtarget == null) {
            loadtarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    cartObject.setImgPath(UserDefault.saveToInternalStorage(ProductDetailActivity.this,
                            bitmap, productObject.getProduct_id()));

                    // An encoding failure while reading or storing the list is only logged; the
                    // success message below is still sent.
                    try {
                        List<CartObject> list = CartObject.readCartObjectList(ProductDetailActivity.this);
                        if (list == null) {
                            list = new ArrayList<>();
                        }
                        list.add(cartObject);
                        CartObject.storeCartObjectList(ProductDetailActivity.this, list);

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    Message msg = new Message();
                    msg.what = ADD_TO_CART_SUCCESS;
                    handler.sendMessage(msg);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };
        }
        Picasso.with(ProductDetailActivity.this).load(url).into(loadtarget);
    }
}
