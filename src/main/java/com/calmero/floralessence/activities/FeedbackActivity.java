/*
 * Shows one text field and a submit button, and posts a non-blank entry as a form with the shop's
 * user id and the stored account's customer id and email. While the request runs, a progress
 * dialog that cannot be cancelled blocks the screen. On failure the dialog is dismissed and a
 * network toast is shown. When the reply's Base64 result decodes to SUCCESS, the button is
 * disabled and the activity finishes two seconds later. Any other result only dismisses the dialog
 * and leaves the text as typed.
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

/**
 * Sends the logged-in customer's feedback to the shop. Only the member view opens it, so an
 * account is stored.
 */
public class FeedbackActivity extends AppCompatActivity {

    /**
     * Kept as a field because the OkHttp callbacks dismiss it after initFeedbackData has returned.
     */
    private ProgressDialog progressDialog;
    /**
     * Kept as a field so that showSuccess can disable it from the posted runnable.
     */
    private Button submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.bg_header_750, null);
            actionBar.setBackgroundDrawable(drawable);
        }

        final EditText content = (EditText) findViewById(R.id.feedbackContent);
        submit = (Button) findViewById(R.id.feedbackSubmitBtn);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank text is not sent
                if (content.getText().toString().trim().isEmpty()) {
                    RLToast.showToastWithError(FeedbackActivity.this, getResources().getString(R.string.feedbackEmpty));
                    return;
                }

                try {
                    // The untrimmed text is sent; trimming only decides whether the entry counts
                    // as blank.
                    initFeedbackData(content.getText().toString());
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

        // Returns true for every item, which marks it handled even when it is not the home arrow.
        return true;
    }

    private void initFeedbackData(String content) throws UnsupportedEncodingException {
        // Read before the dialog is shown; its customer id and email identify the sender in the
        // form below.
        AccountObject accountObject = AccountObject.readAccountObject(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.loading);
        // Cannot be cancelled, so the back key cannot remove it while the request is out; both
        // callbacks dismiss it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        RequestBody body = new FormEncodingBuilder()
                .add("user_id", DataUrls.getUserId())
                .add("customer_id", accountObject.getCustomer_id())
                .add("customerEmail", accountObject.getCustomerEmail())
                .add("content", content)
                .build();
        Request request = new Request.Builder()
                .url(DataUrls.getPostCreateFeedbackUrl())
                .post(body)
                .build();

        OkHttpHelper.enqueue(this, request, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                progressDialog.dismiss();
                RLToast.showToastWithError(FeedbackActivity.this, getResources().getString(R.string.networkFailed));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                progressDialog.dismiss();

                String jsonData = response.body().string();

                try {
                    JSONObject jsonObject = new JSONObject(jsonData);
                    // The result field is decoded from Base64 before a case-insensitive compare,
                    // so SUCCESS in any letter case counts.
                    if (UserDefault.fromBase64String(jsonObject.getString("result")).equalsIgnoreCase("SUCCESS")) {
                        showSuccess();
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON or has no result key ends here; the dialog is
                    // already gone and the screen stays open.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs on the callback thread, so the button change is posted to the main looper. The screen
     * closes 2000 ms later, after the toast has been seen.
     */
    private void showSuccess() {
        RLToast.showToastWithSuccess(FeedbackActivity.this, getResources().getString(R.string.feedbackSent));
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Disabled so the same text cannot be sent again during the two seconds before
                // finish.
                submit.setEnabled(false);
            }
        });
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 2000);
    }
}
