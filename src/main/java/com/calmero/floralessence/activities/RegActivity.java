/*
 * Registers a new customer with an email and password, which are checked on the device before
 * anything is sent. Input filters cap the field lengths. The submit handler checks the email
 * format, the minimum length and the matching confirmation, and keeps the button disabled while a
 * request is out. The form is posted with the shop's user id, and the decoded result leads to a
 * success toast followed by LoginActivity, a toast saying the email exists, or nothing. A matching
 * result from that login closes this screen and passes CLOSE_LOGIN_ALSO to the caller.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.calmero.floralessence.R;
import com.calmero.floralessence.commons.DataUrls;
import com.calmero.floralessence.commons.UserDefault;
import com.calmero.floralessence.helpers.OkHttpHelper;
import com.calmero.floralessence.helpers.RLToast;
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

/**
 * Creates a customer account, then opens the login screen for it. When that login succeeds this
 * screen closes and asks a login screen below it to close too.
 */
public class RegActivity extends AppCompatActivity {
    /**
     * Codes shared with LoginActivity: it returns CLOSE_REG_ALSO after a login started from here,
     * and this screen then returns CLOSE_LOGIN_ALSO.
     */
    private static final int CLOSE_REG_ALSO = 3;
    private static final int CLOSE_LOGIN_ALSO = 4;

    /**
     * A field so that both callbacks can dismiss it after initRegData returns.
     */
    private ProgressDialog progressDialog;
    /**
     * Shared between the click handler and the callbacks, which re-enable it through the main
     * looper.
     */
    private Button submitBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.bg_header_750, null);
            actionBar.setBackgroundDrawable(drawable);
        }

        // The same filters as the login fields: no single spaces, at most 200 characters for the
        // email and 30 for the passwords.
        final EditText username = (EditText) findViewById(R.id.regUsername);
        username.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.equals(" "))
                    return "";

                // Returning "" drops the new text; returning null keeps it. The new text's length
                // is added to the whole current text: with 199 characters in the field, one more
                // makes 200 and is kept, and the next makes 201 and is dropped.
                return ((source.length() + dest.length()) > 200) ? "" : null;
            }
        }});

        // One filter instance serves both password fields, since it keeps no state.
        InputFilter passwordFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.equals(" "))
                    return "";

                // The same rule with 30: at 30 characters any further input is dropped, while the
                // click handler requires at least 6.
                return ((source.length() + dest.length()) > 30) ? "" : null;
            }
        };
        final EditText password = (EditText) findViewById(R.id.regPassword);
        final EditText confirmPassword = (EditText) findViewById(R.id.regConfirmPassword);
        password.setFilters(new InputFilter[]{passwordFilter});
        confirmPassword.setFilters(new InputFilter[]{passwordFilter});
        password.setTypeface(username.getTypeface());
        confirmPassword.setTypeface(username.getTypeface());

        submitBtn = (Button) findViewById(R.id.regSubmitBtn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled until a check fails or the request answers.
                submitBtn.setEnabled(false);
                // The checks run in order and stop at the first failure: email format, then a
                // length of at least 6, then equality with the confirmation. Each failure
                // re-enables the button.
                if (!isEmailValid(username.getText().toString())) {
                    RLToast.showToastWithError(RegActivity.this, getResources().getString(R.string.emailInvalid));
                    submitBtn.setEnabled(true);
                }
                else if (password.getText().toString().length() < 6) {
                    RLToast.showToastWithError(RegActivity.this, getResources().getString(R.string.passwordLessThenSix));
                    submitBtn.setEnabled(true);
                }
                else if (!password.getText().toString().equals(confirmPassword.getText().toString())) {
                    RLToast.showToastWithError(RegActivity.this, getResources().getString(R.string.passwordNotMatch));
                    submitBtn.setEnabled(true);
                }
                else
                    try {
                        // Only on this path does the button stay disabled; the callbacks re-enable
                        // it.
                        initRegData(username.getText().toString(), password.getText().toString());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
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
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The new account has logged in: close this screen and the login screen that opened it.
        if (requestCode == 1 && resultCode == CLOSE_REG_ALSO) {
            Intent returnIntent = new Intent();
            setResult(CLOSE_LOGIN_ALSO, returnIntent);
            finish();
        }
    }

    /**
     * Posts the new account. The reply's result is Base64: SUCCESS, USERNAME_EXIST or FAILED.
     */
    private void initRegData(String customerEmail, String customerPassword) throws UnsupportedEncodingException {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.loading);
        // Cannot be cancelled, so it stays until a callback dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        RequestBody body = new FormEncodingBuilder()
                .add("customerEmail", customerEmail)
                .add("customerPassword", customerPassword)
                .add("user_id", DataUrls.getUserId())
                .build();
        Request request = new Request.Builder()
                .url(DataUrls.getPostCustomerCreateUrl())
                .post(body)
                .build();

        OkHttpHelper.enqueue(this, request, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                progressDialog.dismiss();

                // Callbacks run off the main thread, so the button is re-enabled through a post to
                // the main looper.
                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        submitBtn.setEnabled(true);
                    }
                });

                RLToast.showToastWithError(RegActivity.this, getResources().getString(R.string.networkFailed));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                progressDialog.dismiss();

                Handler uiHandler = new Handler(Looper.getMainLooper());
                // Re-enabled for every reply, success included, before the body is parsed.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        submitBtn.setEnabled(true);
                    }
                });

                String jsonData = response.body().string();

                try {
                    JSONObject jObject = new JSONObject(jsonData);
                    // Decoded from Base64 first; the comparisons below ignore case.
                    String result = UserDefault.fromBase64String(jObject.getString("result"));

                    // There are three outcomes: SUCCESS opens the login screen, USERNAME_EXIST
                    // shows a toast, and any other result only leaves the button enabled.
                    if (result.equalsIgnoreCase("SUCCESS")) {
                        RLToast.showToastWithSuccess(RegActivity.this, getResources().getString(R.string.regSuccess));
                        // Posted after the re-enable runnable on the same looper, so the button is
                        // enabled before LoginActivity starts.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(RegActivity.this, LoginActivity.class);
                                intent.putExtra("isFromReg", "yes");
                                // Request code 1 is the code onActivityResult pairs with
                                // CLOSE_REG_ALSO.
                                startActivityForResult(intent, 1);
                            }
                        });
                    }
                    else if (result.equalsIgnoreCase("USERNAME_EXIST"))
                        RLToast.showToastWithError(RegActivity.this, getResources().getString(R.string.emailExist));

                } catch (JSONException e) {
                    // A body that is not JSON or has no result key ends here, with the button
                    // already re-enabled.
                    e.printStackTrace();
                }
            }
        });
    }

    private boolean isEmailValid(String email) {
        // Matches a local part of word characters, dots or hyphens, then an @, then one or more
        // labels of word characters or hyphens each followed by a dot, then a final part of at
        // least two letters. CASE_INSENSITIVE lets [A-Z] take lower case too. A one-letter final
        // part, or a host with no dot, fails.
        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }
}
