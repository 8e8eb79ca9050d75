/*
 * Lets the user change their password. The form checks the entered old password against the
 * locally stored account, enforces length and match rules, and posts the change to the server.
 * onCreate wires the submit button, the per-field input filters and the read-only email field.
 * Submit calls initChangePwdData, whose OkHttp callback parses the reply, saves the returned
 * password into the stored AccountObject and calls showSuccess. progressDialog and submit are
 * shared between the click handler and the asynchronous callback.
 */
package com.calmero.floralessence.activities;

import android.app.ProgressDialog;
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
import com.calmero.floralessence.models.AccountObject;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePwdActivity extends AppCompatActivity {

    private ProgressDialog progressDialog;
    /**
     * Kept as a field so showSuccess can disable it after the request succeeds.
     */
    private Button submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pwd);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.bg_header_750, null);
            actionBar.setBackgroundDrawable(drawable);
        }

        final EditText username = (EditText) findViewById(R.id.changePwdUsername);
        final EditText oldPassword = (EditText) findViewById(R.id.changePwdOldPassword);
        final EditText newPassword = (EditText) findViewById(R.id.changePwdPassword);
        final EditText confirmPassword = (EditText) findViewById(R.id.changePwdConfirmPassword);
        submit = (Button) findViewById(R.id.changePwdSubmitBtn);

        // Set submit Button onClickListener
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both stay empty when there is no stored account or no stored password, and the
                // checks below then reject the input or stop silently.
                String oldPasswordStr = "";
                String customer_id = "";

                try {
                    AccountObject accountObject = AccountObject.readAccountObject(ChangePwdActivity.this);
                    if(accountObject != null) {
                        // customer_id is taken only when a non-empty password is stored, so an
                        // account without one leaves it empty.
                        if(accountObject.getCustomerPassword() != null && !accountObject.getCustomerPassword().isEmpty()) {
                            oldPasswordStr = accountObject.getCustomerPassword();
                            customer_id = accountObject.getCustomer_id();
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Validate old password
                if(!oldPasswordStr.equals(oldPassword.getText().toString())) {
                    RLToast.showToastWithError(ChangePwdActivity.this, getResources().getString(R.string.oldPasswordNotCorrect));
                    return;
                }

                // Validate new password
                if(newPassword.getText().toString().length() < 6 || confirmPassword.getText().toString().length() < 6) {
                    RLToast.showToastWithError(ChangePwdActivity.this, getResources().getString(R.string.passwordLessThenSix));
                    return;
                }

                // Validate new password match
                if(!newPassword.getText().toString().equals(confirmPassword.getText().toString())) {
                    RLToast.showToastWithError(ChangePwdActivity.this, getResources().getString(R.string.passwordNotMatch));
                    return;
                }

                // Validate Customer id
                if(customer_id == null || customer_id.isEmpty()) return;

                try {
                    // The email sent is the read-only username field, filled from the stored
                    // account.
                    initChangePwdData(customer_id, username.getText().toString(), oldPasswordStr, newPassword.getText().toString());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

        // UserName is read-only
        username.setEnabled(false);

        // Set Typeface
        oldPassword.setTypeface(username.getTypeface());
        newPassword.setTypeface(username.getTypeface());
        confirmPassword.setTypeface(username.getTypeface());

        // Set Filters
        oldPassword.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                // Input that is exactly one space is dropped. Returning an empty string discards
                // the typed text, while the null at the end keeps it unchanged.
                if(source.toString().equals(" "))
                    return "";

                // Caps the field near 30 characters using the full source and dest lengths, not
                // only the replaced range. With 28 characters present, pasting 3 more gives 31,
                // and the whole paste is rejected.
                if(source.length() + dest.length() > 30)
                    return "";

                return null;
            }
        }});
        // Same rules as the old-password filter: a lone space is dropped, and input that would
        // push the length past 30 is rejected.
        newPassword.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                if(source.toString().equals(" "))
                    return "";

                if(source.length() + dest.length() > 30)
                    return "";

                return null;
            }
        }});
        // Same space and 30-character rules as the other two password fields.
        confirmPassword.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                if(source.toString().equals(" "))
                    return "";

                if(source.length() + dest.length() > 30)
                    return "";

                return null;
            }
        }});

        // Fill UserName
        try {
            // Fills the read-only email from the stored account; the field stays blank when no
            // account or email is stored.
            AccountObject accountObject = AccountObject.readAccountObject(this);
            if(accountObject != null) {
                if(accountObject.getCustomerEmail() != null && !accountObject.getCustomerEmail().isEmpty()) {
                    username.setText(accountObject.getCustomerEmail());
                }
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

        // Returns true for every item, so no menu item falls through to default handling.
        return true;
    }

    /**
     * Sends the stored id, the email, the stored old password and the new password as a form POST.
     * The server's reply decides between success and error in the callback.
     */
    private void initChangePwdData(final String customer_id, final String email, final String oldPassword, String newPassword) throws UnsupportedEncodingException {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.loading);
        // Not cancelable, so the user cannot dismiss it and resubmit while the request is in
        // flight.
        progressDialog.setCancelable(false);
        progressDialog.show();

        RequestBody body = new FormEncodingBuilder()
                .add("customer_id", customer_id)
                .add("customerEmail", email)
                .add("customerPassword", oldPassword)
                .add("customerNewPassword", newPassword)
                .build();
        Request request = new Request.Builder()
                .url(DataUrls.getPostCustomerPasswordUrl())
                .post(body)
                .build();

        OkHttpHelper.enqueue(this, request, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                progressDialog.dismiss();
                RLToast.showToastWithError(ChangePwdActivity.this, getResources().getString(R.string.networkFailed));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                progressDialog.dismiss();

                // The body is read once as a string and parsed as a JSON object.
                String jsonData = response.body().string();

                try {
                    final JSONObject jsonObject = new JSONObject(jsonData);
                    // The customerEmail field is decoded with UserDefault.fromBase64String. A
                    // value equal to PASSWORD_INVALID, in any letter case, means the server
                    // rejected the old password.
                    if(UserDefault.fromBase64String(jsonObject.getString("customerEmail")).equalsIgnoreCase("PASSWORD_INVALID")) {
                        RLToast.showToastWithError(ChangePwdActivity.this, getResources().getString(R.string.oldPasswordNotCorrect));
                    } else {
                        // The account is read again here rather than reused from the click, and
                        // only its password is replaced with the decoded customerPassword before
                        // it is stored back.
                        AccountObject accountObject = AccountObject.readAccountObject(ChangePwdActivity.this);
                        if(accountObject != null) {
                            accountObject.setCustomerPassword(UserDefault.fromBase64String(jsonObject.getString("customerPassword")));
                            // store account data
                            AccountObject.storeAccountObject(ChangePwdActivity.this, accountObject);
                        }

                        // Reached even when no stored account exists, since the server has already
                        // accepted the change.
                        showSuccess();
                    }
                } catch (JSONException e) {
                    // A reply that is not valid JSON, or that lacks either field, is reported as a
                    // network failure.
                    e.printStackTrace();
                    RLToast.showToastWithError(ChangePwdActivity.this, getResources().getString(R.string.networkFailed));
                }
            }
        });
    }

    /**
     * Shows the success toast, disables submit at once so it cannot be pressed again, and closes
     * the screen after 2000 ms.
     */
    private void showSuccess() {
        RLToast.showToastWithSuccess(ChangePwdActivity.this, getResources().getString(R.string.newPasswordChanged));
        Handler uiHandler = new Handler(Looper.getMainLooper());
        // Called from the OkHttp callback thread: the view changes run on the main thread.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                submit.setEnabled(false);
            }
        });
        // finish() runs 2000 ms after success, and submit is re-enabled in the same step.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                submit.setEnabled(true);
            }
        }, 2000);
    }
}
