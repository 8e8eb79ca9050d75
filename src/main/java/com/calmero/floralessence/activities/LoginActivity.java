/*
 * Shows a login form that checks the email and password locally, posts them as a form to the
 * customer login URL through OkHttpHelper, and on an "E" status stores the decoded account and
 * finishes with a result code chosen from the launching intent's extras. A password-reset panel
 * can be slid up over the same layout; it posts an email to the forgot-password URL. Each button
 * is disabled when tapped and re-enabled through a main-looper Handler once its request answers.
 * The progress dialog field is replaced by every new request, and the callbacks dismiss whichever
 * dialog is current at that time.
 */
package com.calmero.floralessence.activities;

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

import com.calmero.floralessence.R;
import com.calmero.floralessence.commons.DataUrls;
import com.calmero.floralessence.commons.UserDefault;
import com.calmero.floralessence.helpers.OkHttpHelper;
import com.calmero.floralessence.helpers.RLToast;
import com.calmero.floralessence.models.AccountObject;
import com.squareup.okhttp.Callback;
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
     * Codes shared with other screens. CHANGE_TAB_TO_CART is both the request code used to start
     * RegActivity and a result code sent back after an order-driven login. CLOSE_LOGIN_ALSO is the
     * result this screen expects from RegActivity. The other two are result codes this screen
     * sets.
     */
    private static final int CHANGE_TO_MEMBER_VIEW = 1;
    private static final int CHANGE_TAB_TO_CART = 2;
    private static final int CLOSE_REG_ALSO = 3;
    private static final int CLOSE_LOGIN_ALSO = 4;

    /**
     * Submit button of the forgot-password panel. It is reassigned every time the panel is built
     * and stays null until the panel is first opened, and enableSubmitBtn reads it.
     */
    private Button submitBtn;

    /**
     * Overwritten by initCustomerData and initForgotData, so only the latest dialog can be
     * dismissed through this field.
     */
    private ProgressDialog progressDialog;
    private RelativeLayout parentLayout;
    /**
     * The panel currently attached to parentLayout, which the hide listener removes when its
     * animation ends.
     */
    private View forgotView;
    /**
     * Made unclickable while the panel slides in, and clickable again only after it is removed, so
     * a second panel cannot be stacked on the first.
     */
    private TextView forgotPassword;
    private Button loginBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        ActionBar actionBar = getSupportActionBar();

        // getSupportActionBar returns null when the theme has no action bar, so styling is skipped
        // in that case.
        if(actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            Drawable drawable = ResourcesCompat.getDrawable(getResources(),  R.drawable.bg_header_750, null);
            actionBar.setBackgroundDrawable(drawable);
        }

        TextView signUpHere = (TextView) findViewById(R.id.signUpHere);
        signUpHere.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent  = new Intent(LoginActivity.this, RegActivity.class);
                // RegActivity is started with CHANGE_TAB_TO_CART as its request code, and
                // onActivityResult matches on that code.
                startActivityForResult(intent, CHANGE_TAB_TO_CART);
            }
        });

        forgotPassword = (TextView) findViewById(R.id.loginForgotPasswordTitle);
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initForgotPasswordView();
            }
        });

        final EditText username = (EditText) findViewById(R.id.loginUsername);
        // Drops a lone typed space. It also rejects the whole insertion once the inserted text
        // plus the existing text would exceed 200 characters. Example: with 199 characters
        // present, typing one more gives 200 and is kept, but pasting two gives 201 and is
        // dropped. dest counts the full current text, including any span being replaced. Only an
        // exact single-space source is blocked, so pasted text that contains spaces still passes.
        InputFilter userNameFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.toString().equals(" "))
                    return "";

                return ((source.length() + dest.length()) > 200) ? "" : null;
            }
        };
        username.setFilters(new InputFilter[]{userNameFilter});

        final EditText password = (EditText) findViewById(R.id.loginPassword);
        InputFilter passwordFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.toString().equals(" "))
                    return "";

                // Same rule as the username filter, with a cap of 30 characters.
                return ((source.length() + dest.length()) > 30) ? "" : null;
            }
        };
        password.setFilters(new InputFilter[]{passwordFilter});
        // Gives the password field the username field's typeface so both fields draw in the same
        // font.
        password.setTypeface(username.getTypeface());

        loginBtn = (Button) findViewById(R.id.loginBtn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling first blocks double taps. Each local check that fails turns the button
                // back on. The email is checked first, then the password length, where 5
                // characters is rejected and 6 passes. When both checks pass, the button stays off
                // until a network callback re-enables it.
                loginBtn.setEnabled(false);
                if(!isEmailValid(username.getText().toString())) {
                    RLToast.showToastWithError(LoginActivity.this, getResources().getString(R.string.emailInvalid));
                    loginBtn.setEnabled(true);
                }
                else if(password.getText().toString().length() < 6) {
                    RLToast.showToastWithError(LoginActivity.this, getResources().getString(R.string.passwordLessThenSix));
                    loginBtn.setEnabled(true);
                }
                else
                    try {
                        initCustomerData(username.getText().toString(), password.getText().toString());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow finishes the screen, but true is returned for every item, so all menu
        // selections count as handled here.
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                break;
            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When registration reports CLOSE_LOGIN_ALSO, this screen passes CHANGE_TO_MEMBER_VIEW to
        // its own caller and closes, so both screens go away together. Any other code leaves login
        // open.
        if (requestCode == CHANGE_TAB_TO_CART) {
            if (resultCode == CLOSE_LOGIN_ALSO) {
                Intent returnIntent = new Intent();
                setResult(CHANGE_TO_MEMBER_VIEW, returnIntent);
                finish();
            }
        }
    }

    /**
     * Shows a blocking dialog and enqueues a form POST with the email, the password and
     * DataUrls.getUserId(). The callback then decodes the reply and either shows an error toast or
     * stores the account and finishes.
     */
    private void initCustomerData(String customerEmail, String customerPassword) throws UnsupportedEncodingException {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.loading);
        // Not cancelable, so the user cannot dismiss it while the request is in flight; only the
        // callbacks close it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        RequestBody body = new FormEncodingBuilder()
                .add("customerEmail", customerEmail)
                .add("customerPassword", customerPassword)
                .add("user_id", DataUrls.getUserId())
                .build();
        Request request = new Request.Builder()
                .url(DataUrls.getPostCustomerLoginUrl())
                .post(body)
                .build();

        OkHttpHelper.enqueue(this, request, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                progressDialog.dismiss();

                // The button is a view, so turning it back on is posted to the main looper rather
                // than done in the callback.
                Handler uiHandler= new Handler(Looper.getMainLooper());
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loginBtn.setEnabled(true);
                    }
                });

                RLToast.showToastWithError(LoginActivity.this, getResources().getString(R.string.networkFailed));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                progressDialog.dismiss();

                Handler uiHandler= new Handler(Looper.getMainLooper());
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loginBtn.setEnabled(true);
                    }
                });

                // The response body is read once into a string before any parsing.
                String jsonData = response.body().string();

                JSONObject jObject;
                try {
                    jObject = new JSONObject(jsonData);

                    // Both fields are Base64-decoded through UserDefault. If either key is
                    // missing, a JSONException is thrown and the catch block shows the
                    // network-failed toast.
                    String email = UserDefault.fromBase64String(jObject.getString("customerEmail"));
                    String status = UserDefault.fromBase64String(jObject.getString("status"));

                    // The email sentinels are tested before the status, so PASSWORD_INVALID wins
                    // even when the status is "E". A status of "I" means unactivated. Any other
                    // status shows nothing and leaves the screen open.
                    if(email.equalsIgnoreCase("PASSWORD_INVALID"))
                        RLToast.showToastWithError(LoginActivity.this, getResources().getString(R.string.passwordInvalid));

                    else if(email.equalsIgnoreCase("USERNAME_INVALID"))
                        RLToast.showToastWithError(LoginActivity.this, getResources().getString(R.string.usernameInvalid));

                    else if(status.equalsIgnoreCase("I"))
                        RLToast.showToastWithError(LoginActivity.this, getResources().getString(R.string.unactivated));

                    else if(status.equalsIgnoreCase("E")) {
                        // The decoded id, email and password are saved through storeAccountObject
                        // before the exit path is chosen, so the account is stored whichever extra
                        // decides the result.
                        AccountObject accountObject = new AccountObject();
                        accountObject.setCustomer_id(UserDefault.fromBase64String(jObject.getString("customer_id")));
                        accountObject.setCustomerEmail(email);
                        accountObject.setCustomerPassword(UserDefault.fromBase64String(jObject.getString("customerPassword")));
                        AccountObject.storeAccountObject(LoginActivity.this, accountObject);

                        // The extras are tried in a fixed order: isFromReg, then isFromOrder, then
                        // isFromBuyItNow. The first one present decides, even when its value is
                        // not "yes". In that case nothing else happens and the screen stays open;
                        // for example, isFromReg="no" ignores the later extras.
                        if(getIntent().getStringExtra("isFromReg") != null) {
                            if(getIntent().getStringExtra("isFromReg").equalsIgnoreCase("yes")) {
                                Intent returnIntent = new Intent();
                                setResult(CLOSE_REG_ALSO, returnIntent);
                                finish();
                            }
                        }
                        else if(getIntent().getStringExtra("isFromOrder") !=  null) {
                            if(getIntent().getStringExtra("isFromOrder").equalsIgnoreCase("yes")) {
                                Intent returnIntent = new Intent();
                                setResult(CHANGE_TAB_TO_CART, returnIntent);
                                finish();
                            }
                        }
                        else if(getIntent().getStringExtra("isFromBuyItNow") !=  null) {
                            if(getIntent().getStringExtra("isFromBuyItNow").equalsIgnoreCase("yes")) {
                                // Finishes without calling setResult, so the caller gets the
                                // default RESULT_CANCELED.
                                finish();
                            }
                        }
                        else {
                            // With none of the three extras present, the caller is told to show
                            // the member view.
                            Intent returnIntent = new Intent();
                            setResult(CHANGE_TO_MEMBER_VIEW, returnIntent);
                            finish();
                        }
                    }
                } catch (JSONException e) {
                    // A malformed or incomplete reply is reported with the same toast as a network
                    // failure.
                    e.printStackTrace();
                    RLToast.showToastWithError(LoginActivity.this, getResources().getString(R.string.networkFailed));
                }
            }
        });
    }

    /**
     * Posts the email and the app name to the forgot-password URL. The panel's submit button stays
     * off until a callback re-enables it or the success path finishes the activity.
     */
    private void initForgotData(String customerEmail) throws UnsupportedEncodingException {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.loading);
        progressDialog.setCancelable(false);
        progressDialog.show();

        RequestBody body = new FormEncodingBuilder()
                .add("customerEmail", customerEmail)
                .add("appName", getResources().getString(R.string.app_name))
                .build();
        Request request = new Request.Builder()
                .url(DataUrls.getPostCustomerForgotUrl())
                .post(body)
                .build();

        OkHttpHelper.enqueue(this, request, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                progressDialog.dismiss();
                // Re-enables the panel's submit button so the user can retry after a network
                // failure.
                enableSubmitBtn();
                RLToast.showToastWithError(LoginActivity.this, getResources().getString(R.string.networkFailed));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                progressDialog.dismiss();
                String jsonData = response.body().string();

                JSONObject jObject;
                try {
                    jObject = new JSONObject(jsonData);
                    String result = UserDefault.fromBase64String(jObject.getString("result"));

                    // The result is Base64-decoded like the login reply. Any value other than the
                    // three handled here shows nothing. Every result but SUCCESS makes the button
                    // usable again, so the user can correct the address and retry.
                    if(result.equalsIgnoreCase("SUCCESS")) {
                        // On success a toast appears, and after 2000 ms the whole activity
                        // finishes, not only the panel. The button is re-enabled inside that same
                        // delayed task.
                        RLToast.showToastWithSuccess(LoginActivity.this, getResources().getString(R.string.passwordSendToEmail));
                        Handler uiHandler= new Handler(Looper.getMainLooper());
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                                submitBtn.setEnabled(true);
                            }
                        }, 2000);
                    }
                    else if(result.equalsIgnoreCase("USERNAME_INVALID"))
                        RLToast.showToastWithError(LoginActivity.this, getResources().getString(R.string.usernameInvalid));

                    else if(result.equalsIgnoreCase("FAILED"))
                        RLToast.showToastWithError(LoginActivity.this, getResources().getString(R.string.cannotSendPassword));

                    if(!result.equalsIgnoreCase("SUCCESS"))
                        enableSubmitBtn();
                } catch (JSONException e) {
                    // A malformed reply gets the cannot-send message here, whereas the login flow
                    // uses the network-failed message for the same case.
                    e.printStackTrace();
                    RLToast.showToastWithError(LoginActivity.this, getResources().getString(R.string.cannotSendPassword));
                    enableSubmitBtn();
                }
            }
        });
    }

    /**
     * Inflates a new panel, wires its filter and buttons, adds it to the login layout and slides
     * it up from below the screen. screenHeight is in dp. Example: 1920 px at density 3 gives 640
     * dp, and dpToInt(640 + 48) gives 688 × 3 = 2064 px as the start offset, which moves to 0 over
     * 500 ms.
     */
    private void initForgotPasswordView() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final int screenHeight = (int) (displayMetrics.heightPixels / displayMetrics.density);

        forgotView = View.inflate(this, R.layout.view_forgot_password, null);
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        forgotView.setLayoutParams(params);

        // Uses the same space and 200-character rule as the login username field.
        final EditText username = (EditText)forgotView.findViewById(R.id.forgotUsername);
        InputFilter userNameFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.toString().equals(" "))
                    return "";

                return ((source.length() + dest.length()) > 200) ? "" : null;
            }
        };
        username.setFilters(new InputFilter[]{userNameFilter});

        Button backBtn = (Button) forgotView.findViewById(R.id.forgotBackBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Slides the panel down by the same distance it came up. The hide listener removes
                // the panel once the slide ends.
                TranslateAnimation animation = new TranslateAnimation(0, 0, 0, dpToInt(screenHeight + 48));
                animation.setDuration(500);
                // Without fill-after, the view returns to its laid-out place when the animation
                // ends; the hide listener removes it at that moment.
                animation.setFillAfter(false);
                animation.setAnimationListener(new hideViewAnimationListener());
                forgotView.startAnimation(animation);
            }
        });

        // Reassigns the shared field, so enableSubmitBtn always targets the most recently built
        // panel.
        submitBtn = (Button) forgotView.findViewById(R.id.forgotSubmitBtn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitBtn.setEnabled(false);
                if(!isEmailValid(username.getText().toString())) {
                    RLToast.showToastWithError(LoginActivity.this, getResources().getString(R.string.emailInvalid));
                    submitBtn.setEnabled(true);
                }
                else
                    try {
                        initForgotData(username.getText().toString());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
            }
        });

        parentLayout = (RelativeLayout) findViewById(R.id.loginLayout);
        parentLayout.addView(forgotView);
        // The panel starts shifted below the visible area and moves to its laid-out position.
        TranslateAnimation animation = new TranslateAnimation(0, 0, dpToInt(screenHeight + 48), 0);
        animation.setDuration(500);
        animation.setFillAfter(false);
        animation.setAnimationListener(new showViewAnimationListener());
        forgotView.startAnimation(animation);
    }

    /**
     * The forgot-password callbacks run off the main thread, so the button is re-enabled on the
     * main looper.
     */
    private void enableSubmitBtn() {
        Handler uiHandler= new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                submitBtn.setEnabled(true);
            }
        });
    }

    /**
     * Multiplies dp by the display density and truncates toward zero. For example, 688 dp at
     * density 2.625 gives 1806 px.
     */
    private int dpToInt(float dp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        return (int)(metrics.density * dp);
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

    /**
     * When the slide-down ends, the panel is detached from the layout and the forgot-password link
     * becomes clickable again.
     */
    private class hideViewAnimationListener implements Animation.AnimationListener {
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

    /**
     * Locks the forgot-password link as soon as the slide-up starts. When the slide ends, it only
     * clears the animation and leaves the panel in place.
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
}
