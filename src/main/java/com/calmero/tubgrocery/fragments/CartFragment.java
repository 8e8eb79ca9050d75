/*
 * Shows the stored shopping cart as a list, checks it against the stored product data, and keeps a
 * currency-formatted total that the order button passes on. onCreateView settles the currency and
 * calls initCart, which either posts INIT_DATA_SUCCESS to the handler or empties a stale cart; the
 * handler then builds the list with displayCart and the total. Tapping a row opens a sliding edit
 * overlay on a copy of that item. The overlay's attribute rows are laid out by dynamicButton and
 * getParams through the shared belowView and isNewLine fields. Submitting writes the copy back to
 * storage and reruns initCart, while swiping a row removes it and saves the shortened list.
 */
package com.calmero.tubgrocery.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.makeramen.roundedimageview.RoundedImageView;
import com.calmero.tubgrocery.MainActivity;
import com.calmero.tubgrocery.R;
import com.calmero.tubgrocery.activities.LoginActivity;
import com.calmero.tubgrocery.activities.MakeOrderActivity;
import com.calmero.tubgrocery.adapters.CartAdapter;
import com.calmero.tubgrocery.commons.UserDefault;
import com.calmero.tubgrocery.helpers.RLToast;
import com.calmero.tubgrocery.helpers.SwipeDismissListViewTouchListener;
import com.calmero.tubgrocery.models.AccountObject;
import com.calmero.tubgrocery.models.CartObject;
import com.calmero.tubgrocery.models.ProductClientObject;
import com.calmero.tubgrocery.models.ProductObject;
import com.calmero.tubgrocery.models.UserInfoObject;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The overlay's state lives in fields shared by initEditView, dynamicButton, getParams and the
 * animation listeners, so one overlay at a time is expected; the list is disabled while one is
 * open, which keeps it so.
 */
public class CartFragment extends Fragment {

    /**
     * The only message code the handler reacts to; any other what value is ignored.
     */
    private static final int INIT_DATA_SUCCESS = 1;
    /**
     * Result code that, returned for request code 1 by either the order or the login screen, makes
     * onActivityResult refresh the count and switch tabs.
     */
    private static final int REFRESH_SHOPPING_CART_COUNT = 3;

    private Context context;
    private View view;
    private View bgView;
    private View editView;
    private TextView price;
    private TextView attr;
    /**
     * Last total formatted by calculateTotalAmount, without currency; the order button passes it
     * on, and it stays empty until that method first runs.
     */
    private String currentTotal = "";
    /**
     * Set by dynamicButton at the start of each row group and on wrapping, then read and cleared
     * by getParams: true means the next button starts a new row below belowView.
     */
    private boolean isNewLine = true;
    /**
     * The view the next label, button row or submit button is placed below; dynamicButton moves it
     * to each group's divider and getParams to the first button of each row.
     */
    private View belowView;
    /**
     * Chosen index per attribute in the open overlay: seeded from the item in initEditView,
     * changed by button taps, read on submit.
     */
    private int attr1ValIndex = 0;
    private int attr2ValIndex = 0;
    private int attr3ValIndex = 0;
    /**
     * Quantity shown in the overlay; plus and minus change it and submit writes it into the item.
     */
    private int currentQty = 0;
    /**
     * Buttons of each attribute row, which the tap handler walks to deselect the others; emptied
     * when the overlay closes so a reopened overlay starts with none.
     */
    private List<Button> attr1buttons = new ArrayList<>();
    private List<Button> attr2buttons = new ArrayList<>();
    private List<Button> attr3buttons = new ArrayList<>();

    private HandlerClass handler;
    /**
     * Holds the fragment weakly, so a queued message does not keep a destroyed fragment reachable;
     * once it has been collected the message is dropped.
     */
    private static class HandlerClass extends Handler {
        private final WeakReference<CartFragment> mTarget;
        private HandlerClass(CartFragment context) {
            mTarget = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            CartFragment target = mTarget.get();
            if (target == null) return;

            if (msg.what == INIT_DATA_SUCCESS) {
                // A missing or empty cart builds no list, but the total below still runs and shows
                // 0.00.
                if (target.carts != null && target.carts.size() > 0) {
                    target.displayCart(target.carts);
                    ((MainActivity) target.getActivity()).shoppingCartCount();
                }
                target.calculateTotalAmount(target.carts);
            }
        }
    }


    /******************************************************************************************/
    /*  Lifecycle method                                                                      */
    /******************************************************************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        this.view = inflater.inflate(R.layout.fragment_cart, container, false);

        // Created during onCreateView on the main thread, so messages from initCart are handled
        // there after onCreateView returns.
        handler = new HandlerClass(this);
        context = getActivity();
        // Resource defaults; non-empty values from a stored UserInfoObject replace both further
        // down.
        currencyCode = getResources().getString(R.string.currencyCode);
        currencySymbol = getResources().getString(R.string.currencySymbol);
        totalAmount = (TextView) this.view.findViewById(R.id.totalAmount);

        Button order = (Button) this.view.findViewById(R.id.orderBtn);
        order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Three outcomes: no stored account opens login, an account with a null or
                    // empty customer id does nothing, otherwise the stored cart chooses between
                    // the order screen and an error toast.
                    AccountObject accountObject = AccountObject.readAccountObject(context);
                    if(accountObject != null) {
                        if(accountObject.getCustomer_id()==null || accountObject.getCustomer_id().isEmpty()) {
                            //error: do not have a customer_id
                        } else {
                            // The cart is reread from storage rather than taken from the list on
                            // screen, so a null or empty saved cart blocks the order.
                            List<CartObject> list = CartObject.readCartObjectList(context);
                            if(list != null) {
                                if(list.size()>0) {
                                    Intent intent = new Intent(context, MakeOrderActivity.class);
                                    intent.putExtra("totalAmount", currentTotal);
                                    // Request code 1 is shared with the login start;
                                    // onActivityResult treats both returns alike.
                                    startActivityForResult(intent, 1);
                                } else { //shopping cart is empty
                                    RLToast.showToastWithError(context, getResources().getString(R.string.shoppingCartEmpty));
                                }
                            } else { //shopping cart is empty
                                RLToast.showToastWithError(context, getResources().getString(R.string.shoppingCartEmpty));
                            }
                        }
                    } else { // not log in yet
                        Intent intent = new Intent(context, LoginActivity.class);
                        // Marks the login as started from ordering; both started screens are
                        // expected to answer with REFRESH_SHOPPING_CART_COUNT.
                        intent.putExtra("isFromOrder","yes");
                        startActivityForResult(intent, 1);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

        //display cart
        try {
            UserInfoObject userInfoObject = UserInfoObject.readUserInfoObject(context);
            if(userInfoObject != null) {
                // Only non-empty stored values override; the code is upper-cased, so "usd" becomes
                // "USD".
                if(!userInfoObject.getDollarSign().isEmpty()) {
                    currencySymbol = userInfoObject.getDollarSign();
                }
                if(!userInfoObject.getCurrencyCode().isEmpty()) {
                    currencyCode = userInfoObject.getCurrencyCode().toUpperCase();
                }
            }
            // Runs after the currency is settled, since the adapter and total built from its
            // message use currencySymbol and currencyCode.
            initCart();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return this.view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request or result code is ignored; on a match the count is refreshed and tab 1
        // is selected.
        if(requestCode== 1 && resultCode==REFRESH_SHOPPING_CART_COUNT) {
            ((MainActivity) getActivity()).shoppingCartCount();
            ((MainActivity) getActivity()).switchTabToIndex(1);
        }
    }

    /******************************************************************************************/
    /*  initiate cart                                                                         */
    /******************************************************************************************/
    private List<CartObject> carts;
    /**
     * Validates the stored cart against the stored product list, then either posts
     * INIT_DATA_SUCCESS or empties the cart. With no product data, or with either list null or
     * empty, no item is checked and the cart is kept as it is.
     */
    private void initCart() throws UnsupportedEncodingException {
        carts = CartObject.readCartObjectList(context);

        boolean isMatch = true;
        ProductClientObject productClientObject = ProductClientObject.readProductClientObject(context);
        if(productClientObject != null) {
            List<ProductObject> productObjectList = productClientObject.getProducts();
            if(productObjectList!=null && carts!=null) {
                if(productObjectList.size() > 0 && carts.size() > 0) {
                    // Every cart item is compared with every product of the same id, ignoring
                    // case; an item whose id matches no product passes.
                    for (CartObject cartObj : carts) {
                        for (ProductObject productObj : productObjectList) {
                            if (cartObj.getProduct_id().equalsIgnoreCase(productObj.getProduct_id())) {
                                // A changed title, a sold-out flag of "Y", any differing attribute
                                // value string or a differing attribute-1 price string marks the
                                // whole cart stale.
                                if (!cartObj.getTitle().equals(productObj.getTitle()) ||
                                    productObj.getIsSoldOut().equalsIgnoreCase("Y") ||
                                    !cartObj.getAttr1ValString().equals(productObj.getAttrValue1()) ||
                                    !cartObj.getAttr2ValString().equals(productObj.getAttrValue2()) ||
                                    !cartObj.getAttr3ValString().equals(productObj.getAttrValue3()) ||
                                    !cartObj.getAttr1PriceString().equals(productObj.getAttrPrice1())){
                                    isMatch = false;
                                    // Leaves only the inner loop; the outer loop keeps running,
                                    // but isMatch can never become true again.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        if(isMatch) {
            // Posting instead of calling displayCart directly defers the list build until after
            // the current call returns.
            Message msg = new Message();
            msg.what = INIT_DATA_SUCCESS;
            handler.sendMessage(msg);
        } else {
            RLToast.showToastWithError(context, getResources().getString(R.string.shoppingCartExpiry));
            try {
                // Storing null empties the saved cart; the badge, a list shown by an earlier pass
                // and the total are then reset to match.
                CartObject.storeCartObjectList(context, null);
                ((MainActivity) getActivity()).shoppingCartCount();
                // listView is still null when no list has been built yet in this fragment.
                if(listView != null) {
                    listView.setAdapter(null);
                }
                calculateTotalAmount(null);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }



    /******************************************************************************************/
    /*  display cart view                                                                     */
    /******************************************************************************************/
    private ListView listView;
    private CartAdapter cartAdapter;
    /**
     * The adapter and the swipe handler share the same list, so removing an entry from it updates
     * the rows and also gives the list to store.
     */
    private void displayCart(final List<CartObject> list) {
        listView = (ListView) view.findViewById(R.id.cartListView);
        cartAdapter = new CartAdapter(context, list, currencySymbol);
        listView.setAdapter(cartAdapter);


        // Every row may be swiped away, as canDismiss always returns true.
        SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(
                listView,
                new SwipeDismissListViewTouchListener.DismissCallbacks() {
                    @Override
                    public boolean canDismiss(int position) {
                        return true;
                    }
                    @Override
                    public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                        // Positions come sorted high to low, so each removal leaves the lower
                        // positions valid; removing 4 then 1 from six items takes out exactly the
                        // original items 4 and 1.
                        for (int position : reverseSortedPositions) {
                            list.remove(position);
                            cartAdapter.notifyDataSetChanged();
                        }

                        // The total, the stored cart and the count are all derived from the list
                        // after removal, so they stay in step with the rows.
                        calculateTotalAmount(list);
                        try {
                            CartObject.storeCartObjectList(context, list);
                            ((MainActivity) getActivity()).shoppingCartCount();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                });


        // Touch and scroll events of the list both go to the swipe listener.
        listView.setOnTouchListener(touchListener);
        listView.setOnScrollListener(touchListener.makeScrollListener());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Disabled so a second tap cannot open another overlay over this one; the hide
                // listener enables it again.
                listView.setEnabled(false);
                // The overlay edits a copy, so taps in an overlay closed without submitting leave
                // the shown item as it is.
                CartObject object = new Gson().fromJson(new Gson().toJson(list.get(position)), CartObject.class);
                // position is the row index, which initEditView later uses to replace the item in
                // the freshly read stored cart.
                initEditView(object, position);
            }
        });
    }

    private ViewGroup wrapperView;
    private String currencyCode;
    private String currencySymbol;

    /**
     * Builds the edit overlay for one item copy over the whole window and slides it in;
     * objectIndex is where the edited copy is written back in the stored cart on submit.
     */
    private void initEditView(CartObject object, final int objectIndex) {
        // The wrapper is made on the first overlay and reused afterwards; the transparent
        // background and the edit view are stacked on top of the activity content inside it.
        wrapperView = setContentViewWithWrapper(R.layout.fragment_cart);

        bgView = View.inflate(context, R.layout.view_transparent, null);
        // Both overlay views are padded down by the status bar height, or not at all when that
        // dimension is missing.
        bgView.setPadding(0, getStatusBarHeight(), 0, 0);

        editView = View.inflate(context, R.layout.view_edit_cart, null);
        editView.setPadding(0, getStatusBarHeight(), 0, 0);
        wrapperView.addView(bgView);
        wrapperView.addView(editView);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Height in dp: 1920 px at density 3 gives 640, which the animations turn back into pixels
        // with dpToInt.
        int screenHeight = (int) (displayMetrics.heightPixels / displayMetrics.density);

        final RelativeLayout layout = (RelativeLayout) editView.findViewById(R.id.cartEditLayout);
        TextView qtyTitle = (TextView) layout.findViewById(R.id.cartEditQtyTitle);
        final RoundedImageView imageView = (RoundedImageView) editView.findViewById(R.id.cartEditImage);
        imageView.setImageBitmap(UserDefault.loadImageFromStorage(object.getImgPath()));

        price = (TextView) editView.findViewById(R.id.cartEditPrice);
        price.setText(currencySymbol + object.getPrice());

        attr = (TextView) editView.findViewById(R.id.cartEditAttr);
        attr.setText(getAttrValString(object));

        final TextView qty = (TextView) editView.findViewById(R.id.cartEditQty);
        // The stored quantity must be an integer string; Integer.parseInt throws
        // NumberFormatException otherwise.
        currentQty = Integer.parseInt(object.getQty());
        qty.setText(String.valueOf(currentQty));

        final Button plusBtn = (Button) editView.findViewById(R.id.cartEditPlusBtn);
        final Button minusBtn = (Button) editView.findViewById(R.id.cartEditMinusBtn);

        // A starting quantity of 1 or less begins with minus disabled.
        if(currentQty < 2) {
            minusBtn.setEnabled(false);
        }

        plusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any increment makes a decrement possible again.
                minusBtn.setEnabled(true);
                currentQty++;
                qty.setText(String.valueOf(currentQty));
            }
        });
        minusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From 2 the count drops to 1 and minus stays enabled; the next tap at 1 only
                // disables it, so minus never takes the quantity below 1.
                if(currentQty >= 2) {
                    currentQty--;
                    qty.setText(String.valueOf(currentQty));
                } else {
                    minusBtn.setEnabled(false);//can not decrement anymore
                }
            }
        });

        // Attribute rows stack below the quantity title first; each group then moves belowView
        // further down.
        belowView = qtyTitle;

        // The choices start from the item's own, so an attribute left untouched keeps its value.
        attr1ValIndex = object.getAttr1Index();
        attr2ValIndex = object.getAttr2Index();
        attr3ValIndex = object.getAttr3Index();

        // The base ids tell dynamicButton which attribute a group is for and seed the ids of its
        // buttons.
        int attr1Start_id = 100;
        int attr2Start_id = 200;
        int attr3Start_id = 300;

        // Groups are nested: attribute 2 is shown only when attribute 1 has a value, and attribute
        // 3 only when attribute 2 does.
        if(object.getAttr1Val()!=null && !object.getAttr1Val().isEmpty()) {
            // With a name, a "Name:" label goes below the quantity title and the buttons below the
            // label; without one, the buttons go straight below the title.
            if(!object.getAttr1Name().isEmpty()) {
                TextView attr1TextView = new TextView(context);
                attr1TextView.setLayoutParams(getAttrNameParams(qtyTitle));
                attr1TextView.setText(object.getAttr1Name() + ":");
                attr1TextView.setTextColor(ContextCompat.getColor(context, R.color.minorColor));
                attr1TextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                attr1TextView.setId(R.id.cartEditAttr1Name);
                layout.addView(attr1TextView);
                dynamicButton(layout, object, attr1TextView, attr1Start_id, attr1buttons);
            } else {
                dynamicButton(layout, object, qtyTitle, attr1Start_id, attr1buttons);
            }

            if(object.getAttr2Val()!=null && !object.getAttr2Val().isEmpty()) {
                if(!object.getAttr2Name().isEmpty()) {
                    TextView attr2TextView = new TextView(context);
                    // belowView here is the divider left under the attribute 1 group.
                    attr2TextView.setLayoutParams(getAttrNameParams(belowView));
                    attr2TextView.setText(object.getAttr2Name() + ":");
                    attr2TextView.setTextColor(ContextCompat.getColor(context, R.color.minorColor));
                    attr2TextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    attr2TextView.setId(R.id.cartEditAttr2Name);
                    layout.addView(attr2TextView);
                    dynamicButton(layout, object, attr2TextView, attr2Start_id, attr2buttons);
                } else {
                    dynamicButton(layout, object, belowView, attr2Start_id, attr2buttons);
                }

                if(object.getAttr3Val()!=null && !object.getAttr3Val().isEmpty()) {
                    if(!object.getAttr3Name().isEmpty()) {
                        TextView attr3TextView = new TextView(context);
                        attr3TextView.setLayoutParams(getAttrNameParams(belowView));
                        attr3TextView.setText(object.getAttr3Name() + ":");
                        attr3TextView.setTextColor(ContextCompat.getColor(context, R.color.minorColor));
                        attr3TextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        attr3TextView.setId(R.id.cartEditAttr3Name);
                        layout.addView(attr3TextView);
                        dynamicButton(layout, object, attr3TextView, attr3Start_id, attr3buttons);
                    } else {
                        dynamicButton(layout, object, belowView, attr3Start_id, attr3buttons);
                    }
                }
            }
        }

        // The submit button goes below wherever belowView ended: the last group's divider, or the
        // quantity title when no attribute group was built.
        RelativeLayout.LayoutParams submitParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        submitParams.addRule(RelativeLayout.BELOW, belowView.getId());
        submitParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        submitParams.setMargins(0, dpToInt(20), 0, 0);
        Button submitBtn = new Button(context);
        submitBtn.setBackgroundResource(R.drawable.selector_btn_text);
        submitBtn.setText(R.string.submitBtn);
        submitBtn.setTextColor(ContextCompat.getColorStateList(context, R.color.selector_color_btn_text));
        submitBtn.setMinimumHeight(0);
        submitBtn.setSingleLine(true);
        submitBtn.setWidth(dpToInt(140));
        submitBtn.setHeight(dpToInt(36));
        submitBtn.setLayoutParams(submitParams);
        submitBtn.setId(R.id.cartEditSubmitBtn);
        layout.addView(submitBtn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The saved index is the one last tapped in this overlay, or the item's own when
                // none was tapped.
                if(object.getAttr1List() != null) {
                    object.setAttr1Val(object.getAttr1List().get(attr1ValIndex));
                    object.setAttr1Index(attr1ValIndex);
                }
                if(object.getAttr2List() != null) {
                    object.setAttr2Val(object.getAttr2List().get(attr2ValIndex));
                    object.setAttr2Index(attr2ValIndex);
                }
                if(object.getAttr3List() != null) {
                    object.setAttr3Val(object.getAttr3List().get(attr3ValIndex));
                    object.setAttr3Index(attr3ValIndex);
                }


                // Written back as a string, the same form initEditView parsed it from.
                object.setQty(String.valueOf(currentQty));

                try {
                    // The edited copy replaces the item at the same position of the freshly read
                    // cart; when no cart is stored, nothing is saved and the overlay stays open.
                    List<CartObject> list = CartObject.readCartObjectList(context);
                    if(list != null) {
                        list.set(objectIndex, object);
                        CartObject.storeCartObjectList(context, list);

                        try {
                            // Rerunning initCart revalidates the saved cart and posts a message
                            // that rebuilds the list and total from it, or empties the cart if it
                            // is now stale.
                            initCart();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        // Slides from the overlay's current y to just below the screen; with a 640
                        // dp height at density 3 it ends at dpToInt(688) = 2064 px.
                        TranslateAnimation animation = new TranslateAnimation(0, 0,
                                editView.getY(),
                                dpToInt(screenHeight + 48)
                        );
                        animation.setDuration(500);
                        // With fillAfter false the translation is dropped at the end, and the hide
                        // listener then removes the view.
                        animation.setFillAfter(false);
                        animation.setAnimationListener(new hideViewAnimationListener());
                        editView.startAnimation(animation);

                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

        // Closing slides the overlay out without saving, so the edited copy is dropped.
        final Button closeBtn = (Button) editView.findViewById(R.id.cartEditCloseBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TranslateAnimation animation = new TranslateAnimation(0, 0,
                        editView.getY(),
                        dpToInt(screenHeight + 48)
                );
                animation.setDuration(500);
                animation.setFillAfter(false);
                animation.setAnimationListener(new hideViewAnimationListener());
                editView.startAnimation(animation);
            }
        });

        // Enters from below the screen and stops 140 dp down, for example from 2064 px to 420 px
        // at density 3.
        TranslateAnimation animation = new TranslateAnimation(0, 0,
                dpToInt(screenHeight + 48),
                dpToInt(140));
        animation.setDuration(500);
        animation.setFillAfter(false);
        animation.setAnimationListener(new showViewAnimationListener());
        editView.startAnimation(animation);
    }

    /**
     * When the entry slide ends it clears the animation and requests a layout, so the overlay is
     * drawn at its laid-out position again.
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
     * Tears the overlay down once it has slid out: removes both overlay views, empties the button
     * lists and re-enables the list, while the wrapper stays installed for the next overlay.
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
            wrapperView.setBackgroundColor(ContextCompat.getColor(context, android.R.color.black));
            // dynamicButton only appends to these lists, so without clearing, the next overlay's
            // tap handlers would also walk these removed buttons.
            attr1buttons.clear();
            attr2buttons.clear();
            attr3buttons.clear();

            listView.setEnabled(true);
        }
        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    private TextView totalAmount;
    /**
     * Sums price times quantity over the list and shows it with code and symbol: "2.50"×"3" plus
     * "1.20"×"2" gives 9.9, shown as "USD $9.90" for code "USD" and symbol "$". A null or empty
     * list gives 0.00.
     */
    private void calculateTotalAmount(List<CartObject> list) {
        double total = 0;
        if(list != null && list.size()>0) {
            CartObject object;
            for(int i=0; i<list.size(); i++) {
                object = list.get(i);
                // Prices are parsed as doubles and quantities as ints; a value that does not parse
                // throws NumberFormatException out of this method.
                total = total + (Double.parseDouble(object.getPrice())*Integer.parseInt(object.getQty()));
            }
        }

        // Two decimals with a point, whatever the device's locale, as the server reads it. This
        // string is also what the order screen receives as totalAmount.
        currentTotal = String.format(Locale.US, "%.2f", total);
        String result = currencyCode + " " + currencySymbol + currentTotal;
        totalAmount.setText(result);
    }

    /**
     * Quotes each non-empty value and joins them with spaces, so "Red" and "L" become "Red" "L",
     * each in quotes; an empty attribute 1 leaves a leading space before attribute 2.
     */
    private String getAttrValString(CartObject cartObject) {
        String attrVal = "";
        if(cartObject.getAttr1Val()!=null && !cartObject.getAttr1Val().isEmpty()) {
            attrVal = "\"" + cartObject.getAttr1Val() + "\"";
        }
        if(cartObject.getAttr2Val()!=null && !cartObject.getAttr2Val().isEmpty()) {
            attrVal = attrVal + " \"" + cartObject.getAttr2Val() + "\"";
        }
        if(cartObject.getAttr3Val()!=null && !cartObject.getAttr3Val().isEmpty()) {
            attrVal = attrVal + " \"" + cartObject.getAttr3Val() + "\"";
        }

        return attrVal;
    }

    /******************************************************************************************/
    /*  dynamic construction of button                                                        */
    /******************************************************************************************/
    private void dynamicButton(RelativeLayout layout, final CartObject object, View startView, int button_id, final List<Button> buttons) {
        // Adds one group of toggle buttons below startView for the attribute chosen by button_id
        // (200 for attr2, 300 for attr3, any other value attr1). Buttons wrap into new rows by
        // their measured text width, and belowView is left at a divider under the last button.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Screen width in dp; the wrap test below turns it back into pixels.
        int screenWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);

        List<String> list = null;
        int index = 0;
        String currentAttr = "attr1";
        list = object.getAttr1List();
        index = object.getAttr1Index();
        if(button_id == 200) {
            currentAttr = "attr2";
            list = object.getAttr2List();
            index = object.getAttr2Index();
        } else if(button_id == 300){
            currentAttr = "attr3";
            list = object.getAttr3List();
            index = object.getAttr3Index();
        }

        final String finalCurrentAttr = currentAttr;

        // Each group starts on a new row; lastBtn is only a placeholder, because the first button
        // always takes getParams' new-row branch.
        isNewLine = true;
        Button lastBtn = new Button(context);
        belowView = startView;
        int totalWidth = dpToInt(15);
        Paint paint = new Paint();
        // Labels are measured on a bare Paint at text size 13 to estimate each button's width.
        paint.setTextSize(13);
        float btnWidth = 0;
        String str = "";

        for(int i=0; i<list.size(); i++) {
            // The id grows by i at each step, so from base 100 the buttons get 100, 101, 103, 106
            // and so on; the tap handler compares these ids.
            button_id = button_id + i;
            str = list.get(i);

            btnWidth = paint.measureText(str, 0, str.length());
            // Each button adds its label width plus 20 of padding and a 15 dp gap. When less than
            // 3 dp of screen would be left, this button opens a new row and the running width
            // restarts from it. At 360 dp with labels measuring 40, each adds 75: 15, 90, 165,
            // 240, 315, and the fifth reaches 390, so it wraps.
            totalWidth = totalWidth + dpToInt(20 + btnWidth + 15);
            if(dpToInt(screenWidth) - totalWidth < dpToInt(3)) {
                isNewLine = true;
                totalWidth = dpToInt(15) + dpToInt(20 + btnWidth + 15);
            }

            final Button button = new Button(context);
            button.setBackgroundResource(R.drawable.selector_btn_attr_value);
            button.setText(str);

            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            button.setTextColor(ContextCompat.getColorStateList(context, R.color.selector_color_btn_attr));
            button.setMinimumHeight(0);
            button.setMinimumWidth(0);
            button.setSingleLine(true);
            // Width is the measured label plus 20, scaled as dp; height is fixed at 25 dp.
            button.setWidth(dpToInt(20 + btnWidth));
            button.setHeight(dpToInt(25));
            button.setId(button_id);
            button.setLayoutParams(getParams(button, lastBtn));
            layout.addView(button);
            lastBtn = button;
            buttons.add(button);

            // The item's current choice starts out selected.
            if(i==index) {
                button.setSelected(true);
            }

            // After the last button, a 1 dp divider goes 15 dp below it and becomes belowView, so
            // the next label, group or the submit button stacks under this group.
            if(i==list.size()-1) {
                View view = new View(context);
                RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                viewParams.addRule(RelativeLayout.BELOW, button.getId());
                viewParams.setMargins(0, dpToInt(15), 0, 0);
                viewParams.height = dpToInt(1);
                view.setLayoutParams(viewParams);
                view.setBackgroundColor(ContextCompat.getColor(context, R.color.slightlyGray));
                // Each attribute gets its own divider id, so later views can be placed below the
                // right one.
                view.setId(R.id.cartEditAttr1SpiltLine);
                if(currentAttr.equalsIgnoreCase("attr2")) {
                    view.setId(R.id.cartEditAttr2SpiltLine);
                } else if(currentAttr.equalsIgnoreCase("attr3")) {
                    view.setId(R.id.cartEditAttr3SpiltLine);
                }
                layout.addView(view);
                belowView = view;
            }


            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every button in this group is deselected, and the one whose id matches the
                    // tapped view is selected; its position i becomes the chosen index.
                    for (int i = 0; i < buttons.size(); i++) {
                        final Button b = buttons.get(i);
                        b.setSelected(false);
                        if (b.getId() == v.getId()) {
                            b.setSelected(true);

                            if(finalCurrentAttr.equalsIgnoreCase("attr1")) {
                                attr1ValIndex = i;
                                // The copy's value changes at once so the summary text can update;
                                // the stored cart changes only on submit.
                                object.setAttr1Val(String.valueOf(b.getText()));
                                if (object.getAttr1PriceList() != null) {
                                    List<String> priceList = object.getAttr1PriceList();
                                    // Attribute 1 may carry a price per value; a missing or empty
                                    // entry leaves the price as it was.
                                    if (priceList.size() > attr1ValIndex) {
                                        final String priceVal = priceList.get(attr1ValIndex);
                                        if (!priceVal.isEmpty()) {
                                            // Posted to the main looper, so the price text updates
                                            // after this click handler returns.
                                            Handler uiHandler = new Handler(Looper.getMainLooper());
                                            uiHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // An item whose price is the empty string gets "0"
                                                    // and a blank price label instead of the option's
                                                    // price.
                                                    if(object.getPrice().equalsIgnoreCase("")) {
                                                        price.setText("");
                                                        object.setPrice("0");
                                                    } else {
                                                        price.setText(currencySymbol + priceVal);
                                                        object.setPrice(priceVal);
                                                    }
                                                }
                                            });

                                        }
                                    }
                                }
                            } else if(finalCurrentAttr.equalsIgnoreCase("attr2")) {
                                attr2ValIndex = i;
                                object.setAttr2Val(String.valueOf(b.getText()));
                            } else if(finalCurrentAttr.equalsIgnoreCase("attr3")) {
                                attr3ValIndex = i;
                                object.setAttr3Val(String.valueOf(b.getText()));
                            }
                            // The summary is redrawn from the copy's values after each selection.
                            attr.setText(getAttrValString(object));
                        }
                    }
                }
            });
        }
    }

    /**
     * Places a button either at the start of a new row, below belowView and aligned with the
     * quantity title, or 15 dp to the right of rightView on the same row. Starting a row makes
     * this button the new belowView and clears isNewLine. The button's id must therefore be set
     * before this call, because the next row's BELOW rule reads it.
     */
    private RelativeLayout.LayoutParams getParams(Button btn, View rightView) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if(isNewLine) {
            params.addRule(RelativeLayout.BELOW, belowView.getId());
            // ALIGN_START exists from API 17; older versions fall back to ALIGN_LEFT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.addRule(RelativeLayout.ALIGN_START, R.id.cartEditQtyTitle);
            } else {
                params.addRule(RelativeLayout.ALIGN_LEFT, R.id.cartEditQtyTitle);
            }
            params.setMargins(0, dpToInt(15), 0, 0);
            belowView = btn;
            isNewLine = false;
        } else {
            params.addRule(RelativeLayout.RIGHT_OF, rightView.getId());
            params.addRule(RelativeLayout.ALIGN_TOP, rightView.getId());
            params.setMargins(dpToInt(15), 0, 0, 0);
        }
        return params;
    }

    /**
     * A full-width label placed 15 dp below the given view and aligned with the quantity title.
     */
    private RelativeLayout.LayoutParams getAttrNameParams(View belowView) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, belowView.getId());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.ALIGN_START, R.id.cartEditQtyTitle);
        } else {
            params.addRule(RelativeLayout.ALIGN_LEFT, R.id.cartEditQtyTitle);
        }
        params.setMargins(0, dpToInt(15), 0, 0);

        return params;
    }


    /******************************************************************************************/
    /*  math calculation method                                                               */
    /******************************************************************************************/
    private int dpToInt(float dp) {
        // Multiplies by the display density and truncates, so 15 dp at density 2.75 is 41.25 and
        // returns 41.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int px = (int) (metrics.density * dp);
        return px;
    }

    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status bar height dimension, returning 0 when the resource is
        // not found.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
    /**
     * On the first call, moves the decor view's first child into a new full-size FrameLayout that
     * takes its place, so views added to the wrapper later draw above the whole activity; later
     * calls return the same wrapper.
     */
    private ViewGroup setContentViewWithWrapper(int resContent) {
        if(wrapperView == null) {
            ViewGroup decorView = (ViewGroup) getActivity().getWindow().getDecorView();
            // Taken before removeAllViews detaches it, so it can be re-added with its own layout
            // params.
            ViewGroup decorChild = (ViewGroup) decorView.getChildAt(0);
            decorView.removeAllViews();

            wrapperView = new FrameLayout(context);
            wrapperView.setId(com.calmero.tubgrocery.R.id.ACTIVITY_LAYOUT_WRAPPER);
            decorView.addView(wrapperView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // As the wrapper's first child, the original content sits beneath the overlay views
            // added later.
            wrapperView.addView(decorChild, decorChild.getLayoutParams());
        }
        return wrapperView;
    }

}
