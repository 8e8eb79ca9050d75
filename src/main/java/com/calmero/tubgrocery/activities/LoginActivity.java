/*
 * Signs a customer in by posting the entered email and password to the login endpoint, and offers
 * a slide-in panel that asks the server to email a password. onCreate wires the fields and
 * buttons, and a valid click runs initCustomerData. Its OkHttp callback reads the JSON reply,
 * stores the account through AccountObject.storeAccountObject and finishes with a result code
 * chosen from the launching Intent's extras. The forgot link calls initForgotPasswordView, which
 * inflates the panel over the root layout and animates it in; the panel's submit button runs
 * initForgotData, and its back button animates it out and removes it. Each button is disabled
 * while its request is pending and is re-enabled on the main thread by the callbacks.
 */
package com.calmero.tubgrocery.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmero.tubgrocery.R;
import com.calmero.tubgrocery.commons.DataUrls;
import com.calmero.tubgrocery.commons.UserDefault;
import com.calmero.tubgrocery.helpers.OkHttpHelper;
import com.calmero.tubgrocery.helpers.RLToast;
import com.calmero.tubgrocery.models.AccountObject;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    /**
     * Replaced by each request method and dismissed from that request's callback, so only the most
     * recent dialog is tracked.
     */
    private ProgressDialog progressDialog;

    /**
     * Codes exchanged with other activities: CHANGE_TAB_TO_CART is both the request code for
     * RegActivity and a result code sent back to this activity's caller, and the others are result
     * codes set before finish.
     */
    private static final int CHANGE_TO_MEMBER_VIEW = 1;
    private static final int CHANGE_TAB_TO_CART = 2;
    private static final int CLOSE_REG_ALSO = 3;
    private static final int CLOSE_LOGIN_ALSO = 4;

    private Button loginBtn;

    private RelativeLayout parentLayout;

    /**
     * Made unclickable while the forgot panel is on screen, so a second tap can't add another
     * panel.
     */
    private TextView forgotPassword;
    /**
     * Set only by initForgotPasswordView and read later by the animation listeners, by
     * initForgotData's callback and by enableSubmitBtn, so those must not run before the panel has
     * been built.
     */
    private View forgotView;
    private Button submitBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Set ActionBar
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);

            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.bg_header_750, null);
            actionBar.setBackgroundDrawable(drawable);
        }

        TextView signUpHere = (TextView)findViewById(R.id.signUpHere);
        signUpHere.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegActivity.class);
                // RegActivity's answer arrives in onActivityResult under this request code.
                startActivityForResult(intent,CHANGE_TAB_TO_CART);
            }
        });

        forgotPassword = (TextView)findViewById(R.id.loginForgotPasswordTitle);
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initForgotPasswordView();
            }
        });

        // Reject spaces and cap the total length
        final EditText username = (EditText)findViewById(R.id.loginUsername);

        // Returning an empty string drops the typed text and returning null keeps it. Only input
        // that is exactly one space is dropped, and the cap adds the new text to the whole current
        // content: with 199 characters present one more is accepted, and a further one is not.
        InputFilter loginUsernameFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.toString().equals(" "))
                    return "";
                return source.length() + dest.length() > 200 ? "" : null;
            }
        };
        username.setFilters(new InputFilter[] {loginUsernameFilter});

        final EditText password = (EditText)findViewById(R.id.loginPassword);

        InputFilter loginPasswordFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.toString().equals(" "))
                    return "";
                // Same rule as the username filter, capped at 30 characters.
                return source.length() + dest.length() > 30 ? "" : null;
            }
        };

        password.setFilters(new InputFilter[] {loginPasswordFilter});

        password.setTypeface(username.getTypeface());

        loginBtn = (Button) findViewById(R.id.loginBtn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first so repeated taps can't send a second request; each branch that
                // sends nothing turns it back on here, and the request callbacks do it otherwise.
                loginBtn.setEnabled(false);

                if(isEmailValid(username.getText().toString())){
                    // Only the length is checked here; the minimum of 6 sits below the filter's
                    // cap of 30.
                    if(password.getText().toString().length() < 6){
                        RLToast.showToastWithError(LoginActivity.this,getResources().getString(R.string.passwordLessThenSix));
                        loginBtn.setEnabled(true);
                    }else{
                        try {
                            initCustomerData(username.getText().toString(),password.getText().toString());
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }else{
                    RLToast.showToastWithError(LoginActivity.this,getResources().getString(R.string.emailInvalid));
                    loginBtn.setEnabled(true);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        // Returns true for every item, handled or not.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When registration reports CLOSE_LOGIN_ALSO, this screen closes too and passes
        // CHANGE_TO_MEMBER_VIEW to its own caller, the same code a plain successful login returns.
        if(requestCode == CHANGE_TAB_TO_CART){
            if(resultCode == CLOSE_LOGIN_ALSO){
                Intent returnIntent = new Intent();
                setResult(CHANGE_TO_MEMBER_VIEW,returnIntent);
                finish();
            }
        }
    }

    /**
     * Posts the credentials plus DataUrls.getUserId() as a form body and handles the reply
     * asynchronously; the caller has already validated the email and disabled loginBtn.
     */
    private void initCustomerData(final String customerEmail, String customerPassword) throws UnsupportedEncodingException {
        progressDialog = new ProgressDialog(LoginActivity.this);
        progressDialog.setTitle(R.string.loading);
        // Not cancelable, so the user can't dismiss it; only a callback does.
        progressDialog.setCancelable(false);
        progressDialog.show();

        RequestBody body = new FormEncodingBuilder()
                .add("customerEmail",customerEmail)
                .add("customerPassword",customerPassword)
                .add("user_id", DataUrls.getUserId())
                .build();

        Request request = new Request.Builder()
                .url(DataUrls.getPostCustomerLoginUrl())
                .post(body)
                .build();

        OkHttpHelper.enqueue(LoginActivity.this, request, new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                progressDialog.dismiss();

                // The callbacks run off the main thread, so the button is re-enabled through a
                // Handler on the main looper.
                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post(new Runnable(){

                    @Override
                    public void run() {
                        loginBtn.setEnabled(true);
                    }
                });

                RLToast.showToastWithError(LoginActivity.this,getResources().getString(R.string.networkFailed));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The dialog is dismissed and the button re-enabled on every response before the
                // body is parsed, so any refused login leaves the form ready for another try.
                progressDialog.dismiss();

                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post(new Runnable(){

                    @Override
                    public void run() {
                        loginBtn.setEnabled(true);
                    }
                });

                String jsonData = response.body().string();

                try {
                    JSONObject jsonObject = new JSONObject(jsonData);
                    String customerEmail = UserDefault.fromBase64String(jsonObject.getString("customerEmail"));
                    String status = UserDefault.fromBase64String(jsonObject.getString("status"));

                    if(customerEmail.equalsIgnoreCase("PASSWORD_INVALID")){
                        RLToast.showToastWithError(LoginActivity.this,getResources().getString(R.string.passwordInvalid));
                    }else if(customerEmail.equalsIgnoreCase("USERNAME_INVALID")){
                        RLToast.showToastWithError(LoginActivity.this,getResources().getString(R.string.usernameInvalid));
                    }else if(status.equalsIgnoreCase("I")){
                        RLToast.showToastWithError(LoginActivity.this,getResources().getString(R.string.unactivated));
                    }else if(status.equalsIgnoreCase("E")){

                        AccountObject accountObject = new AccountObject();
                        accountObject.setCustomer_id(UserDefault.fromBase64String(jsonObject.getString("customer_id")));
                        accountObject.setCustomerEmail(customerEmail);
                        accountObject.setCustomerPassword(UserDefault.fromBase64String(jsonObject.getString("customerPassword")));
                        // The account is stored before any finish call below.
                        AccountObject.storeAccountObject(LoginActivity.this,accountObject);

                        // The first of these extras that is present picks the outcome: isFromReg
                        // gives CLOSE_REG_ALSO, isFromOrder gives CHANGE_TAB_TO_CART,
                        // isFromBuyItNow finishes with no result set, and with none present
                        // CHANGE_TO_MEMBER_VIEW is returned. If the present extra is not "yes",
                        // later extras are not checked and the activity stays open.
                        if(getIntent().getStringExtra("isFromReg") != null){
                            if(getIntent().getStringExtra("isFromReg").equalsIgnoreCase("yes")){
                                Intent returnIntent = new Intent();
                                setResult(CLOSE_REG_ALSO,returnIntent);
                                finish();
                            }
                        }else if(getIntent().getStringExtra("isFromOrder") != null){
                            if(getIntent().getStringExtra("isFromOrder").equalsIgnoreCase("yes")){
                                Intent returnIntent = new Intent();
                                setResult(CHANGE_TAB_TO_CART,returnIntent);
                                finish();
                            }
                        }else if(getIntent().getStringExtra("isFromBuyItNow") != null){
                            if(getIntent().getStringExtra("isFromBuyItNow").equalsIgnoreCase("yes")){
                                finish();
                            }
                        }else{
                            Intent returnIntent = new Intent();
                            setResult(CHANGE_TO_MEMBER_VIEW,returnIntent);
                            finish();
                        }
                    }

                } catch (JSONException e) {
                    // A reply that isn't JSON, or lacks one of the keys read above, lands here and
                    // is reported like a network failure.
                    e.printStackTrace();
                    RLToast.showToastWithError(LoginActivity.this,getResources().getString(R.string.networkFailed));
                }
            }
        });
    }

    /**
     * Asks the server to email a password for customerEmail, sending the app name alongside; the
     * caller has already validated the address and disabled submitBtn.
     */
    private void initForgotData(final String customerEmail) throws UnsupportedEncodingException {
        progressDialog = new ProgressDialog(LoginActivity.this);
        progressDialog.setTitle(R.string.loading);
        progressDialog.setCancelable(false);
        progressDialog.show();

        RequestBody body = new FormEncodingBuilder()
                .add("customerEmail", customerEmail)
                .add("appName",getResources().getString(R.string.app_name))
                .build();

        Request request = new Request.Builder()
                .url(DataUrls.getPostCustomerForgotUrl())
                .post(body)
                .build();

        OkHttpHelper.enqueue(LoginActivity.this, request, new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                progressDialog.dismiss();
                enableSubmitBtn();
                RLToast.showToastWithError(LoginActivity.this,getResources().getString(R.string.networkFailed));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                progressDialog.dismiss();

                String jsonData = response.body().string();

                try {
                    JSONObject jsonObject = new JSONObject(jsonData);

                    // SUCCESS shows a toast and, 2000 ms later, closes the whole activity, not
                    // just the panel. USERNAME_INVALID and FAILED get their own messages, and any
                    // other value shows none.
                    String result = UserDefault.fromBase64String(jsonObject.getString("result"));
                    if(result.equalsIgnoreCase("SUCCESS")){
                        RLToast.showToastWithSuccess(LoginActivity.this, getResources().getString(R.string.passwordSendToEmail));

                        Handler uiHandler = new Handler(Looper.getMainLooper());
                        uiHandler.postDelayed(new Runnable(){

                            @Override
                            public void run() {
                                finish();
                                submitBtn.setEnabled(true);
                            }
                        },2000);

                    }else if(result.equalsIgnoreCase("USERNAME_INVALID")){
                        RLToast.showToastWithError(LoginActivity.this, getResources().getString(R.string.usernameInvalid));
                    }else if(result.equalsIgnoreCase("FAILED")){
                        RLToast.showToastWithError(LoginActivity.this, getResources().getString(R.string.cannotSendPassword));
                    }

                    // every answer but SUCCESS lets the user correct the address and send again
                    if(!result.equalsIgnoreCase("SUCCESS")){
                        enableSubmitBtn();
                    }

                } catch (JSONException e) {
                    // Malformed or incomplete JSON is reported as a failed send, and the panel
                    // stays usable.
                    e.printStackTrace();
                    RLToast.showToastWithError(LoginActivity.this, getResources().getString(R.string.cannotSendPassword));
                    enableSubmitBtn();
                }

            }
        });
    }

    /**
     * Builds a new panel on every call, attaches it over the login layout and slides it up from
     * below the screen; the back button reverses the slide, and hideViewAnimationListener then
     * removes the panel.
     */
    private void initForgotPasswordView() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Height in dp: 1920 pixels at density 3 gives 640. Adding 48 and converting back with
        // dpToInt gives 2064 pixels, so the slide starts or ends fully past the bottom edge.
        int screenHeight = (int)(metrics.heightPixels / metrics.density);

        forgotView = View.inflate(LoginActivity.this, R.layout.view_forgot_password, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        forgotView.setLayoutParams(params);

        // Same rule as the login username field: a single space is dropped and the length is
        // capped at 200.
        final EditText username = (EditText)forgotView.findViewById(R.id.forgotUsername);

        InputFilter loginUsernameFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.toString().equals(" "))
                    return "";
                return source.length() + dest.length() > 200 ? "" : null;
            }
        };
        username.setFilters(new InputFilter[] {loginUsernameFilter});

        Button backBtn = (Button)forgotView.findViewById(R.id.forgotBackBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Slides the panel from its place down past the bottom edge over 500 ms.
                TranslateAnimation animation = new TranslateAnimation(0, 0, 0, dpToInt(screenHeight + 48));
                animation.setDuration(500);
                // The translation is not kept after the end, which is the moment the hide listener
                // removes the view.
                animation.setFillAfter(false);
                animation.setAnimationListener(new hideViewAnimationListener());
                forgotView.startAnimation(animation);
            }
        });

        submitBtn = (Button)forgotView.findViewById(R.id.forgotSubmitBtn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays disabled until the request settles; enableSubmitBtn or the delayed success
                // runnable turns it back on.
                submitBtn.setEnabled(false);
                if(isEmailValid(username.getText().toString())){
                    try {
                        initForgotData(username.getText().toString());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }else{
                    RLToast.showToastWithError(LoginActivity.this,getResources().getString(R.string.emailInvalid));
                    submitBtn.setEnabled(true);
                }
            }
        });

        // Kept in a field because hideViewAnimationListener removes the panel from this layout.
        parentLayout = (RelativeLayout)findViewById(R.id.loginLayout);
        parentLayout.addView(forgotView);

        // The reverse slide: it starts past the bottom edge and ends with the panel in place.
        TranslateAnimation animation = new TranslateAnimation(0, 0, dpToInt(screenHeight + 48), 0);
        animation.setDuration(500);
        animation.setFillAfter(false);
        animation.setAnimationListener(new showViewAnimationListener());
        forgotView.startAnimation(animation);
    }

    // the network callbacks run off the main thread
    private void enableSubmitBtn(){
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable(){

            @Override
            public void run() {
                submitBtn.setEnabled(true);
            }
        });
    }

    /**
     * Multiplies by the screen density and truncates toward zero: 688 dp at density 2.625 gives
     * 1806 pixels.
     */
    private int dpToInt(float value){
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return (int) (metrics.density * value);
    }

    /**
     * Runs while the panel slides in. At the start it blocks the forgot link; at the end it drops
     * the finished animation and requests a new layout pass.
     */
    private class showViewAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
            forgotPassword.setClickable(false);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            forgotView.clearAnimation();
            forgotView.requestLayout();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Runs while the panel slides out. At the end it detaches the panel from parentLayout and
     * makes the forgot link clickable again, so a later tap builds a fresh panel.
     */
    private class hideViewAnimationListener implements Animation.AnimationListener{

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            forgotView.clearAnimation();
            forgotView.requestLayout();

            parentLayout.removeView(forgotView);
            forgotPassword.setClickable(true);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    private boolean isEmailValid(String email) {
        boolean isValid = false;

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }
}
