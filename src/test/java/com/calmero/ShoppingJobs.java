/*
 * Abstract JUnit tests of one app's shopping flows, each tapping through the real screens under
 * Robolectric and comparing what the screens and stored models show with the `shop` entry from the
 * data file. A test usually opens MainActivity with openMain, switches tabs on the
 * FragmentTabHost, follows each started activity with launchStarted and returns to the caller with
 * handBack. Network answers are faked, failed or held by adding interceptors to the app's
 * OkHttpClient, and the inherited after-test hook removes them. The app's models are read and
 * written by reflection through callStatic, get and call, since these tests refer to app classes
 * only by name.
 */
package com.calmero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.calmero.floralessence.R;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The shopping jobs of one app, each driven through the screens as a person does, against the
 * stand-in server: home ads, product list, genres, search, product detail, cart and orders. The
 * expected values come from the stand-in's data file.
 */
public abstract class ShoppingJobs extends ShopTestSupport {

    @Test
    public void homeTabShowsTheAds() throws Exception {
        Activity main = openMain();
        ViewPager pager = main.findViewById(R.id.homeViewPager);
        // The ads arrive on a network thread, so the test waits for the adapter instead of a fixed
        // delay.
        waitUntil(() -> pager.getAdapter() != null);

        int ads = shop.getAsJsonArray("ads").size();
        // A precondition on the data file, checked before any assertion about the screen.
        assertTrue("the data has two ads or more", ads >= 2);
        assertEquals(ads, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.homeIndicator).getVisibility());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void homeTabOffersARefreshWhenTheAdsFail() throws Exception {
        // An error page, then a page that is no list of ads: the refresh tip each time.
        serverAnswers("api/Ad/All", 500, "<html><body>Internal Server Error</body></html>");
        Activity main = openMain();
        // The wait ends once the refresh tip's button has been put into the layout after the error
        // page.
        waitUntil(() -> main.findViewById(R.id.refreshBtn) != null);
        // Without clearing, the 500 interceptor added first would keep answering, and the new
        // answer would never be reached.
        client().interceptors().clear();
        serverAnswers("api/Ad/All", 200, "<html><body>Sign in to the network</body></html>");
        main.findViewById(R.id.refreshBtn).performClick();
        waitUntil(() -> main.findViewById(R.id.refreshBtn) != null);

        // The network fails only after the user has left the app: the toast still tells it.
        client().interceptors().clear();
        // The hold goes in before the failing interceptor, so the request waits inside hold and
        // fails only after `left` completes.
        CompletableFuture<Void> left = hold("api/Ad/All");
        serverAnswers("api/Ad/All", 0, "");
        // A second MainActivity, built directly, is taken through pause, stop and destroy while
        // its ad request is still held.
        ActivityController<Activity> app = Robolectric.buildActivity((Class<Activity>) type("MainActivity")).setup();
        app.pause().stop().destroy();
        // Releasing now makes the failure callback run for a destroyed screen; the test expects it
        // to show only the networkFailed toast.
        left.complete(null);
        String failed = context.getString(R.string.networkFailed);
        waitUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void productTabPagesOnScrollAndReloadsOnPull() throws Exception {
        Activity main = openMain();
        ListView list = productList(main);
        List<String> titles = titles(products());
        // Page one is expected to hold the first ten products, in the order of the data file.
        assertEquals(titles.subList(0, 10), rowTexts(list, R.id.productTitle));

        // Selecting the last row scrolls to the end of the list, which asks for the next page.
        list.setSelection(rows(list) - 1);
        // Both must hold: every title is in, and the loading footer has been removed.
        waitUntil(() -> rows(list) == titles.size() && list.getFooterViewsCount() == 0);
        assertEquals(titles, rowTexts(list, R.id.productTitle));

        // The list is brought back to the top and allowed to settle, so the drag below counts as a
        // pull-to-refresh instead of a scroll.
        list.setSelection(0);
        settle();
        SwipeRefreshLayout refresh = tabView(main).findViewById(R.id.productSwipeRefreshLayout);
        // A 300-pixel downward drag starting 10 px below the top edge, halfway across the layout.
        drag(refresh, refresh.getWidth() / 2f, 10, 0, 300);
        // Without this call the refresh listener would never be told about the pull; see
        // endSpinnerAnimation.
        endSpinnerAnimation(refresh);
        // A reload starts again from page one, so the list drops back to ten rows.
        waitUntil(() -> rows(list) == 10);
        assertEquals(titles.subList(0, 10), rowTexts(list, R.id.productTitle));
    }

    @Test
    public void productTabOutlivesFailedLoadsAndIgnoresTapsOnItsFooter() throws Exception {
        Activity main = openMain();
        String failed = main.getString(R.string.networkFailed);
        // Code 0 makes the first page fail as if the network were lost, so opening the tab is
        // expected to show the refresh tip.
        serverAnswers("Product/All", 0, "");
        View tab = tab(main, 1);
        waitUntil(() -> tab.findViewById(R.id.refreshBtn) != null);
        client().interceptors().clear();
        serverAnswers("Product/All", 500, "<html>Server Error</html>");
        SwipeRefreshLayout refresh = tab.findViewById(R.id.productSwipeRefreshLayout);
        // Reset so that an earlier toast cannot satisfy the wait below.
        ShadowToast.reset();
        drag(refresh, refresh.getWidth() / 2f, 10, 0, 300);
        endSpinnerAnimation(refresh);
        // The wait also covers the spinner stopping, so the next pull starts from rest.
        waitUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()) && !refresh.isRefreshing());
        client().interceptors().clear();
        drag(refresh, refresh.getWidth() / 2f, 10, 0, 300);
        endSpinnerAnimation(refresh);
        ListView list = tab.findViewById(R.id.productListView);
        waitUntil(() -> rows(list) > 0);
        // Once a pull succeeds, the tip must be gone from the tab.
        assertNull("no tip over the list", tab.findViewById(R.id.refreshBtn));

        // A later page that fails is asked for again.
        for (int code : new int[] {0, 500}) {
            // First a lost network, then an error page, for page two; each round expects the toast
            // and the footer's removal, and the next scroll asks for the page again.
            serverAnswers("pageNum=2", code, "<html>Server Error</html>");
            ShadowToast.reset();
            list.setSelection(rows(list) - 1);
            waitUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()) && list.getFooterViewsCount() == 0);
            // Cleared every round, so the next code's interceptor is the one that answers.
            client().interceptors().clear();
        }

        // A tap on the loading footer opens nothing.
        CompletableFuture<Void> page2 = hold("pageNum=2");
        // The first selection triggers the load; the second, once the footer exists, scrolls it
        // into view.
        list.setSelection(rows(list) - 1);
        waitUntil(() -> list.getFooterViewsCount() == 1);
        list.setSelection(rows(list) - 1);
        settle();
        // The last laid-out child is the footer row.
        View footer = list.getChildAt(list.getChildCount() - 1);
        // A drag with zero movement is a tap at the centre of the footer.
        drag(list, footer.getWidth() / 2f, footer.getTop() + footer.getHeight() / 2f, 0, 0);
        settle();
        // The tap started no activity.
        assertNull(shadowOf(main).getNextStartedActivity());
        page2.complete(null);
        // Only once the footer tap has been checked is page two released, and the full list is
        // compared.
        waitUntil(() -> rows(list) == products().size() && list.getFooterViewsCount() == 0);
        assertEquals(titles(products()), rowTexts(list, R.id.productTitle));
    }

    @Test
    public void productTabLeftBeforeItsFirstPageFailsStillSaysSo() throws Exception {
        // The hold comes first, so the page-one request waits; the zero-code interceptor after it
        // then fails that request.
        CompletableFuture<Void> page1 = hold("Product/All");
        serverAnswers("Product/All", 0, "");
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                type("MainActivity").asSubclass(Activity.class), null).setup();
        ViewPager ads = controller.get().findViewById(R.id.homeViewPager);
        // The home ads loading shows the activity is fully up before the product tab is opened.
        waitUntil(() -> ads.getAdapter() != null);
        tab(controller.get(), 1);
        // The screen is destroyed while page one is still held.
        controller.pause().stop().destroy();
        // The toast is reset only after the screen is gone, so only the late failure can show
        // networkFailed.
        ShadowToast.reset();
        page1.complete(null);
        waitUntil(() -> context.getString(R.string.networkFailed).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void genreProductsOutliveEmptyFailedAndErrorAnswers() throws Exception {
        String genre = strings(shop.getAsJsonArray("genres")).get(0);
        // A 200 answer with an empty body is expected to lead to the no-products tip.
        serverAnswers("GenreProduct", 200, "");
        Activity screen = launch("activities.GenreProductActivity", new Intent().putExtra("Category", genre));
        View layout = screen.findViewById(R.id.genreProductLayout);
        String tip = screen.getString(R.string.noGenreProductTip);
        // find walks the whole layout for a TextView whose text is exactly the tip.
        waitUntil(() -> find(layout, tip) != null);

        SwipeRefreshLayout refresh = screen.findViewById(R.id.genreProductSwipeRefreshLayout);
        ListView list = screen.findViewById(R.id.genreProductListView);
        String failed = screen.getString(R.string.networkFailed);
        // A lost network, then an error page; each pull must show the toast and stop the spinner.
        for (int code : new int[] {0, 500}) {
            client().interceptors().clear();
            serverAnswers("GenreProduct", code, "<html>Server Error</html>");
            ShadowToast.reset();
            drag(refresh, refresh.getWidth() / 2f, 10, 0, 300);
            endSpinnerAnimation(refresh);
            waitUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()) && !refresh.isRefreshing());
        }

        // Two pages of ten products and the rest; the second fails once, then comes.
        client().interceptors().clear();
        // Two interceptors with different parts: page two fails as a lost network, while page one
        // gets the first ten products, in the shape page() builds, which reports two pages.
        serverAnswers("pageNum=2", 0, "");
        serverAnswers("pageNum=1", 200, page(products().subList(0, 10)));
        drag(refresh, refresh.getWidth() / 2f, 10, 0, 300);
        endSpinnerAnimation(refresh);
        waitUntil(() -> rows(list) == 10);
        assertNull(find(layout, tip));
        ShadowToast.reset();
        // Scrolling to the end asks for page two, which fails; the footer must go away again.
        list.setSelection(rows(list) - 1);
        waitUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()) && list.getFooterViewsCount() == 0);
        client().interceptors().clear();
        // The eleventh product onward, so the data file must hold more than ten products.
        serverAnswers("pageNum=2", 200, page(products().subList(10, products().size())));
        list.setSelection(rows(list) - 1);
        waitUntil(() -> rows(list) == products().size() && list.getFooterViewsCount() == 0);
        assertEquals(titles(products()), rowTexts(list, R.id.productTitle));
    }

    @Test
    public void genreListLeadsToTheGenresProducts() throws Exception {
        Activity main = openMain();
        // Opened first for its wait on page one, before the genre button in the action bar is
        // tapped.
        productList(main);
        main.findViewById(R.id.actionBarGenreBtn).performClick();
        Activity genres = launchStarted(main);
        ListView genreList = genres.findViewById(R.id.genreListView);
        List<String> names = strings(shop.getAsJsonArray("genres"));
        waitUntil(() -> rows(genreList) == names.size());
        assertEquals(names, rowTexts(genreList, R.id.genreName));

        // The last genre, whose row tapRow needs on screen, so the genre list must be short enough
        // for it to be laid out.
        String genre = names.get(names.size() - 1);
        tapRow(genreList, names.size() - 1);
        Activity genreProducts = launchStarted(genres);
        ListView list = genreProducts.findViewById(R.id.genreProductListView);
        List<String> expected = new ArrayList<>();
        // Expected: the data's products in that genre, kept in file order.
        for (JsonObject p : products()) {
            if (p.get("genre").getAsString().equals(genre)) {
                expected.add(p.get("title").getAsString());
            }
        }
        waitUntil(() -> rows(list) == expected.size());
        assertEquals(expected, rowTexts(list, R.id.productTitle));
    }

    @Test
    public void searchFindsTitlesRefusesEmptyTextAndSendsPlusIntact() throws Exception {
        // Recording starts before the app does, so even a search that should not go out would be
        // seen.
        List<String> urls = recordRequests();
        Activity main = openMain();
        productList(main);
        main.findViewById(R.id.actionBarSearchBtn).performClick();
        Activity search = launchStarted(main);
        EditText field = search.findViewById(R.id.search);
        ListView list = search.findViewById(R.id.searchListView);
        field.requestFocus();
        shadowOf(search).setCurrentFocus(field);

        // A search with empty text; the check near the end expects it to have sent no request.
        search.findViewById(R.id.searchBtn).performClick();

        // The last word of the first title, in lower case: every title holding it is found.
        String[] words = products().get(0).get("title").getAsString().split(" ");
        // For example, a first title "Red Rose Bouquet" gives the word "bouquet".
        String word = words[words.length - 1].toLowerCase(Locale.ROOT);
        List<String> expected = new ArrayList<>();
        for (String title : titles(products())) {
            // The same case-insensitive substring match the search is expected to make.
            if (title.toLowerCase(Locale.ROOT).contains(word)) {
                expected.add(title);
            }
        }
        field.setText(word);
        search.findViewById(R.id.searchBtn).performClick();
        waitUntil(() -> rows(list) == expected.size());
        assertEquals(expected, rowTexts(list, R.id.productTitle));

        // No part of a title in the data has a '+' in its Base64, so this text finds nothing; its
        // Base64 must still reach the server intact, '+' not read as a space.
        String plusText = word.substring(0, 2) + "~";
        // Without a '+' in the Base64, the check below would prove nothing about how '+' is sent.
        assertTrue(base64(plusText).contains("+"));
        field.setText(plusText);
        search.findViewById(R.id.searchBtn).performClick();
        // Waits for two searches because the empty one is expected to send none; a third would
        // break the equality below.
        waitUntil(() -> searchesSent(urls).size() >= 2);
        // searchesSent form-decodes the values, so a '+' sent unescaped would come back as a space
        // and fail this comparison.
        assertEquals("the empty search sent nothing", Arrays.asList(base64(word), base64(plusText)), searchesSent(urls));

        // An error page for the same text must end in the networkFailed toast.
        serverAnswers("Product/Search", 500, "<html>Server Error</html>");
        search.findViewById(R.id.searchBtn).performClick();
        waitUntil(() -> search.getString(R.string.networkFailed).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void productDetailChoosesAnAttributeValueAndQuantity() throws Exception {
        Activity main = openMain();
        JsonObject product = attributeProduct();
        // The product's index in the data equals its row, because the list shows products in file
        // order.
        Activity detail = openProduct(main, products().indexOf(product));
        TextView price = detail.findViewById(R.id.productDetailPrice);
        TextView qty = detail.findViewById(R.id.productDetailQty);
        assertEquals(product.get("title").getAsString(), text(detail, R.id.productDetailTitle));
        // For example, sign "$" and attrPrice1 "10,12" give "$10" at first and "$12" after the
        // second value is tapped.
        assertEquals(sign() + price(product, 0), price.getText().toString());

        // Taps the button whose text is the second value of attribute 1.
        button(detail.findViewById(R.id.productDetailLayout), values(product).get(1)).performClick();
        settle();
        assertEquals(sign() + price(product, 1), price.getText().toString());

        // The quantity starts at 1: two taps on plus give 3, one tap on minus gives 2.
        detail.findViewById(R.id.productDetailPlusBtn).performClick();
        detail.findViewById(R.id.productDetailPlusBtn).performClick();
        assertEquals("3", qty.getText().toString());
        detail.findViewById(R.id.productDetailMinusBtn).performClick();
        assertEquals("2", qty.getText().toString());
    }

    @Test
    public void addToCartStoresTheItemOnceItsImageIsLoaded() throws Exception {
        Activity main = openMain();
        JsonObject product = attributeProduct();
        Activity detail = openProduct(main, products().indexOf(product));
        detail.findViewById(R.id.addToCartBtn).performClick();
        // The checkout button appears only after the item has been added, which by this test's
        // name waits for the image.
        waitUntil(() -> detail.findViewById(R.id.checkOutBtn) != null);

        List<?> cart = cart();
        assertEquals(1, cart.size());
        assertEquals(product.get("product_id").getAsString(), get(cart.get(0), "getProduct_id"));
        // The stored image path must name an existing file.
        assertTrue("image saved", new File((String) get(cart.get(0), "getImgPath")).isFile());

        detail.findViewById(R.id.checkOutBtn).performClick();
        // Checkout finishes with result code 2; handed back, it is expected to switch MainActivity
        // to tab 2, the cart, with a badge of 1.
        handBack(main, detail, 2);
        assertEquals(2, tabHost(main).getCurrentTab());
        assertEquals("1", badge(main).getText().toString());
        assertEquals(View.VISIBLE, badge(main).getVisibility());
    }

    @Test
    public void buyItNowOrdersThatProduct() throws Exception {
        // The account is stored before MainActivity opens, so the order screens find a logged-in
        // customer.
        logIn();
        Activity main = openMain();
        JsonObject product = attributeProduct();
        Activity detail = openProduct(main, products().indexOf(product));
        detail.findViewById(R.id.productDetailPlusBtn).performClick();
        detail.findViewById(R.id.buyItNowBtn).performClick();
        Activity order = launchStarted(detail);

        // A fresh mobile number on every run lets serverOrder pick out this test's order among
        // earlier ones.
        String mobile = newMobile();
        ((Switch) order.findViewById(R.id.pickUpSwitch)).setChecked(true);
        ((EditText) order.findViewById(R.id.buyerMobile)).setText(mobile);
        order.findViewById(R.id.orderConfirmBtn).performClick();
        waitUntil(() -> order.findViewById(R.id.orderSuccessLayout) != null);

        JsonObject sent = serverOrder(mobile);
        assertEquals("Y", sent.get("isPickup").getAsString());
        JsonObject line = sent.getAsJsonArray("orders").get(0).getAsJsonObject();
        assertEquals(product.get("product_id").getAsString(), line.get("product_id").getAsString());
        // One tap on plus from 1 makes the quantity "2".
        assertEquals("2", line.get("qty").getAsString());
    }

    @Test
    public void cartTabListsTheItemsAndTheirTotal() throws Exception {
        Activity main = openMain();
        JsonObject first = attributeProduct();
        // The product just after it in the data, so attributeProduct must not be the last product.
        JsonObject second = products().get(products().indexOf(first) + 1);
        // The first product at the second value of attribute 1 with quantity 2, the second at its
        // first value with quantity 1.
        addToCart(main, first, 1, 2);
        addToCart(main, second, 0, 1);

        ListView list = cartList(main);
        assertEquals(titles(Arrays.asList(first, second)), rowTexts(list, R.id.cartTitle));
        // For example, prices 12 and 8.5 give 12 * 2 + 8.5 = 32.5, shown below as "32.50".
        double total = Double.parseDouble(price(first, 1)) * 2 + Double.parseDouble(price(second, 0));
        String code = shop.getAsJsonObject("userInfo").get("currencyCode").getAsString().toUpperCase();
        // Expected text: currency code, a space, then the sign and the total with two decimals,
        // e.g. "USD $32.50".
        assertEquals(code + " " + sign() + String.format("%.2f", total), text(tabView(main), R.id.totalAmount));
    }

    @Test
    public void swipingACartRowSidewaysRemovesIt() throws Exception {
        Activity main = openMain();
        JsonObject first = attributeProduct();
        JsonObject second = products().get(products().indexOf(first) + 1);
        addToCart(main, first, 0, 1);
        addToCart(main, second, 0, 1);
        ListView list = cartList(main);

        View row = list.getChildAt(0);
        // From a quarter of the list's width, a drag 60% of the width to the right with no
        // vertical movement, across the first row.
        drag(list, list.getWidth() / 4f, row.getTop() + row.getHeight() / 2f, list.getWidth() * 0.6f, 0);
        // Two seconds of Looper time for the swipe-away animation and the removal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(1, rows(list));
        List<?> cart = cart();
        assertEquals(1, cart.size());
        assertEquals(second.get("product_id").getAsString(), get(cart.get(0), "getProduct_id"));
        // The badge counts the one item left.
        assertEquals("1", badge(main).getText().toString());
    }

    @Test
    public void editingACartItemsQuantityKeepsItsOwnAttributeValues() throws Exception {
        Activity main = openMain();
        JsonObject product = attributeProduct();
        // The same product twice, at values 0 and 1 of attribute 1, makes two separate cart rows.
        addToCart(main, product, 0, 1);
        addToCart(main, product, 1, 1);
        ListView list = cartList(main);
        View decor = main.getWindow().getDecorView();
        // Snapshots taken before the edit, for comparison after the edit is closed without
        // submitting.
        List<String> attrs = rowTexts(list, R.id.cartAttr);
        List<String> prices = rowTexts(list, R.id.cartPrice);

        // Item A: tap another value of each attribute, then close without submitting: A stays.
        tapRow(list, 0);
        settle();
        ArrayList<View> orderButtons = new ArrayList<>();
        // Counts the views in the whole window that show the order button's text; exactly one
        // means the edit panel did not bring up a second cart screen.
        decor.findViewsWithText(orderButtons, text(tabView(main), R.id.orderBtn), View.FIND_VIEWS_WITH_TEXT);
        assertEquals("one cart screen in the window", 1, orderButtons.size());
        // For each of the three attributes that has a second value, taps that value in the edit
        // panel.
        for (int n = 1; n <= 3; n++) {
            List<String> values = strings(product, "attrValue" + n);
            if (values.size() > 1) {
                button(decor.findViewById(R.id.cartEditLayout), values.get(1)).performClick();
            }
        }
        decor.findViewById(R.id.cartEditCloseBtn).performClick();
        settle();
        assertEquals(attrs, rowTexts(list, R.id.cartAttr));
        assertEquals(prices, rowTexts(list, R.id.cartPrice));

        // Item B, its first attribute at its second value: only the quantity changes.
        tapRow(list, 1);
        settle();
        // One tap on plus from quantity 1, then submit: the stored quantity should be "2".
        decor.findViewById(R.id.cartEditPlusBtn).performClick();
        decor.findViewById(R.id.cartEditSubmitBtn).performClick();
        settle();

        Object b = cart().get(1);
        assertEquals("2", get(b, "getQty"));
        for (int n = 1; n <= 3; n++) {
            List<String> values = strings(product, "attrValue" + n);
            if (!values.isEmpty()) {
                // Attribute 1 keeps its second value and the others their first; e.g. for n = 2
                // the expected value is values.get(0).
                assertEquals("attribute " + n, values.get(n == 1 ? 1 : 0), get(b, "getAttr" + n + "Val"));
            }
        }

        // A product-list reload meanwhile found the product sold out: the next submit empties the
        // shown list along with the stored cart.
        Object catalog = callStatic("models.ProductClientObject", "readProductClientObject", context);
        JsonObject json = new Gson().toJsonTree(catalog).getAsJsonObject();
        json.getAsJsonArray("products").forEach(p -> p.getAsJsonObject().addProperty("isSoldOut", "Y"));
        callStatic("models.ProductClientObject", "storeProductClientObject", context, new Gson().fromJson(json, catalog.getClass()));
        tapRow(list, 0);
        settle();
        decor.findViewById(R.id.cartEditSubmitBtn).performClick();
        settle();
        // An emptied cart reads back as null, not as an empty list.
        assertNull("cart cleared", cart());
        assertEquals(0, rows(list));
    }

    @Test
    public void pickUpOrderFromTheCartClearsIt() throws Exception {
        // Under a decimal-comma locale the cart's total still goes out with a point.
        Locale locale = Locale.getDefault();
        // Under Locale.GERMANY, String.format writes 12.5 as "12,50"; the stored amount must still
        // read "12.50".
        Locale.setDefault(Locale.GERMANY);
        try {
            logIn();
            Activity main = openMain();
            JsonObject product = attributeProduct();
            addToCart(main, product, 0, 1);
            cartList(main);
            tabView(main).findViewById(R.id.orderBtn).performClick();
            Activity order = launchStarted(main);

            String mobile = newMobile();
            ((Switch) order.findViewById(R.id.pickUpSwitch)).setChecked(true);
            ((EditText) order.findViewById(R.id.buyerMobile)).setText(mobile);
            order.findViewById(R.id.orderConfirmBtn).performClick();
            waitUntil(() -> order.findViewById(R.id.orderSuccessLayout) != null);

            assertNull("cart cleared", cart());
            JsonObject sent = serverOrder(mobile);
            assertEquals("Y", sent.get("isPickup").getAsString());
            assertEquals(product.get("product_id").getAsString(),
                    sent.getAsJsonArray("orders").get(0).getAsJsonObject().get("product_id").getAsString());
            List<?> orders = (List<?>) callStatic("models.OrderClientObject", "readOrderClientObjectList", context);
            // Expected amount formatted with Locale.US, e.g. price "12.5" becomes "12.50".
            assertEquals(String.format(Locale.US, "%.2f", Double.parseDouble(price(product, 0))), get(orders.get(0), "getAmount"));

            order.findViewById(R.id.orderCloseBtn).performClick();
            // The close button finishes the order screen with result code 3.
            handBack(main, order, 3);
            // A hidden badge or an empty one both count as no badge.
            assertTrue("badge hidden or empty", badge(main).getVisibility() != View.VISIBLE || badge(main).length() == 0);
        } finally {
            // Restored in finally, so a failing assertion cannot leave later tests in the German
            // locale.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void deliveryOrderAfterAPickUpOrderChoosesADistrictWithItsFee() throws Exception {
        logIn();
        // What a pick-up order leaves behind: the buyer's mobile, pick-up on, no district.
        String mobile = newMobile();
        // newInstance needs the model to have a public no-argument constructor.
        Object customer = type("models.CustomerObject").newInstance();
        call(customer, "setBuyerMobile", mobile);
        call(customer, "setPickUp", "Y");
        callStatic("models.CustomerObject", "storeCustomerObject", context, customer);
        // A delivery entry without a district is left out of the picker and shifts no fee.
        JsonArray delivery = new JsonParser().parse("[{\"district\":\"\",\"fee\":\"99\",\"minOrderFee\":\"\"}]").getAsJsonArray();
        delivery.addAll(shop.getAsJsonArray("delivery"));
        serverAnswers("api/Delivery", 200, delivery.toString());

        Activity main = openMain();
        JsonObject product = attributeProduct();
        addToCart(main, product, 0, 1);
        cartList(main);
        tabView(main).findViewById(R.id.orderBtn).performClick();
        Activity order = launchStarted(main);
        Switch pickUp = order.findViewById(R.id.pickUpSwitch);
        // Pick-up comes prefilled from the stored customer.
        assertTrue(pickUp.isChecked());
        pickUp.setChecked(false);
        // With pick-up off, confirming opens the address screen.
        order.findViewById(R.id.orderConfirmBtn).performClick();

        // The district comes prefilled empty: once the districts are in, it counts as not chosen.
        Activity addr = launchStarted(order);
        String prompt = addr.getString(R.string.addr_add_select_btn);
        // Once the districts have loaded, the state button shows the select prompt, because the
        // stored customer has no district.
        waitUntil(() -> prompt.equals(text(addr, R.id.addrAddStateBtn)));

        // Chooses the first district with a non-zero fee whose minimum order is empty or above
        // this one item's price, so the fee applies; e.g. with amount 12, a minimum of "50"
        // qualifies and "10" does not.
        double amount = Double.parseDouble(price(product, 0));
        JsonObject district = null;
        for (JsonElement e : shop.getAsJsonArray("delivery")) {
            String min = e.getAsJsonObject().get("minOrderFee").getAsString();
            if (district == null && !e.getAsJsonObject().get("fee").getAsString().equals("0")
                    && (min.isEmpty() || Double.parseDouble(min) > amount)) {
                district = e.getAsJsonObject();
            }
        }
        assertNotNull(district);
        String name = district.get("district").getAsString();
        String fee = district.get("fee").getAsString();

        ((EditText) addr.findViewById(R.id.addrAddRecipientName)).setText("Ann Lee");
        ((EditText) addr.findViewById(R.id.addrAddRecipientMobile)).setText("5550123");
        ((EditText) addr.findViewById(R.id.addrAddRecipientDeliveryAddr)).setText("1 Harbour Road");
        View submit = addr.findViewById(R.id.addrAddAddBtn);
        View fees = addr.findViewById(R.id.addrAddFeeLayout);
        // Submitting before a district is chosen must bring up the toast asking to confirm the
        // address and contact.
        submit.performClick();
        settle();
        assertEquals(addr.getString(R.string.confirmDeliveryAddrAndContactInfo), ShadowToast.getTextOfLatestToast());
        addr.findViewById(R.id.addrAddStateBtn).performClick();
        settle();
        View decor = addr.getWindow().getDecorView();
        NumberPicker picker = decor.findViewById(R.id.addrAddStatePicker);
        // The picker index is the district's position in the data's list.
        picker.setValue(strings(shop.getAsJsonArray("delivery"), "district").indexOf(name));
        decor.findViewById(R.id.addrAddPickerSubmitBtn).performClick();
        settle();
        assertEquals(name, text(addr, R.id.addrAddStateBtn));
        assertEquals(sign() + fee, text(fees, R.id.feeDeliveryFee));

        submit.performClick();
        waitUntil(() -> addr.findViewById(R.id.orderSuccessLayout) != null);
        JsonObject sent = serverOrder(mobile);
        // "N" because the switch was turned off; the fee and district must reach the stored order.
        assertEquals("N", sent.get("isPickup").getAsString());
        assertEquals(fee, sent.get("deliveryFee").getAsString());
        assertTrue(sent.get("recipientAddr").getAsString().contains(name));
        assertNull("cart cleared", cart());
    }

    @Test
    public void deliveryOrderFallsBackToTheSavedDistrictsAndReportsErrorPages() throws Exception {
        // Collects anything that kills a thread, since a crash on a network thread would not fail
        // the test by itself.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous handler is put back in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            logIn();
            // A delivery customer, and the district list saved on an earlier visit.
            JsonObject district = shop.getAsJsonArray("delivery").get(1).getAsJsonObject();
            Object customer = type("models.CustomerObject").newInstance();
            call(customer, "setBuyerMobile", newMobile());
            call(customer, "setPickUp", "N");
            call(customer, "setRecipientMobile", "5550123");
            call(customer, "setRecipientAddr", "1 Harbour Road");
            call(customer, "setRecipientState", district.get("district").getAsString());
            callStatic("models.CustomerObject", "storeCustomerObject", context, customer);
            // Stores the data's delivery list as a List of DeliveryObject, built with TypeToken,
            // as if saved on an earlier visit.
            callStatic("models.DeliveryObject", "storeDeliveryObjectList", context, new Gson().fromJson(shop.get("delivery"),
                    TypeToken.getParameterized(List.class, type("models.DeliveryObject")).getType()));

            Activity main = openMain();
            addToCart(main, attributeProduct(), 0, 1);
            cartList(main);
            // Error pages for the districts and the order: the saved list serves, the failed order is told.
            serverAnswers("api/Delivery", 500, "<html>Server Error</html>");
            serverAnswers("api/Order/Create", 500, "<html>Server Error</html>");
            tabView(main).findViewById(R.id.orderBtn).performClick();
            Activity order = launchStarted(main);
            order.findViewById(R.id.orderConfirmBtn).performClick();
            Activity addr = launchStarted(order);
            View fees = addr.findViewById(R.id.addrAddFeeLayout);
            // Both requests get a 500, so the fee that appears has to come from the saved list.
            waitUntil(() -> fees.findViewById(R.id.feeDeliveryFee) != null);
            assertEquals(sign() + district.get("fee").getAsString(), text(fees, R.id.feeDeliveryFee));
            addr.findViewById(R.id.addrAddAddBtn).performClick();
            // The failed order must show the toast and no success layout.
            waitUntil(() -> addr.getString(R.string.networkFailed).equals(ShadowToast.getTextOfLatestToast()));
            assertNull(addr.findViewById(R.id.orderSuccessLayout));

            // With no list at all, the saved district is not taken for a listed one.
            callStatic("models.DeliveryObject", "storeDeliveryObjectList", context, null);
            order.findViewById(R.id.orderConfirmBtn).performClick();
            Activity again = launchStarted(order);
            again.findViewById(R.id.addrAddAddBtn).performClick();
            settle();
            // With no list, the saved district is not taken as chosen, so submitting asks for
            // confirmation.
            assertEquals(again.getString(R.string.confirmDeliveryAddrAndContactInfo), ShadowToast.getTextOfLatestToast());
            // Compared with an empty list, so any crash shows up in the failure message.
            assertEquals("no thread died", new ArrayList<Throwable>(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void buyItNowForDeliveryUnderADecimalCommaLocaleSendsPointAmounts() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            logIn();
            Activity main = openMain();
            JsonObject product = attributeProduct();
            Activity detail = openProduct(main, products().indexOf(product));
            detail.findViewById(R.id.buyItNowBtn).performClick();
            Activity order = launchStarted(detail);
            ((Switch) order.findViewById(R.id.pickUpSwitch)).setChecked(false);
            ((EditText) order.findViewById(R.id.buyerMobile)).setText(newMobile());
            order.findViewById(R.id.orderConfirmBtn).performClick();

            Activity addr = launchStarted(order);
            ((EditText) addr.findViewById(R.id.addrAddRecipientMobile)).setText("5550123");
            ((EditText) addr.findViewById(R.id.addrAddRecipientDeliveryAddr)).setText("1 Harbour Road");
            View decor = addr.getWindow().getDecorView();
            // Taps the state button again each round until the picker appears, since the districts
            // may still be loading.
            waitUntil(() -> {
                addr.findViewById(R.id.addrAddStateBtn).performClick();
                return decor.findViewById(R.id.addrAddStatePicker) != null;
            });
            ((NumberPicker) decor.findViewById(R.id.addrAddStatePicker)).setValue(1);
            decor.findViewById(R.id.addrAddPickerSubmitBtn).performClick();
            settle();
            addr.findViewById(R.id.addrAddAddBtn).performClick();
            waitUntil(() -> addr.findViewById(R.id.orderSuccessLayout) != null);
            String fee = shop.getAsJsonArray("delivery").get(1).getAsJsonObject().get("fee").getAsString();
            // For example, price 12 and fee 30 give 42, expected as "42.00".
            double total = Double.parseDouble(price(product, 0)) + Double.parseDouble(fee);
            // The stand-in reads either separator, so the amount is checked on the order as stored and sent.
            List<?> orders = (List<?>) callStatic("models.OrderClientObject", "readOrderClientObjectList", context);
            assertEquals(String.format(Locale.US, "%.2f", total), get(orders.get(0), "getAmount"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    // ---------------------------------------------------------------- screens

    /** MainActivity once the shop's user info (currency, pick-up) is stored. */
    protected Activity openMain() throws Exception {
        Activity main = launch("MainActivity", null);
        // Stored user info, with its currency and pick-up settings, marks the end of
        // MainActivity's startup load.
        waitUntil(() -> callStatic("models.UserInfoObject", "readUserInfoObject", context) != null);
        return main;
    }

    protected FragmentTabHost tabHost(Activity main) {
        return main.findViewById(android.R.id.tabhost);
    }

    /** Taps a tab and returns the view of its fragment. */
    protected View tab(Activity main, int index) throws Exception {
        // Tab indices: 1 is products, 2 is the cart.
        tabHost(main).getTabWidget().getChildTabViewAt(index).performClick();
        waitUntil(() -> tabView(main) != null);
        settle();
        return tabView(main);
    }

    protected View tabView(Activity main) {
        // FragmentTabHost tags each tab's fragment with the tab's tag, so the current tag finds
        // the fragment on show.
        Fragment fragment = ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentByTag(tabHost(main).getCurrentTabTag());
        // Null until the fragment is added, which is what tab() waits on.
        return fragment == null ? null : fragment.getView();
    }

    protected TextView badge(Activity main) {
        // The badge sits on the indicator of tab 2, the cart.
        return tabHost(main).getTabWidget().getChildTabViewAt(2).findViewById(R.id.tabBadge);
    }

    /** The product tab once page 1 is shown. */
    protected ListView productList(Activity main) throws Exception {
        ListView list = tab(main, 1).findViewById(R.id.productListView);
        waitUntil(() -> rows(list) > 0);
        return list;
    }

    /** The cart tab with its rows laid out. */
    protected ListView cartList(Activity main) throws Exception {
        ListView list = tab(main, 2).findViewById(R.id.cartListView);
        // Also waits for laid-out children, which tapRow and drag need.
        waitUntil(() -> rows(list) > 0 && list.getChildCount() > 0);
        return list;
    }

    /** Taps the product at this position of the product tab; returns its detail screen. */
    protected Activity openProduct(Activity main, int position) throws Exception {
        ListView list = productList(main);
        // Scrolls the row into view; settle lays it out, so that tapRow finds it as a child.
        list.setSelection(position);
        settle();
        tapRow(list, position);
        return launchStarted(main);
    }

    /** Adds a product with the given value of attribute 1 and quantity, then goes on browsing. */
    protected void addToCart(Activity main, JsonObject product, int value, int qty) throws Exception {
        Activity detail = openProduct(main, products().indexOf(product));
        // Value 0 is preselected, so only a later value needs a tap.
        if (value > 0) {
            button(detail.findViewById(R.id.productDetailLayout), values(product).get(value)).performClick();
            settle();
        }
        // The quantity starts at 1, so qty - 1 taps on plus.
        for (int i = 1; i < qty; i++) {
            detail.findViewById(R.id.productDetailPlusBtn).performClick();
        }
        detail.findViewById(R.id.addToCartBtn).performClick();
        // The browse button appears once the add is done; it finishes the detail screen with
        // result code 3.
        waitUntil(() -> detail.findViewById(R.id.browsingBtn) != null);
        detail.findViewById(R.id.browsingBtn).performClick();
        handBack(main, detail, 3);
    }

    /** Stores the customer's account as LoginActivity does after a good login. */
    protected void logIn() throws Exception {
        // The same fields the login screen is expected to store, so no login request is sent.
        Object account = type("models.AccountObject").newInstance();
        call(account, "setCustomer_id", customer().get("customer_id").getAsString());
        call(account, "setCustomerEmail", email());
        call(account, "setCustomerPassword", password());
        callStatic("models.AccountObject", "storeAccountObject", context, account);
    }

    protected int rows(ListView list) {
        // Only the data rows, without header and footer rows; 0 before any adapter is set.
        return list.getAdapter() == null ? 0
                : list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    protected List<String> rowTexts(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows(list); i++) {
            // Each row is built from the adapter without a convertView, so rows that are off
            // screen are read too; positions are shifted past the header rows.
            View row = list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
            texts.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return texts;
    }

    protected void tapRow(ListView list, int position) {
        // Child indices count from the first visible row, so a row off screen fails the assertion
        // instead of tapping a wrong row.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position + " is on screen", row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** The button showing this text under root. */
    protected View button(View root, String text) {
        View found = find(root, text);
        assertNotNull("no button " + text, found);
        return found;
    }

    /**
     * Depth first, in child order: the first TextView, buttons included, whose text equals `text`
     * exactly, or null.
     */
    private static View find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A finger put down at (x, y) and moved by (dx, dy) in small steps, then lifted. */
    protected void drag(View view, float x, float y, float dx, float dy) {
        // Ten moves 20 ms apart and the lift at 220 ms; the events carry these times but are all
        // dispatched at once.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
                    x + dx * i / 10, y + dy * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /**
     * Lets the pull-to-refresh spinner finish sliding in. Robolectric runs a view's animation but
     * does not call the view's own onAnimationEnd, which is where SwipeRefreshLayout's spinner
     * tells the refresh listener.
     */
    protected void endSpinnerAnimation(SwipeRefreshLayout refresh) throws Exception {
        // Lets the spinner's animation run before its end is signalled.
        settle();
        for (int i = 0; i < refresh.getChildCount(); i++) {
            View child = refresh.getChildAt(i);
            // Found by simple name, since the test code cannot refer to the support library's
            // class directly.
            if (child.getClass().getSimpleName().equals("CircleImageView")) {
                Method end = child.getClass().getDeclaredMethod("onAnimationEnd");
                end.setAccessible(true);
                end.invoke(child);
            }
        }
    }

    /** Lets posted work, layout and half-second animations run. */
    protected void settle() {
        // 700 ms of Looper time covers animations of half a second plus the work they post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    // ---------------------------------------------------------------- models and server

    protected List<?> cart() throws Exception {
        return (List<?>) callStatic("models.CartObject", "readCartObjectList", context);
    }

    protected Object get(Object model, String getter) throws Exception {
        // The getter must be public and take no arguments.
        return model.getClass().getMethod(getter).invoke(model);
    }

    protected Object call(Object target, String method, Object... args) throws Exception {
        // The same first-match rule as callStatic: name and argument count, not parameter types.
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** A page of the product list as the server sends it, one of two. */
    protected static String page(List<JsonObject> products) {
        JsonObject page = new JsonObject();
        // Every page built here reports two pages, whatever products it holds.
        page.addProperty("pageCount", "2");
        JsonArray array = new JsonArray();
        products.forEach(array::add);
        page.add("products", array);
        return page.toString();
    }

    /** Holds the app's requests whose URL holds `part` until the returned future completes. */
    protected CompletableFuture<Void> hold(String part) throws Exception {
        CompletableFuture<Void> release = new CompletableFuture<>();
        // join blocks the OkHttp thread that runs this call, not the main Looper, until `release`
        // completes; interceptors added later see the request only after that.
        client().interceptors().add(chain -> {
            if (chain.request().urlString().contains(part)) {
                release.join();
            }
            return chain.proceed(chain.request());
        });
        return release;
    }

    /** Records the URL of every request the app sends from now on. */
    protected List<String> recordRequests() throws Exception {
        OkHttpClient client = client();
        final List<String> urls = new CopyOnWriteArrayList<>();
        // Cleared first, so each call installs exactly one recorder; network interceptors run only
        // for requests that go out, so answers faked by serverAnswers are not recorded.
        client.networkInterceptors().clear();
        client.networkInterceptors().add(chain -> {
            urls.add(chain.request().urlString());
            return chain.proceed(chain.request());
        });
        return urls;
    }

    /** The search values of the search requests, form-decoded as a server reads them. */
    protected List<String> searchesSent(List<String> urls) throws Exception {
        List<String> values = new ArrayList<>();
        for (String url : urls) {
            if (url.contains("api/Product/Search?")) {
                // Takes the query after the first '?' and splits it on '&'; URLDecoder turns '+'
                // into a space, as form decoding does, so "Ym9+" sent unescaped would read "Ym9 ".
                for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
                    if (pair.startsWith("search=")) {
                        // Newlines are dropped in case the app wraps its Base64 across lines.
                        values.add(URLDecoder.decode(pair.substring(7), "UTF-8").replace("\n", ""));
                    }
                }
            }
        }
        return values;
    }

    /** The stand-in's order of this customer that carries this buyer mobile. */
    protected JsonObject serverOrder(String mobile) throws Exception {
        Object oauth = type("helpers.RLOauth2Client").newInstance();
        // The app's own class supplies the bearer token for the direct request.
        String token = (String) call(oauth, "getCredential", context);
        String url = (String) callStatic("commons.DataUrls", "getGetSummaryOrderUrl",
                base64(customer().get("customer_id").getAsString()));
        Request request = new Request.Builder().url(url).header("Authorization", "Bearer " + token).build();
        // A separate plain OkHttpClient, so the app's interceptors, faked answers included, do not
        // apply.
        String body = new OkHttpClient().newCall(request).execute().body().string();
        for (JsonElement order : new JsonParser().parse(body).getAsJsonArray()) {
            if (order.getAsJsonObject().get("buyerMobile").getAsString().equals(mobile)) {
                return order.getAsJsonObject();
            }
        }
        throw new AssertionError("the server has no order for " + mobile);
    }

    protected String newMobile() {
        // 90000000 plus the nanoTime remainder modulo ten million; e.g. 123456789012 gives
        // 90000000 + 6789012 = 96789012.
        return String.valueOf(90000000 + System.nanoTime() % 10000000);
    }

    // ---------------------------------------------------------------- the stand-in's data

    protected List<JsonObject> products() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : shop.getAsJsonArray("products")) {
            list.add(e.getAsJsonObject());
        }
        return list;
    }

    /** The first product with three attributes and a price per value of the first. */
    protected JsonObject attributeProduct() {
        for (JsonObject p : products()) {
            // A non-empty attrValue3 implies the product's edit panel has three attributes;
            // attrPrice1 gives each value of attribute 1 its own price.
            if (!p.get("attrValue3").getAsString().isEmpty() && !p.get("attrPrice1").getAsString().isEmpty()) {
                return p;
            }
        }
        throw new AssertionError("no product with attributes");
    }

    protected List<String> values(JsonObject product) {
        return strings(product, "attrValue1");
    }

    /** The price shown for this value of attribute 1. */
    protected String price(JsonObject product, int value) {
        List<String> prices = strings(product, "attrPrice1");
        // Without attrPrice1 the product's single price serves every value; e.g. "10,12" with
        // value 1 gives "12".
        return prices.isEmpty() ? product.get("price").getAsString() : prices.get(value);
    }

    protected String sign() {
        return shop.getAsJsonObject("userInfo").get("dollarSign").getAsString();
    }

    protected static List<String> titles(List<JsonObject> products) {
        List<String> titles = new ArrayList<>();
        for (JsonObject p : products) {
            titles.add(p.get("title").getAsString());
        }
        return titles;
    }

    protected static List<String> strings(JsonObject object, String key) {
        List<String> list = new ArrayList<>();
        // Splits on commas and drops empty pieces, so "" gives an empty list and "a,,b" gives [a,
        // b].
        for (String s : object.get(key).getAsString().split(",")) {
            if (!s.isEmpty()) {
                list.add(s);
            }
        }
        return list;
    }

    protected static List<String> strings(JsonArray array) {
        List<String> list = new ArrayList<>();
        for (JsonElement e : array) {
            list.add(e.getAsString());
        }
        return list;
    }

    protected static List<String> strings(JsonArray array, String key) {
        List<String> list = new ArrayList<>();
        for (JsonElement e : array) {
            list.add(e.getAsJsonObject().get(key).getAsString());
        }
        return list;
    }

    private static String base64(String text) {
        // The standard alphabet with '+' and '/' and no line breaks, which is how the test expects
        // the search text to be sent.
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
