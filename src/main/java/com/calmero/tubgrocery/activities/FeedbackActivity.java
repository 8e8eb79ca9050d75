/*
 * Sends a customer's feedback text to the shop's server and closes the page on confirmation. The
 * submit button checks that the text is not blank, reads the stored account for the customer id
 * and email, and posts them with the text as a form. The response's result field is Base64-decoded
 * and compared with SUCCESS. On success a toast is shown, the button is disabled and the page
 * finishes two seconds later.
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
 * Feedback from a signed-in customer to the shop
 */
public class FeedbackActivity extends AppCompatActivity {
    /**
     * Kept in a field so showSuccess can disable it once feedback has been sent.
     */
    private Button submit;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // change action bar background
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.bg_header_750, null);
            actionBar.setBackgroundDrawable(drawable);
        }

        final EditText content = (EditText) findViewById(R.id.feedbackContent);

        submit = (Button) findViewById(R.id.feedbackSubmitBtn);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The blank check uses the trimmed text, but the untrimmed text is what gets sent.
                if (content.getText().toString().trim().isEmpty()) {
                    RLToast.showToastWithError(FeedbackActivity.this,
                            getResources().getString(R.string.feedbackEmpty));
                    return;
                }
                try {
                    AccountObject accountObject = AccountObject.readAccountObject(FeedbackActivity.this);
                    // With no stored account, nothing is sent and no message is shown.
                    if (accountObject != null) {
                        initFeedbackData(accountObject.getCustomer_id(), accountObject.getCustomerEmail(), content.getText().toString());
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // home
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    /**
     * post the feedback to the server
     *
     * @param customer_id        id
     * @param email              username
     * @param content            feedback text
     * @throws UnsupportedEncodingException
     */
    private void initFeedbackData(String customer_id, String email, String content)
            throws UnsupportedEncodingException {
        // Not cancelable; either network callback dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.loading);
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Form fields: user_id from DataUrls, then the customer's id, email and feedback text.
        RequestBody requestBody = new FormEncodingBuilder()
                .add("user_id", DataUrls.getUserId())
                .add("customer_id", customer_id)
                .add("customerEmail", email)
                .add("content", content)
                .build();
        Request request = new Request.Builder()
                .url(DataUrls.getPostCreateFeedbackUrl())
                .post(requestBody)
                .build();

        OkHttpHelper.enqueue(this, request, new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                progressDialog.dismiss();
                RLToast.showToastWithError(FeedbackActivity.this,
                        getResources().getString(R.string.networkFailed));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                progressDialog.dismiss();
                String jsonData = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(jsonData);
                    // result holds Base64 text, and only a decoded value equal to SUCCESS,
                    // ignoring case, counts. Any other value, or a body without result (which
                    // makes getString throw), shows no message and leaves the page open.
                    if (UserDefault.fromBase64String(jsonObject.getString("result"))
                            .equalsIgnoreCase("SUCCESS")) {
                        showSuccess();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * show success toast, disable the submit button, close after the toast
     */
    private void showSuccess() {
        RLToast.showToastWithSuccess(FeedbackActivity.this,
                getResources().getString(R.string.feedbackSent));
        // Both steps are posted to the main looper because this runs from the network callback.
        // The button is disabled first, so the feedback cannot be sent again during the 2000 ms
        // before the page closes.
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                submit.setEnabled(false);
            }
        });
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                FeedbackActivity.this.finish();
            }
        }, 2000);
    }
}
