/*
 * Drives the app's account screens as a user would, under Robolectric. Each test launches
 * activities, types into fields and clicks views, then waits for a toast, a finishing activity or
 * a stored model while the app's requests reach the server. The helpers build on one another, from
 * opening the Info tab to logging in, signing up or adding an address, and every click idles the
 * main Looper so that posted work runs before the next step. Replies arrive off the test thread,
 * so results are awaited by polling with waitUntil. Models and app helpers are reached
 * reflectively by class and method name, and after a serverAnswers override the tests clear the
 * client's interceptors to get real replies back.
 */
package com.calmero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TabHost;
import android.widget.TextView;

import com.calmero.floralessence.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The account jobs of one app: the token, and what the Info tab leads to (login, sign-up, password,
 * logout, addresses, orders, about us, feedback), driven as a person does against the stand-in.
 */
public abstract class AccountJobs extends ShopTestSupport {

    /**
     * Calls the app's OkHttpHelper.enqueue directly, then compares the stored token before and
     * after a second call.
     */
    @Test
    public void apiCallFetchesATokenAndTheNextCallReusesIt() throws Exception {
        // Asks for product page 1; the seeded shop yields two pages of ten products.
        String url = (String) callStatic("commons.DataUrls", "getGetProductUrl", "1");
        String[] first = enqueue(url);
        assertEquals("200", first[0]);
        JsonObject page = new JsonParser().parse(first[1]).getAsJsonObject();
        assertEquals("2", page.get("pageCount").getAsString());
        assertEquals(10, page.getAsJsonArray("products").size());
        // A token was stored while the first call was made, so it is not empty.
        String token = storedToken();
        assertFalse(token.isEmpty());

        // The stand-in hands out a new token per request, so an unchanged stored one was reused.
        assertEquals("200", enqueue(url)[0]);
        assertEquals(token, storedToken());
    }

    @Test
    public void loginRefusesAWrongPasswordThenShowsTheMemberView() throws Exception {
        Activity main = openInfoTab();
        // Login opens from the Info tab's logon button, and launchStarted takes the activity that
        // main just started.
        click(main, R.id.infoLogonBtn);
        Activity login = launchStarted(main);

        // An address with a top-level domain longer than four letters goes to the server.
        submitLogin(login, "nobody@example.flowers", password());
        // It comes back refused as an unknown user name.
        waitForToast(R.string.usernameInvalid);

        // The right address with one extra character on the password must be refused as a wrong
        // password.
        submitLogin(login, email(), password() + "x");
        waitForToast(R.string.passwordInvalid);
        // A refusal stores no account and keeps the login screen open for another try.
        assertNull(account());
        assertFalse(login.isFinishing());

        submitLogin(login, email(), password());
        // A good login finishes with result 1, which handBack delivers to main so the Info tab
        // redraws as the member view.
        handBack(main, login, 1);
        // The stored account holds the seeded customer's id and keeps the password exactly as
        // typed.
        assertEquals(customer().get("customer_id").getAsString(), get(account(), "getCustomer_id"));
        assertEquals(password(), get(account(), "getCustomerPassword"));
        assertNotNull(main.findViewById(R.id.memberSignOutBtn));
    }

    @Test
    public void registerFromLoginRefusesATakenEmailAndLogsTheNewCustomerIn() throws Exception {
        Activity main = openInfoTab();
        Activity[] loginAndReg = openSignUp(main);
        // The seeded email is already registered, so sign-up is refused and no account is stored.
        fillReg(loginAndReg[1], email(), "first1");
        waitForToast(R.string.emailExist);
        assertNull(account());

        // nanoTime keeps each run's address unused on the server.
        String fresh = freshEmail();
        signUp(main, loginAndReg, fresh, "first1");
        // signUp has logged the new customer in, so the account holds its email and password.
        assertEquals(fresh, get(account(), "getCustomerEmail"));
        assertEquals("first1", get(account(), "getCustomerPassword"));
        assertNotNull(main.findViewById(R.id.memberSignOutBtn));
    }

    @Test
    public void forgotPasswordRefusesAnUnknownEmailAndSendsToAKnownOne() throws Exception {
        Activity login = launch("activities.LoginActivity", null);
        // The title swaps the login panel for the forgot-password panel on the same activity.
        click(login, R.id.loginForgotPasswordTitle);
        // A nanoTime address has never been registered, so the server refuses it.
        type(login, R.id.forgotUsername, "nobody" + System.nanoTime() + "@example.com");
        click(login, R.id.forgotSubmitBtn);
        waitForToast(R.string.usernameInvalid);

        // A refused address and a lost network leave the same panel's button usable again.
        waitUntil(login.findViewById(R.id.forgotSubmitBtn)::isEnabled);
        // A reply with status 0 and no body must end in the networkFailed toast.
        serverAnswers("api/Customer/Forgot", 0, "");
        click(login, R.id.forgotSubmitBtn);
        waitForToast(R.string.networkFailed);
        // Clearing the interceptors lets requests reach the server again.
        client().interceptors().clear();
        type(login, R.id.forgotUsername, email());
        click(login, R.id.forgotSubmitBtn);
        // The success toast shows while the screen is still open; the screen finishes only
        // afterwards.
        waitForToast(R.string.passwordSendToEmail);
        assertFalse(login.isFinishing());
        waitUntil(login::isFinishing);
    }

    @Test
    public void changePasswordStoresTheNewOneAndItLogsIn() throws Exception {
        Activity main = openInfoTab();
        String fresh = freshEmail();
        // A fresh account is used, so the seeded customer keeps the password that password()
        // returns for other logins.
        signUp(main, openSignUp(main), fresh, "first1");
        click(main, R.id.memberChangePwdBtn);
        Activity change = launchStarted(main);
        // The change screen is pre-filled with the logged-in customer's email.
        assertEquals(fresh, text(change, R.id.changePwdUsername));

        type(change, R.id.changePwdOldPassword, "first1");
        type(change, R.id.changePwdPassword, "second2");
        type(change, R.id.changePwdConfirmPassword, "second2");
        click(change, R.id.changePwdSubmitBtn);
        waitForToast(R.string.newPasswordChanged);
        // The stored account takes the new password once the server accepts the change.
        assertEquals("second2", get(account(), "getCustomerPassword"));
        waitUntil(change::isFinishing);

        Activity login = launch("activities.LoginActivity", null);
        // Logging in with the new password shows the server changed it; result 1 is the login's
        // success code.
        submitLogin(login, fresh, "second2");
        waitUntil(login::isFinishing);
        assertEquals(1, shadowOf(login).getResultCode());
    }

    @Test
    public void logoutAfterConfirmingShowsTheGuestViewAgain() throws Exception {
        Activity main = memberOnInfoTab();
        click(main, R.id.memberSignOutBtn);
        // Sign-out asks first, and the latest shadow dialog is that confirmation.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs what the positive button posted before the checks below.
        idle();

        // Logging out clears the stored account and removes the member buttons.
        assertNull(account());
        assertNull(main.findViewById(R.id.memberSignOutBtn));
        // The guest buttons come back without a second, empty copyright line.
        assertFalse(text(main, R.id.infoCopyright).isEmpty());
        click(main, R.id.infoLogonBtn);
        // The logon button opens LoginActivity again.
        assertTrue(launchStarted(main).getClass().getName().endsWith(".activities.LoginActivity"));
    }

    @Test
    public void addressBookAddsEditsSelectsAndDeletes() throws Exception {
        Activity main = memberOnInfoTab();
        click(main, R.id.memberDeliveryAddrBtn);
        Activity list = launchStarted(main);

        // Backing out of the add screen unsaved leaves the add button usable.
        list.findViewById(R.id.actionBarAddAddrBtn).performClick();
        Activity unsaved = launchStarted(list);
        unsaved.onBackPressed();
        // The unsaved add screen hands RESULT_CANCELED back to the list, which must still
        // re-enable its add button.
        handBack(list, unsaved, Activity.RESULT_CANCELED);
        assertTrue(list.findViewById(R.id.actionBarAddAddrBtn).isEnabled());

        // addAddress returns the district it picked, which the list saves in the address's state
        // field.
        String first = addAddress(list, "Ann", "5551111", "1 First Street");
        addAddress(list, "Ben", "5552222", "2 Second Street");
        // Two saves give two rows.
        assertEquals(2, listView(list).getAdapter().getCount());
        // The first address saved is the selected one.
        assertEquals("Y", get(addresses().get(0), "getIsSelected"));
        // The district picked for the first address is kept in its state field.
        assertEquals(first, get(addresses().get(0), "getState"));

        // Edit: tap the first row, change the name.
        tapRow(listView(list), 0);
        // The edit screen is the add screen, filled from the tapped row.
        Activity edit = launchStarted(list);
        assertEquals("1 First Street", text(edit, R.id.addrAddRecipientDeliveryAddr));
        type(edit, R.id.addrAddRecipientName, "Anna");
        click(edit, R.id.addrAddAddBtn);
        // Saving an edit returns 1 like an add, and the stored list keeps the edited address in
        // its position.
        handBack(list, edit, 1);
        assertEquals("Anna", get(addresses().get(0), "getRecipientName"));

        // Select the second: only it is marked.
        row(listView(list), 1).findViewById(R.id.addrListSelectBtn).performClick();
        // Selecting row 1 clears the first address's flag in the stored list.
        assertEquals("N", get(addresses().get(0), "getIsSelected"));
        assertEquals("Y", get(addresses().get(1), "getIsSelected"));

        // Delete the first by swiping it away.
        swipe(listView(list), 0);
        // Swiping removes the address from storage and from the adapter alike.
        assertEquals(1, addresses().size());
        assertEquals("Ben", get(addresses().get(0), "getRecipientName"));
        assertEquals(1, listView(list).getAdapter().getCount());
    }

    @Test
    public void orderHistoryListsAnOrderAndShowsItsDetail() throws Exception {
        Activity main = memberOnInfoTab();
        // nanoTime makes the item title unique among the customer's orders.
        String item = "Test item " + System.nanoTime();
        // The order is placed straight at the server, not through the cart, and its id is kept for
        // the detail check.
        String orderId = placeOrder(get(account(), "getCustomer_id"), item);
        click(main, R.id.memberMyOrderBtn);
        final Activity orders = launchStarted(main);
        final ListView rows = (ListView) orders.findViewById(R.id.orderListListView);
        // The rows come from the server after the screen starts, so the test waits for a non-empty
        // adapter.
        waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);

        // The customer may have older orders: tap the row showing this one's item.
        int position = 0;
        // Builds each row's view and stops at the first one whose texts include the item.
        while (!texts(rows.getAdapter().getView(position, null, rows)).contains(item)) {
            position++;
        }
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, rows.getItemIdAtPosition(position));
        Activity detail = launchStarted(orders);
        assertTrue(texts(detail).contains(item));
        String userCode = shop.getAsJsonObject("userInfo").get("userCode").getAsString();
        // The detail shows userCode, a dash and the order id; for example, userCode AB and id 7
        // show as AB-7.
        assertEquals(userCode + "-" + orderId, text(detail, R.id.orderDetailOrderID));
        // A newly placed order is pending.
        assertEquals(context.getString(R.string.statusPending), text(detail, R.id.orderDetailStatus));
        // The total is the line price plus the fee, 88.00 + 15 = 103.00, the amount placeOrder
        // sent.
        assertTrue(text(detail, R.id.orderDetailTotal).endsWith("103.00"));

        // An error page instead of the orders shows the no-order tip.
        serverAnswers("api/Order/Summary", 500, "<html>Server Error</html>");
        click(main, R.id.memberMyOrderBtn);
        final Activity failed = launchStarted(main);
        // The tip may be anywhere in the screen's texts once the failed reply has been handled.
        waitUntil(() -> texts(failed).contains(context.getString(R.string.order_list_no_order_tip)));
    }

    @Test
    public void aboutUsShowsThisShopsContactAndAddress() throws Exception {
        Activity main = openInfoTab();
        // A reply without an address type, its logo missing on the server, still shows its address.
        serverAnswers("api/AboutUs", 200, "{\"address\":\"1 Other Road\",\"logoUrl\":\"missing.png\"}");
        click(main, R.id.infoAboutUsBtn);
        final Activity bare = launchStarted(main);
        // The address shows even without an address type and without a logo.
        waitUntil(() -> texts(bare).contains("1 Other Road"));
        // Clearing the interceptors restores the shop's real about-us reply for the next opening.
        client().interceptors().clear();

        click(main, R.id.infoAboutUsBtn);
        final Activity about = launchStarted(main);
        // This shop's address in the fixture is what the second screen must show.
        final String address = shop.getAsJsonObject("aboutUs").get("address").getAsString();
        waitUntil(() -> texts(about).contains(address));

        List<String> texts = texts(about);
        // The screen shows this shop's mobile number from its user info.
        assertTrue(texts.contains(shop.getAsJsonObject("userInfo").get("mobile").getAsString()));
        // shops holds every shop in the fixture; none of the other shops' mobile numbers or
        // addresses may appear.
        for (Map.Entry<String, JsonElement> other : shops.entrySet()) {
            if (!other.getValue().equals(shop)) {
                JsonObject info = other.getValue().getAsJsonObject().getAsJsonObject("userInfo");
                assertFalse(texts.contains(info.get("mobile").getAsString()));
                assertFalse(texts.contains(other.getValue().getAsJsonObject()
                        .getAsJsonObject("aboutUs").get("address").getAsString()));
            }
        }

        // An error answer offers a refresh and keeps the copy saved last.
        serverAnswers("api/AboutUs", 500, "{\"Message\":\"An error has occurred.\"}");
        click(main, R.id.infoAboutUsBtn);
        final Activity failed = launchStarted(main);
        // A failed load shows a refresh button instead of the content.
        waitUntil(() -> failed.findViewById(R.id.refreshBtn) != null);
        // readAboutUsObject still returns the address saved from the earlier successful reply.
        assertEquals(address, get(callStatic("models.AboutUsObject", "readAboutUsObject", context), "getAddress"));
    }

    @Test
    public void feedbackRefusesEmptyTextThenSendsAndCloses() throws Exception {
        Activity main = memberOnInfoTab();
        click(main, R.id.memberFeedbackBtn);
        Activity feedback = launchStarted(main);

        // Text of spaces only counts as empty.
        type(feedback, R.id.feedbackContent, "   ");
        click(feedback, R.id.feedbackSubmitBtn);
        waitForToast(R.string.feedbackEmpty);

        type(feedback, R.id.feedbackContent, "Lovely flowers, quick delivery.");
        click(feedback, R.id.feedbackSubmitBtn);
        waitForToast(R.string.feedbackSent);
        // The sent toast comes first, and the screen closes afterwards.
        assertFalse(feedback.isFinishing());
        waitUntil(feedback::isFinishing);
    }

    // ---- driving the screens

    /** MainActivity started, the shop's user info fetched, on the Info tab (index 3). */
    protected Activity openInfoTab() throws Exception {
        Activity main = launch("MainActivity", null);
        // Waits until readUserInfoObject returns non-null, meaning the shop's user info has been
        // fetched and stored.
        waitUntil(() -> callStatic("models.UserInfoObject", "readUserInfoObject", context) != null);
        ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(3).performClick();
        // idle lets the tab switch and the Info view's drawing run.
        idle();
        return main;
    }

    /** The Info tab after the seeded customer logged in through it. */
    protected Activity memberOnInfoTab() throws Exception {
        Activity main = openInfoTab();
        click(main, R.id.infoLogonBtn);
        Activity login = launchStarted(main);
        submitLogin(login, email(), password());
        handBack(main, login, 1);
        // The sign-out button exists only in the member view.
        assertNotNull(main.findViewById(R.id.memberSignOutBtn));
        return main;
    }

    protected void submitLogin(Activity login, String email, String password) {
        // Typing sets the text without key events, and click then checks that the login button is
        // enabled.
        type(login, R.id.loginUsername, email);
        type(login, R.id.loginPassword, password);
        click(login, R.id.loginBtn);
    }

    /** Info tab → login → "sign up here": returns the login and the sign-up screens. */
    protected Activity[] openSignUp(Activity main) throws Exception {
        click(main, R.id.infoLogonBtn);
        Activity login = launchStarted(main);
        click(login, R.id.signUpHere);
        // The sign-up screen exists only after the click, so it is taken second, and the array
        // puts login first and sign-up second.
        return new Activity[]{login, launchStarted(login)};
    }

    /**
     * Registers `email` on the sign-up screen, which then opens a second login (isFromReg); logging
     * in there closes it (3), the sign-up (4) and the first login (1): the Info tab shows the member.
     */
    protected void signUp(Activity main, Activity[] loginAndReg, String email, String password) throws Exception {
        final Activity login = loginAndReg[0];
        final Activity reg = loginAndReg[1];
        fillReg(reg, email, password);
        waitForToast(R.string.regSuccess);
        // The sign-up screen starts the next login only after the server replies, so the test
        // polls for it.
        waitUntil(() -> shadowOf(reg).peekNextStartedActivity() != null);
        Activity loginAfterReg = launchStarted(reg);
        assertEquals("yes", loginAfterReg.getIntent().getStringExtra("isFromReg"));

        submitLogin(loginAfterReg, email, password);
        // Results go back innermost first: the second login to sign-up with 3, sign-up to the
        // first login with 4, then that login to main with 1.
        handBack(reg, loginAfterReg, 3);
        handBack(login, reg, 4);
        handBack(main, login, 1);
    }

    private void fillReg(Activity reg, String email, String password) {
        // Confirm gets the same password, so only the server can refuse the form.
        type(reg, R.id.regUsername, email);
        type(reg, R.id.regPassword, password);
        type(reg, R.id.regConfirmPassword, password);
        click(reg, R.id.regSubmitBtn);
    }

    /** Adds an address through AddrAddActivity; returns the district picked. */
    private String addAddress(Activity list, String name, String mobile, String street) throws Exception {
        list.findViewById(R.id.actionBarAddAddrBtn).performClick();
        final Activity add = launchStarted(list);
        type(add, R.id.addrAddRecipientName, name);
        type(add, R.id.addrAddRecipientMobile, mobile);
        type(add, R.id.addrAddRecipientDeliveryAddr, street);
        final Button state = (Button) add.findViewById(R.id.addrAddStateBtn);
        Button submit = (Button) add.findViewById(R.id.addrAddAddBtn);
        // The district picker opens once the delivery list has come from the server.
        waitUntil(() -> {
            // Each try clicks the district button; until the delivery list has arrived no picker
            // opens, so the loop clicks until the picker view exists.
            state.performClick();
            return add.findViewById(R.id.addrAddStatePicker) != null;
        });
        ((NumberPicker) add.findViewById(R.id.addrAddStatePicker)).setValue(0);
        // Value 0 picks the first district of the shop's delivery list.
        add.findViewById(R.id.addrAddPickerSubmitBtn).performClick();
        // One second of Looper time lets the picker close and the button show the choice.
        settle(1000);
        String district = state.getText().toString();
        // The button text must equal the first delivery district, which the address saves as its
        // state.
        assertEquals(shop.getAsJsonArray("delivery").get(0).getAsJsonObject().get("district").getAsString(), district);
        submit.performClick();
        // Saving returns result 1 to the list.
        handBack(list, add, 1);
        return district;
    }

    protected void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // A missing or disabled view fails with its resource name, so a broken step names the
        // view.
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        assertTrue(activity.getResources().getResourceEntryName(id) + " is disabled", view.isEnabled());
        view.performClick();
        // idle runs the click's posted work before the next step.
        idle();
    }

    protected void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected String text(Activity activity, int id) {
        // Buttons and EditTexts are TextViews, so this reads them too.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected ListView listView(Activity addrList) {
        return (ListView) addrList.findViewById(R.id.addressListView);
    }

    protected View row(ListView listView, int position) {
        // A short settle lets the list lay out its rows first.
        settle(100);
        // getChildAt counts visible rows only, so the position is shifted by the first visible
        // one: position 3 with first visible 2 is child 1.
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        assertNotNull("no row " + position, row);
        return row;
    }

    protected void tapRow(ListView listView, int position) {
        listView.performItemClick(row(listView, position), position, listView.getItemIdAtPosition(position));
        idle();
    }

    /** Drags the row sideways across most of the list, as a finger does, and lets it collapse. */
    protected void swipe(ListView listView, int position) {
        View row = row(listView, position);
        // y is the row's vertical middle.
        float y = row.getTop() + row.getHeight() / 2f;
        float width = listView.getWidth();
        long down = SystemClock.uptimeMillis();
        // Down at 10% of the width, then eight moves 20 ms apart each 10% further right, then up
        // at 90% after 200 ms; with a width of 1000 the finger passes 100, 200, and on to 900.
        listView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, width * 0.1f, y, 0));
        for (int i = 1; i <= 8; i++) {
            listView.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE,
                    width * (0.1f + 0.1f * i), y, 0));
        }
        listView.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, width * 0.9f, y, 0));
        // Two seconds let the swipe-away and collapse animations end.
        settle(2000);
    }

    protected List<String> texts(Activity activity) {
        // Starts from the window's decor view, the root of everything the activity draws.
        return texts(activity.getWindow().getDecorView());
    }

    protected List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        collectTexts(view, texts);
        return texts;
    }

    private void collectTexts(View view, List<String> texts) {
        // Depth-first: a view's own text comes before its children's, and Buttons and EditTexts
        // count as TextViews.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    protected void waitForToast(final int stringId) throws Exception {
        final String expected = context.getString(stringId);
        try {
            // Polls until the latest toast has the expected text; earlier toasts do not count.
            waitUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        } catch (AssertionError e) {
            // Replaces the timeout failure with both the expected text and the latest one.
            throw new AssertionError("no toast \"" + expected + "\"; the latest: \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
    }

    protected void idle() {
        // Runs the tasks due now on the main Looper without moving its clock; settle is what moves
        // the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets `millis` of main-Looper time pass: delayed posts, layout and animations. */
    protected void settle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // ---- models, the stand-in's data, the network

    protected Object account() throws Exception {
        // Null while nobody is logged in, as the logout and refused-login tests assert.
        return callStatic("models.AccountObject", "readAccountObject", context);
    }

    protected List<?> addresses() throws Exception {
        return (List<?>) callStatic("models.AddressObject", "readAddressObjectList", context);
    }

    protected String get(Object model, String getter) throws Exception {
        // Calls a public no-argument getter by name; the result must be a String or the cast
        // fails.
        return (String) model.getClass().getMethod(getter).invoke(model);
    }

    protected String freshEmail() {
        // Uses the same .flowers domain as the login test's unknown address.
        return "new" + System.nanoTime() + "@example.flowers";
    }

    private String storedToken() throws Exception {
        // A new RLOauth2Token instance reads the token stored for context.
        Object store = type("helpers.RLOauth2Token").newInstance();
        return (String) store.getClass().getMethod("readAccessToken", android.content.Context.class).invoke(store, context);
    }

    /** GETs `url` through the app's OkHttpHelper.enqueue; returns the status code and the body. */
    private String[] enqueue(String url) throws Exception {
        final String[] result = new String[2];
        // The callback runs off the test thread; the latch makes this method wait for it for up to
        // 15 seconds.
        final CountDownLatch done = new CountDownLatch(1);
        callStatic("helpers.OkHttpHelper", "enqueue", context, new Request.Builder().url(url).build(), new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // On failure, result[0] holds the error and the body stays null.
                result[0] = "failure: " + e;
                done.countDown();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                result[0] = String.valueOf(response.code());
                result[1] = response.body().string();
                done.countDown();
            }
        });
        // Fails with "no answer" if neither callback ran within 15 seconds.
        assertTrue("no answer", done.await(15, TimeUnit.SECONDS));
        return result;
    }

    /** Places an order of `item` (88.00, fee 15) for the customer straight at the stand-in; returns its id. */
    private String placeOrder(String customerId, String item) throws Exception {
        Object client = type("helpers.RLOauth2Client").newInstance();
        // The Bearer token comes from the app's RLOauth2Client for context.
        String token = (String) client.getClass().getMethod("getCredential", android.content.Context.class).invoke(client, context);
        JsonObject line = new JsonObject();
        line.addProperty("product_id", "1");
        line.addProperty("productTitle", item);
        line.addProperty("price", "88.00");
        line.addProperty("qty", "1");
        JsonArray lines = new JsonArray();
        lines.add(line);
        JsonObject order = new JsonObject();
        order.addProperty("user_id", userId());
        order.addProperty("userCode", shop.getAsJsonObject("userInfo").get("userCode").getAsString());
        order.addProperty("customer_id", customerId);
        order.addProperty("customerEmail", email());
        order.addProperty("buyerName", "Buyer");
        order.addProperty("buyerMobile", "5550000");
        order.addProperty("isPickup", "N");
        // amount 103.00 is the price 88.00 plus deliveryFee 15.
        order.addProperty("amount", "103.00");
        order.addProperty("deliveryFee", "15");
        order.add("orders", lines);
        Request request = new Request.Builder()
                .url((String) callStatic("commons.DataUrls", "getPostCreateOrderUrl"))
                .header("Authorization", "Bearer " + token)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), order.toString()))
                .build();
        // A plain OkHttpClient, separate from client(), sends the order synchronously.
        Response response = new OkHttpClient().newCall(request).execute();
        JsonObject reply = new JsonParser().parse(response.body().string()).getAsJsonObject();
        // The reply carries order_id base64-encoded; the MIME decoder accepts line breaks in it,
        // and its UTF-8 text is the id the detail screen shows.
        return new String(Base64.getMimeDecoder().decode(reply.get("order_id").getAsString()), StandardCharsets.UTF_8);
    }
}
