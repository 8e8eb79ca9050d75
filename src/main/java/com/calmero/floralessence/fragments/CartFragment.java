/*
 * Shows the stored shopping cart in a list, keeps its total and the app's cart badge in step with
 * storage, and lets the user swipe items away, edit one item in an overlay, or go on to ordering.
 * onCreateView picks the currency and calls initCart. initCart clears the whole stored cart if an
 * item no longer matches the saved product catalog; otherwise it posts a message so that
 * HandlerClass calls displayCart and calculateTotalAmount on a later pass of the main looper.
 * Tapping a row runs initEditView, which wraps the window content in a FrameLayout, slides an
 * editor in and builds attribute buttons through dynamicButton and getParams, which share the
 * isNewLine and belowView layout cursor. Submit writes the edited copy back to storage by row
 * index and reruns initCart; submit and close both slide the editor out, and the hide listener
 * removes it and re-enables the list.
 */
package com.calmero.floralessence.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import com.calmero.floralessence.MainActivity;
import com.calmero.floralessence.R;
import com.calmero.floralessence.activities.LoginActivity;
import com.calmero.floralessence.activities.MakeOrderActivity;
import com.calmero.floralessence.adapters.CartAdapter;
import com.calmero.floralessence.commons.UserDefault;
import com.calmero.floralessence.helpers.RLToast;
import com.calmero.floralessence.helpers.SwipeDismissListViewTouchListener;
import com.calmero.floralessence.models.AccountObject;
import com.calmero.floralessence.models.CartObject;
import com.calmero.floralessence.models.ProductClientObject;
import com.calmero.floralessence.models.ProductObject;
import com.calmero.floralessence.models.UserInfoObject;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CartFragment extends Fragment {

    /**
     * Set from getActivity() in onCreateView and used for every storage read, toast and view built
     * afterwards.
     */
    private Context context;
    private View view;
    private CartAdapter cartAdapter;
    /**
     * Cart read from storage by initCart; HandlerClass hands this same list to displayCart, so
     * swipe removals there change it.
     */
    private List<CartObject> carts;
    private ListView listView;
    private ViewGroup wrapperView;
    private View bgView;
    private View editView;
    private TextView price;
    private TextView attr;
    /**
     * Last total formatted by calculateTotalAmount; it stays empty until the first total is
     * computed and is passed to MakeOrderActivity as "totalAmount".
     */
    private String currentTotal = "";
    private TextView totalAmount;
    /**
     * Starts from the string resources; onCreateView replaces the code and symbol with the user's
     * saved values when those are non-empty.
     */
    private String currencyCode;
    private String currencySymbol;

    /**
     * Layout cursor for the editor: the view that the next attribute label, button row or submit
     * button is placed below. dynamicButton and getParams move it forward as they add views.
     */
    private View belowView;
    /**
     * True when getParams must start a new row of attribute buttons instead of placing the button
     * to the right of the previous one.
     */
    private boolean isNewLine = true;

    /**
     * Chosen position in each attribute list, taken from the item when its editor opens, changed
     * by attribute button clicks and read on submit to pick the value from getAttrNList().
     */
    private int attr1ValIndex = 0;
    private int attr2ValIndex = 0;
    private int attr3ValIndex = 0;
    /**
     * Quantity shown in the editor. It is parsed from the item when the editor opens, changed by
     * the plus and minus buttons and written to the item on submit.
     */
    private int currentQty = 0;

    /**
     * Buttons of one attribute, in value order, so a button's position in this list equals the
     * value index the click handler stores. The lists are cleared only when the hide animation
     * ends.
     */
    private List<Button> attr1buttons = new ArrayList<>();
    private List<Button> attr2buttons = new ArrayList<>();
    private List<Button> attr3buttons = new ArrayList<>();

    /**
     * Created in onCreateView without a looper argument, so its messages run on the thread that
     * created it, the main thread.
     */
    private HandlerClass handler;
    // handler message
    private static final int INIT_DATA_SUCCESS = 1;
    /**
     * Compared against the result code in onActivityResult; the handler itself only handles
     * INIT_DATA_SUCCESS.
     */
    private static final int REFRESH_SHOPPING_CART_COUNT = 3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_cart, container, false);
        // The handler holds the fragment through a weak reference, so a queued message does not
        // keep a destroyed fragment alive.
        handler = new HandlerClass(this);
        context = getActivity();

        currencyCode = getResources().getString(R.string.currencyCode);
        currencySymbol = getResources().getString(R.string.currencySymbol);
        totalAmount = (TextView) view.findViewById(R.id.totalAmount);
        Button order = (Button) view.findViewById(R.id.orderBtn);
        // Ordering needs a saved account with a non-empty customer id and a stored cart with at
        // least one item. With no account the user is sent to login; an account with an empty
        // customer id does nothing.
        order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AccountObject accountObject = AccountObject.readAccountObject(context);
                    if (accountObject != null) {
                        if (accountObject.getCustomer_id() != null && !accountObject.getCustomer_id().isEmpty()) {
                            List<CartObject> list = CartObject.readCartObjectList(context);
                            // A null stored list and an empty one both give the same empty-cart
                            // toast.
                            if (list != null) {
                                if (list.size() > 0) {
                                    Intent intent = new Intent(context, MakeOrderActivity.class);
                                    intent.putExtra("totalAmount", currentTotal);
                                    // Both this request and the login request use request code 1,
                                    // so onActivityResult treats their results alike.
                                    startActivityForResult(intent, 1);
                                } else {
                                    RLToast.showToastWithError(context, getResources().getString(R.string.shoppingCartEmpty));
                                }
                            } else {
                                RLToast.showToastWithError(context, getResources().getString(R.string.shoppingCartEmpty));
                            }
                        }
                    } else {
                        Intent intentLogin = new Intent(context, LoginActivity.class);
                        // remember that it's for ordering
                        intentLogin.putExtra("isFromOrder", "yes");
                        startActivityForResult(intentLogin, 1);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

        // Saved user settings override the resource currency only when their strings are
        // non-empty; the code is upper-cased, so "usd" is shown as "USD".
        try {
            UserInfoObject userInfoObject = UserInfoObject.readUserInfoObject(context);
            if (userInfoObject != null) {

                if (!userInfoObject.getDollarSign().isEmpty()) {
                    currencySymbol = userInfoObject.getDollarSign();
                }
                if (!userInfoObject.getCurrencyCode().isEmpty()) {
                    currencyCode = userInfoObject.getCurrencyCode().toUpperCase();
                }
            }

            // If reading storage throws, the exception is only printed and the view is returned
            // with no list and no total.
            initCart();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result code of 3 for request 1 refreshes the badge and switches the main activity
        // to tab index 1; any other result leaves the screen as it is.
        if (requestCode == 1 && resultCode == REFRESH_SHOPPING_CART_COUNT) {
            // refresh the product count of shopping cart
            ((MainActivity) getActivity()).shoppingCartCount();
            ((MainActivity) getActivity()).switchTabToIndex(1);
        }
    }

    /**
     * Reads the stored cart and compares each item with the product of the same id in the saved
     * catalog. A missing catalog, a missing cart or an empty one counts as a match. Throws
     * UnsupportedEncodingException from the storage reads and writes.
     */
    private void initCart() throws UnsupportedEncodingException {
        carts = CartObject.readCartObjectList(context);

        boolean isMatch = true;
        ProductClientObject productClientObject = ProductClientObject.readProductClientObject(context);
        if (productClientObject != null) {
            List<ProductObject> productObjectList = productClientObject.getProducts();
            if (productObjectList != null && carts != null) {
                if (productObjectList.size() > 0 && carts.size() > 0) {
                    // The break below only leaves the inner loop, but one mismatch is enough
                    // because isMatch never returns to true. Cart items with no product in the
                    // catalog do not affect the result.
                    for (CartObject cartObj : carts) {
                        for (ProductObject productObj : productObjectList) {
                            if (cartObj.getProduct_id().equalsIgnoreCase(productObj.getProduct_id())) {
                                // An item counts as stale if its title, any of its three attribute
                                // value strings or its first attribute price string differs from
                                // the catalog's, or if the product is marked sold out with "Y" in
                                // any case.
                                if (!cartObj.getTitle().equals(productObj.getTitle()) ||
                                        productObj.getIsSoldOut().equalsIgnoreCase("Y") ||
                                        !cartObj.getAttr1ValString().equals(productObj.getAttrValue1()) ||
                                        !cartObj.getAttr2ValString().equals(productObj.getAttrValue2()) ||
                                        !cartObj.getAttr3ValString().equals(productObj.getAttrValue3()) ||
                                        !cartObj.getAttr1PriceString().equals(productObj.getAttrPrice1())
                                        ) {
                                    isMatch = false;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // displayCart and the total are not run here. They run in HandlerClass on a later pass of
        // the main looper, after the current call (onCreateView or a submit click) has returned.
        if (isMatch) {
            Message msg = new Message();
            msg.what = INIT_DATA_SUCCESS;
            handler.sendMessage(msg);
        } else {
            // One stale item drops the whole cart, not just that item.
            RLToast.showToastWithError(context, getResources().getString(R.string.shoppingCartExpiry));
            try {
                // Clears storage, refreshes the badge, empties a list shown by an earlier pass and
                // shows a total of 0.00.
                CartObject.storeCartObjectList(context, null);
                ((MainActivity) getActivity()).shoppingCartCount();
                if (listView != null) {
                    listView.setAdapter(null);
                }
                calculateTotalAmount(null);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Each call builds a new adapter and new swipe and click listeners on the same ListView. The
     * list given here is the one that swipes change and that rows are copied from for editing.
     */
    private void displayCart(final List<CartObject> list) {
        listView = (ListView) view.findViewById(R.id.cartListView);
        cartAdapter = new CartAdapter(context, list, currencySymbol);
        listView.setAdapter(cartAdapter);

        SwipeDismissListViewTouchListener touchListener =
                new SwipeDismissListViewTouchListener(
                        listView,
                        new SwipeDismissListViewTouchListener.DismissCallbacks() {
                            @Override
                            public boolean canDismiss(int position) {
                                // Every row can be swiped away.
                                return true;
                            }

                            @Override
                            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                                // Positions come in descending order, so removing each one leaves
                                // the lower positions still valid. For example, removing 4 and
                                // then 1 from six items hits the intended rows.
                                for (int position : reverseSortedPositions) {
                                    list.remove(position);
                                    cartAdapter.notifyDataSetChanged();
                                }
                                // The total is recomputed and the shortened list stored before the
                                // badge refresh, so the badge counts the new contents.
                                calculateTotalAmount(list);
                                try {
                                    CartObject.storeCartObjectList(context, list);
                                    // refresh numbers of cart
                                    ((MainActivity) getActivity()).shoppingCartCount();
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }

                            }
                        });
        listView.setOnTouchListener(touchListener);
        listView.setOnScrollListener(touchListener.makeScrollListener());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Disabled so a second tap cannot open another editor over the first; the hide
                // animation listener enables it again.
                listView.setEnabled(false);
                // The editor changes a copy, so taps in an editor closed without submitting leave
                // the shown item as it is.
                CartObject object = new Gson().fromJson(new Gson().toJson(list.get(position)), CartObject.class);
                initEditView(object, position);
            }
        });
    }

    /**
     * Builds the edit overlay for one item. objectIndex is the row position at tap time and is
     * later used as the index into the stored list. It relies on the attribute button lists having
     * been cleared by the previous editor's hide listener.
     */
    private void initEditView(final CartObject object, final int objectIndex) {
        // The index fields start from the item's saved choice, so submitting without tapping an
        // attribute keeps the current value.
        attr1ValIndex = object.getAttr1Index();
        attr2ValIndex = object.getAttr2Index();
        attr3ValIndex = object.getAttr3Index();
        /*
        * 外部容器的初始化
        */
        wrapperView = setContentViewWithWrapper(R.layout.fragment_cart);
        bgView = View.inflate(context, R.layout.view_transparent, null);
        // Top padding equal to the status bar keeps the overlay content below it, because the
        // wrapper fills the whole window.
        bgView.setPadding(0, getStatusBarHeight(), 0, 0);
        editView = View.inflate(context, R.layout.view_edit_cart, null);
        editView.setPadding(0, getStatusBarHeight(), 0, 0);
        wrapperView.addView(bgView);
        wrapperView.addView(editView);

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Screen height in dp, truncated. For example, 1920 px at density 3.0 gives 640, so the
        // slide starts dpToInt(688) = 2064 px down, fully off screen.
        final int screenHeight = (int) (dm.heightPixels / dm.density);

        /*
        * 内部容器的初始化
        */
        RelativeLayout layout = (RelativeLayout) editView.findViewById(R.id.cartEditLayout);
        TextView qtyTitle = (TextView) layout.findViewById(R.id.cartEditQtyTitle);

        RoundedImageView imageView = (RoundedImageView) editView.findViewById(R.id.cartEditImage);
        imageView.setImageBitmap(UserDefault.loadImageFromStorage(object.getImgPath()));
        price = (TextView) editView.findViewById(R.id.cartEditPrice);
        price.setText(currencySymbol + object.getPrice());
        attr = (TextView) editView.findViewById(R.id.cartEditAttr);
        attr.setText(getAttrValString(object));
        final TextView qty = (TextView) editView.findViewById(R.id.cartEditQty);
        // The stored quantity is a string and must hold an integer, or parseInt throws.
        currentQty = Integer.parseInt(object.getQty());
        qty.setText(String.valueOf(currentQty));
        Button plusBtn = (Button) editView.findViewById(R.id.cartEditPlusBtn);
        final Button minusBtn = (Button) editView.findViewById(R.id.cartEditMinusBtn);
        // With a quantity of 0 or 1 the minus button starts disabled.
        if (currentQty < 2) {
            minusBtn.setEnabled(false);
        }
        plusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                minusBtn.setEnabled(true);
                currentQty++;
                qty.setText(String.valueOf(currentQty));
            }
        });

        minusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At a quantity of 1 a tap only disables the button, so the quantity never drops
                // below 1 through this button.
                if (currentQty >= 2) {
                    currentQty--;
                    qty.setText(String.valueOf(currentQty));
                } else {
                    minusBtn.setEnabled(false);
                }
            }
        });

        // Attribute rows start below the quantity title; with no attributes the submit button also
        // sits there.
        belowView = qtyTitle;

        // The blocks are nested: the second attribute is only looked at when the first has a
        // value, and the third only when the second has one.
        if (object.getAttr1Val() != null && !object.getAttr1Val().isEmpty()) {
            // The start id of 100, 200 or 300 also tells dynamicButton which attribute's list and
            // index to use.
            int attr1Start_id = 100;
            if (!object.getAttr1Name().isEmpty()) {
                TextView attr1TextView = new TextView(context);
                attr1TextView.setLayoutParams(getAttrNameParams(qtyTitle));
                attr1TextView.setText(object.getAttr1Name() + ":");
                attr1TextView.setTextColor(ContextCompat.getColor(context, R.color.minorColor));
                attr1TextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                attr1TextView.setId(R.id.cartEditAttr1Name);
                layout.addView(attr1TextView);
                dynamicButton(layout, object, attr1TextView, attr1Start_id, attr1buttons);
            } else {
                // With no attribute name the buttons start right below the quantity title, with no
                // label.
                dynamicButton(layout, object, qtyTitle, attr1Start_id, attr1buttons);
            }

            if (object.getAttr2Val() != null && !object.getAttr2Val().isEmpty()) {
                int attr2Start_id = 200;
                if (!object.getAttr2Name().isEmpty()) {
                    TextView attr2TextView = new TextView(context);
                    // Here belowView is the divider that dynamicButton added under the first
                    // attribute's buttons, so the label goes beneath it.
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

                if (object.getAttr3Val() != null && !object.getAttr3Val().isEmpty()) {
                    int attr3Start_id = 300;
                    if (!object.getAttr3Name().isEmpty()) {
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


        // belowView now points at the last attribute's divider, or at the quantity title when
        // there are no attributes.
        RelativeLayout.LayoutParams submitParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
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
                // Each attribute with a value list takes the value at the chosen index; an
                // attribute without a list keeps its current value.
                if (object.getAttr1List() != null) {
                    object.setAttr1Val(object.getAttr1List().get(attr1ValIndex));
                    object.setAttr1Index(attr1ValIndex);
                }
                if (object.getAttr2List() != null) {
                    object.setAttr2Val(object.getAttr2List().get(attr2ValIndex));
                    object.setAttr2Index(attr2ValIndex);
                }
                if (object.getAttr3List() != null) {
                    object.setAttr3Val(object.getAttr3List().get(attr3ValIndex));
                    object.setAttr3Index(attr3ValIndex);
                }

                object.setQty(String.valueOf(currentQty));
                try {
                    // Reads storage again and replaces the entry at the tapped row's position, so
                    // any changes made on the copy are what get saved.
                    List<CartObject> cartObjectList = CartObject.readCartObjectList(context);
                    // If nothing is stored, no change is made and the editor stays open.
                    if (cartObjectList != null) {
                        cartObjectList.set(objectIndex, object);
                        CartObject.storeCartObjectList(context, cartObjectList);
                        try {
                            // Rerunning initCart rebuilds the list and total from storage, and it
                            // clears the cart if the edited item no longer matches the catalog.
                            initCart();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        TranslateAnimation animation = new TranslateAnimation(
                                0, 0, editView.getY(), dpToInt((float)screenHeight+48));
                        animation.setDuration(500);
                        animation.setFillAfter(false);
                        animation.setAnimationListener(new hideViewAnimationListener());
                        editView.startAnimation(animation);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

        // close btn
        Button closeBtn = (Button) editView.findViewById(R.id.cartEditCloseBtn);
        // Closing discards the edited copy; nothing is written to storage.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // animation over

                TranslateAnimation animation = new TranslateAnimation(
                        0, 0, editView.getY(), dpToInt((float)screenHeight+48));
                animation.setDuration(500);
                animation.setFillAfter(false);
                animation.setAnimationListener(new hideViewAnimationListener());
                editView.startAnimation(animation);
            }
        });

        // animation start
        TranslateAnimation animation = new TranslateAnimation(
                0, 0, dpToInt((float)screenHeight+48), dpToInt(140));
        animation.setDuration(500);
        animation.setFillAfter(false);
        animation.setAnimationListener(new showViewAnimationListener());
        editView.startAnimation(animation);
    }
    /** ==========================================animation================================================*/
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

    private class hideViewAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            editView.clearAnimation();
            editView.requestLayout();
            // clear views from wrapper view
            wrapperView.removeView(editView);
            wrapperView.removeView(bgView);
            // The wrapper background is set to black after the overlay is removed.
            wrapperView.setBackgroundColor(Color.BLACK);

            attr1buttons.clear();
            attr2buttons.clear();
            attr3buttons.clear();

            listView.setEnabled(true);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }
    /** ======================================end animation=======================================================*/

    private ViewGroup setContentViewWithWrapper(int resContent) {
        // The decor view's first child is moved into a new FrameLayout that fills the decor view.
        // Overlays added to this wrapper later draw above the whole activity layout.
        if (wrapperView == null) {
            ViewGroup decorView = (ViewGroup) getActivity().getWindow().getDecorView();
            //get activity layout
            ViewGroup decorChild = (ViewGroup) decorView.getChildAt(0);
            // clean all of activity
            decorView.removeAllViews();
            // add a new view to decorView
            wrapperView = new FrameLayout(context);
            wrapperView.setId(R.id.ACTIVITY_LAYOUT_WRAPPER);
            int matchparent = ViewGroup.LayoutParams.MATCH_PARENT;
            decorView.addView(wrapperView, matchparent, matchparent);
            // add layout to wrapper view
            wrapperView.addView(decorChild, decorChild.getLayoutParams());
        }
        return wrapperView;
    }

    /**
     * Sums price times quantity. For example, "12.5" × "2" plus "3" × "1" gives 28.0, so
     * currentTotal is "28.00" and the label shows the code, a space, the symbol and 28.00. A null
     * or empty list gives "0.00".
     */
    private void calculateTotalAmount(List<CartObject> list) {
        double total = 0.00;
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                CartObject object = list.get(i);
                // The price must parse as a double and the quantity as an int, or parseDouble or
                // parseInt throws NumberFormatException.
                total += Double.parseDouble(object.getPrice()) * Integer.parseInt(object.getQty());
            }
        }

        // Two decimals with a point, whatever the device's locale, as the server reads it.
        currentTotal = String.format(Locale.US, "%.2f", total);
        String result = currencyCode + " " + currencySymbol + currentTotal;
        totalAmount.setText(result);
    }

    /**
     * A static class with a weak reference to the fragment, so messages still queued when the
     * fragment goes away are dropped instead of touching it.
     */
    private static class HandlerClass extends Handler {
        private final WeakReference<CartFragment> mTarget;

        private HandlerClass(CartFragment context) {
            mTarget = new WeakReference<CartFragment>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CartFragment target = mTarget.get();
            if (target != null) {
                switch (msg.what) {
                    case INIT_DATA_SUCCESS:
                        // The list and badge are only refreshed for a non-empty cart, but the
                        // total is set every time, so an empty cart still shows 0.00.
                        if (target.carts != null && target.carts.size() > 0) {
                            target.displayCart(target.carts);
                            ((MainActivity) target.getActivity()).shoppingCartCount();
                        }
                        target.calculateTotalAmount(target.carts);
                        break;
                }
            }
        }
    }

    /**
     * Joins the non-empty attribute values, each in double quotes and separated by spaces. For
     * example, "Red", "" and "L" give "Red" "L". If the first value is empty and the second is
     * set, the result starts with a space.
     */
    private String getAttrValString(CartObject cartObject) {
        String attrVal = "";
        if (cartObject.getAttr1Val() != null && !cartObject.getAttr1Val().isEmpty()) {
            attrVal = "\"" + cartObject.getAttr1Val() + "\"";
        }
        if (cartObject.getAttr2Val() != null && !cartObject.getAttr2Val().isEmpty()) {
            attrVal += " \"" + cartObject.getAttr2Val() + "\"";
        }
        if (cartObject.getAttr3Val() != null && !cartObject.getAttr3Val().isEmpty()) {
            attrVal += " \"" + cartObject.getAttr3Val() + "\"";
        }
        return attrVal;
    }

    /**
     * Converts dp to pixels and truncates the result. For example, 15 dp at density 2.625 is
     * 39.375, which becomes 39 px.
     */
    private int dpToInt(float dp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int result = (int) (dp * metrics.density);
        return result;
    }

    // lays out one button per attribute value, wrapping to a new row when the screen width is used up
    private void dynamicButton(RelativeLayout layout, CartObject object, View startView, int button_id, List<Button> buttons) {

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Screen width in dp; it is turned back into pixels by dpToInt(screenWidth) before the
        // wrap test.
        int screenWidth = (int) (dm.widthPixels / dm.density);

        List<String> list;
        String currentAttr = "attr1";
        int index;
        list = object.getAttr1List();
        index = object.getAttr1Index();
        // The start id chooses the attribute: 200 means the second, 300 the third, and any other
        // value the first.
        if (button_id == 200) {
            currentAttr = "attr2";
            list = object.getAttr2List();
            index = object.getAttr2Index();
        } else if (button_id == 300) {
            currentAttr = "attr3";
            list = object.getAttr3List();
            index = object.getAttr3Index();
        }
        // Reset so that the first button of every attribute starts a new row below startView.
        isNewLine = true;
        // A placeholder with no id; it is never used for placement because the first button always
        // starts a new row.
        Button lastBtn = new Button(context);
        belowView = startView;
        int totalWidth = dpToInt(15);
        Paint paint = new Paint();
        // The text size here is 13 px, not sp. The measured width is then passed to dpToInt as if
        // it were dp when widths are summed.
        paint.setTextSize(13);
        for (int i = 0; i < list.size(); i++) {
            // The id grows by i each pass, so values at positions 0, 1, 2 and 3 get ids 100, 101,
            // 103 and 106 for the first attribute.
            button_id += i;
            String str = list.get(i);
            float fontWidth = paint.measureText(str, 0, str.length());
            // Each button takes 20 dp of padding plus its text width plus a 15 dp gap. For
            // example, with 360 dp at density 3 (1080 px) and a text width of 30, the running
            // width is 240, 435, 630, 825, 1020 and then 1215 px, so the sixth button wraps.
            totalWidth += dpToInt(20 + fontWidth + 15);
            if (dpToInt(screenWidth) - totalWidth < dpToInt(3)) {
                isNewLine = true;
                // A new row starts from the left margin plus this button's width alone.
                totalWidth = dpToInt(15) + dpToInt(20 + fontWidth + 15);
            }

            // 属性值
            Button button = new Button(context);
            button.setBackgroundResource(R.drawable.selector_btn_attr_value);
            button.setText(str);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            button.setTextColor(ContextCompat.getColorStateList(context, R.color.selector_color_btn_attr));
            button.setMinimumHeight(0);
            button.setMinimumWidth(0);
            button.setSingleLine(true);
            // The button width is the text width plus 20 dp; the 15 dp gap comes from the margins
            // set in getParams.
            button.setWidth(dpToInt(20 + fontWidth));
            button.setHeight(dpToInt(25));
            button.setId(button_id);
            button.setLayoutParams(getParams(button, lastBtn));
            layout.addView(button);
            lastBtn = button;
            buttons.add(button);
            // The button at the item's saved index starts selected.
            if (i == index) {
                button.setSelected(true);
            }

            // After the last button, a 1 dp divider goes below it and becomes belowView, so the
            // next attribute's label or the submit button is placed under it.
            if (i == list.size() -1 ) {
                // spilt line
                View splitLineView = new View(context);
                RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                viewParams.addRule(RelativeLayout.BELOW, button.getId());
                viewParams.setMargins(0, dpToInt(15), 0, 0);
                viewParams.height = dpToInt(1);
                splitLineView.setLayoutParams(viewParams);
                splitLineView.setBackgroundColor(ContextCompat.getColor(context, R.color.slightlyGray));
                // The divider first gets the first attribute's id, which is replaced for the
                // second or third attribute.
                splitLineView.setId(R.id.cartEditAttr1SpiltLine);
                if (currentAttr.equalsIgnoreCase("attr2")) {
                    splitLineView.setId(R.id.cartEditAttr2SpiltLine);
                } else if (currentAttr.equalsIgnoreCase("attr3")) {
                    splitLineView.setId(R.id.cartEditAttr3SpiltLine);
                }
                layout.addView(splitLineView);

                belowView = splitLineView;
            }
            final String finalCurrentAttr = currentAttr;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Clears every button of this attribute and selects the tapped one by id. The
                    // loop position i is the value index, because buttons were added in list
                    // order.
                    for (int i = 0; i < buttons.size(); i++) {
                        final Button b = buttons.get(i);
                        b.setSelected(false);
                        if (b.getId() == v.getId()) {
                            b.setSelected(true);
                            if (finalCurrentAttr.equalsIgnoreCase("attr1")) {
                                // The first attribute can change the price. The price at the same
                                // index in its price list is used if it exists and is non-empty.
                                attr1ValIndex = i;
                                object.setAttr1Val(String.valueOf(b.getText()));
                                if (object.getAttr1PriceList() != null) {
                                    List<String> priceList = object.getAttr1PriceList();
                                    if (priceList.size() > attr1ValIndex) {
                                        final String priceVal = priceList.get(attr1ValIndex);
                                        if (!priceVal.isEmpty()) {
                                            // update price
                                            Handler uiHandler = new Handler(Looper.getMainLooper());
                                            uiHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // If the item's price is empty, the label is blanked
                                                    // and the price set to "0"; otherwise the new price
                                                    // is shown with the currency symbol and saved on the
                                                    // copy.
                                                    if (object.getPrice().equalsIgnoreCase("")) {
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
                            } else if (finalCurrentAttr.equalsIgnoreCase("attr2")) {
                                attr2ValIndex = i;
                                object.setAttr2Val(String.valueOf(b.getText()));
                            } else if (finalCurrentAttr.equalsIgnoreCase("attr3")) {
                                attr3ValIndex = i;
                                object.setAttr3Val(String.valueOf(b.getText()));
                            }
                            // The summary line is rebuilt from the copy's current values after
                            // each choice.
                            attr.setText(getAttrValString(object));
                        }
                    }
                }
            });
        }
    }

    /**
     * Places one attribute button. A new row goes below belowView, aligned with the quantity
     * title's start, with a 15 dp top margin. Otherwise the button sits to the right of rightView,
     * aligned to its top, with a 15 dp left margin.
     */
    private RelativeLayout.LayoutParams getParams(Button btn, View rightView) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (isNewLine) {
            params.addRule(RelativeLayout.BELOW, belowView.getId());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.addRule(RelativeLayout.ALIGN_START, R.id.cartEditQtyTitle);
            } else {
                params.addRule(RelativeLayout.ALIGN_LEFT, R.id.cartEditQtyTitle);
            }

            params.setMargins(0, dpToInt(15), 0, 0);
            // The row's first button becomes belowView, so a later row is placed under this one
            // rather than under the label.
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
     * Places an attribute name label at full width under the given view, aligned with the quantity
     * title's start, with a 15 dp top margin.
     */
    private RelativeLayout.LayoutParams getAttrNameParams(View theBelowView) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, theBelowView.getId());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.ALIGN_START, R.id.cartEditQtyTitle);
        } else {
            params.addRule(RelativeLayout.ALIGN_LEFT, R.id.cartEditQtyTitle);
        }
        params.setMargins(0, dpToInt(15), 0, 0);
        return params;
    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns its size in pixels,
     * or 0 if the resource is not found.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
