/*
 * Lets a signed-in customer change the password: the email comes from the cached AccountObject and
 * is shown read-only, and the submit button checks the typed old password against the cached one
 * before anything is sent. When the new password and its confirmation are both at least six
 * characters and equal, initChangePwdData posts a form with the customer id, email, old and new
 * passwords to DataUrls.getPostCustomerPasswordUrl. The reply's customerEmail field, decoded with
 * UserDefault.fromBase64String, equals PASSWORD_INVALID on rejection. Otherwise the decoded
 * customerPassword is written back to the cached account, and showSuccess closes the screen after
 * two seconds.
 */
package com.calmero.tubgrocery.activities;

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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Change password
 */
public class ChangePwdActivity extends AppCompatActivity {
    /**
     * Held as a field so showSuccess can disable it while the success toast is up.
     */
    private Button submit;
    /**
     * Created anew for each request; both network callbacks dismiss it.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pwd);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // change action bar background
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.bg_header_750, null);
            actionBar.setBackgroundDrawable(drawable);
        }

        final EditText username = (EditText) findViewById(R.id.changePwdUsername);
        final EditText oldPassword = (EditText) findViewById(R.id.changePwdOldPassword);
        final EditText newPassword = (EditText) findViewById(R.id.changePwdPassword);
        final EditText confirmPassword = (EditText) findViewById(R.id.changePwdConfirmPassword);

        submit = (Button) findViewById(R.id.changePwdSubmitBtn);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These start empty, so with no cached account or an empty cached password only an
                // empty old-password field matches; customer_id then stays empty and nothing is
                // sent.
                String oldPasswordStr = "";
                String customer_id = "";
                try {
                    AccountObject accountObject = AccountObject.readAccountObject(ChangePwdActivity.this);
                    if (accountObject != null) {
                        if (accountObject.getCustomerPassword() != null
                                && !accountObject.getCustomerPassword().isEmpty()) {
                            oldPasswordStr = accountObject.getCustomerPassword();
                            customer_id = accountObject.getCustomer_id();
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Checks run in the order old password, length, match, customer id, and the first
                // failure shows its own toast; a missing customer id stops the request without any
                // message.
                if (oldPasswordStr.equals(oldPassword.getText().toString())) {
                    // password length must be at least six
                    if (newPassword.getText().toString().length() >= 6
                            && confirmPassword.getText().toString().length() >= 6) {
                        if (newPassword.getText().toString().equals(confirmPassword.getText().toString())) {
                            if (customer_id != null && !customer_id.isEmpty()) {
                                try {
                                    // The old password sent is the cached one, which at this point
                                    // equals what was typed.
                                    initChangePwdData(customer_id, username.getText().toString(), oldPasswordStr, newPassword.getText().toString());
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            RLToast.showToastWithError(ChangePwdActivity.this,
                                    getResources().getString(R.string.passwordNotMatch));
                        }
                    } else {
                        RLToast.showToastWithError(ChangePwdActivity.this,
                                getResources().getString(R.string.passwordLessThenSix));
                    }
                } else {
                    RLToast.showToastWithError(ChangePwdActivity.this,
                            getResources().getString(R.string.oldPasswordNotCorrect));
                }
            }
        });

        // The email is filled from the cache below and cannot be edited; the password fields copy
        // its typeface so all four render alike.
        username.setEnabled(false);
        oldPassword.setTypeface(username.getTypeface());
        newPassword.setTypeface(username.getTypeface());
        confirmPassword.setTypeface(username.getTypeface());

        // Rejects an inserted chunk that is exactly one space, and any insertion whose whole
        // source length plus the current text length exceeds 30; returning null accepts the input
        // unchanged. For example, typing one character into a 30-character field gives 1 + 30 = 31
        // and is dropped, as is pasting 5 characters into 26. A space inside a longer paste is not
        // caught by the first check.
        oldPassword.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.toString().equals(" ")) return "";
                if (source.length() + dest.length() > 30) return "";
                return null;
            }
        }});
        // Same single-space and 30-character rule as the old-password filter.
        newPassword.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.toString().equals(" ")) return "";
                if (source.length() + dest.length() > 30) return "";
                return null;
            }
        }});
        // Same single-space and 30-character rule as the old-password filter.
        confirmPassword.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.toString().equals(" ")) return "";
                if (source.length() + dest.length() > 30) return "";
                return null;
            }
        }});

        // Reads the cache a second time just to fill the read-only email; without a cached email
        // the field keeps its layout text.
        try {
            AccountObject accountObject = AccountObject.readAccountObject(this);
            if (accountObject != null) {
                if (accountObject.getCustomerEmail() != null && !accountObject.getCustomerEmail().isEmpty()) {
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
            // home
            case android.R.id.home:
                finish();
                break;
        }
        // Every menu item is reported as handled, not only home.
        return true;
    }

    /**
     * post the new password to the server
     *
     * @param customer_id        id
     * @param email              username
     * @param oldPassword        old password
     * @param newPassword        new password
     * @throws UnsupportedEncodingException
     */
    private void initChangePwdData(String customer_id, String email, String oldPassword, String newPassword)
            throws UnsupportedEncodingException {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.loading);
        // Not cancelable, so the user cannot dismiss the dialog while the request is in flight;
        // only the callbacks dismiss it.
        progressDialog.setCancelable(false);
        progressDialog.show();
        // The form field names are the keys the endpoint receives; the email is taken from the
        // disabled username field.
        RequestBody requestBody = new FormEncodingBuilder()
                .add("customer_id", customer_id)
                .add("customerEmail", email)
                .add("customerPassword", oldPassword)
                .add("customerNewPassword", newPassword)
                .build();
        Request request = new Request.Builder()
                .url(DataUrls.getPostCustomerPasswordUrl())
                .post(requestBody)
                .build();

        OkHttpHelper.enqueue(this, request, new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                progressDialog.dismiss();
                RLToast.showToastWithError(ChangePwdActivity.this,
                        getResources().getString(R.string.networkFailed));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                progressDialog.dismiss();
                // The body is read once as text. A reply that is not JSON, or that lacks
                // customerEmail or customerPassword, lands in the JSONException branch and shows
                // the network-failure toast.
                String jsonData = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(jsonData);
                    // The comparison ignores case, so PASSWORD_INVALID in any casing means the old
                    // password was rejected.
                    if (UserDefault.fromBase64String(jsonObject.getString("customerEmail"))
                            .equalsIgnoreCase("PASSWORD_INVALID")) {
                        RLToast.showToastWithError(ChangePwdActivity.this,
                                getResources().getString(R.string.oldPasswordNotCorrect));
                    } else {
                        // update user cached info password
                        AccountObject accountObject = AccountObject.readAccountObject(ChangePwdActivity.this);
                        if (accountObject != null) {
                            // The cache takes the password returned in the reply rather than the
                            // one typed, so later old-password checks compare against that value.
                            accountObject.setCustomerPassword(UserDefault.fromBase64String(jsonObject.getString("customerPassword")));
                            AccountObject.storeAccountObject(ChangePwdActivity.this, accountObject);
                        }
                        // Reached even with no cached account, in which case nothing is written
                        // before the success message.
                        showSuccess();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    RLToast.showToastWithError(ChangePwdActivity.this,
                            getResources().getString(R.string.networkFailed));
                }
            }
        });
    }

    /**
     * show success view to tip user
     * disable the submit button during toast shown
     */
    private void showSuccess() {
        RLToast.showToastWithSuccess(ChangePwdActivity.this,
                getResources().getString(R.string.newPasswordChanged));
        // Both runnables go to the main looper, so the button is disabled before the delayed
        // finish runs.
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                submit.setEnabled(false);
            }
        });
        // After 2000 ms the screen closes and the button is re-enabled, which gives the success
        // toast time to be seen first.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ChangePwdActivity.this.finish();
                submit.setEnabled(true);
            }
        }, 2000);
    }
}
