/*
 * Signs up a customer with an email and password. onCreate sets input filters on the three fields
 * and wires the submit button. Its click checks the email pattern, then the password length, then
 * the confirmation, and only then calls initRegData. initRegData posts a form through
 * OkHttpHelper, whose callbacks run on a background thread, so button and navigation changes are
 * posted to the main looper. On success the login screen is started for a result, and
 * onActivityResult then closes this screen and hands CLOSE_LOGIN_ALSO back to its own caller.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.calmero.tubgrocery.R;
import com.calmero.tubgrocery.commons.DataUrls;
import com.calmero.tubgrocery.commons.UserDefault;
import com.calmero.tubgrocery.helpers.OkHttpHelper;
import com.calmero.tubgrocery.helpers.RLToast;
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
 * Sign up. After a successful sign-up the login screen opens; when the login succeeds this screen
 * closes too.
 */
public class RegActivity extends AppCompatActivity {
    /**
     * Created fresh for each request in initRegData and dismissed by whichever callback runs,
     * failure or response.
     */
    private ProgressDialog progressDialog;

    /**
     * Request code for the login screen started after sign-up; onActivityResult matches on it.
     */
    private static final int LOGIN_REQUEST = 1;
    /**
     * Result code this screen waits for from the login screen before it closes itself.
     */
    private static final int CLOSE_REG_ALSO = 3;
    /**
     * Result code this screen hands back to its own caller when it closes after a login.
     */
    private static final int CLOSE_LOGIN_ALSO = 4;

    /**
     * Kept as a field because the network callbacks turn it back on after the request ends.
     */
    private Button submitBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg);

        // Set ActionBar
        ActionBar actionBar = getSupportActionBar();
        // The support action bar is null when the theme has none, and the header styling is then
        // skipped.
        if(actionBar != null){
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            // The up arrow arrives as android.R.id.home in onOptionsItemSelected, which finishes
            // this screen.
            actionBar.setDisplayHomeAsUpEnabled(true);

            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.bg_header_750, null);
            actionBar.setBackgroundDrawable(drawable);
        }

        // Reject spaces and cap the total length
        final EditText username = (EditText)findViewById(R.id.regUsername);

        // Returning an empty string drops the typed text, and returning null accepts it unchanged.
        // The size check adds the incoming text to the whole current text: at 199 characters one
        // more is taken, since 200 is not over 200, and at 200 the next one is dropped.
        InputFilter regUsernameFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.equals(" "))
                    return "";
                return source.length() + dest.length() > 200 ? "" : null;
            }
        };
        username.setFilters(new InputFilter[] {regUsernameFilter});

        final EditText password = (EditText)findViewById(R.id.regPassword);
        final EditText confirmPassword = (EditText)findViewById(R.id.regConfirmPassword);

        // Holds no state, so this one instance is set on both password fields with a 30-character
        // cap; with the at-least-six check in the click handler, a password ends up 6 to 30
        // characters.
        InputFilter regPasswordFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.equals(" "))
                    return "";
                return source.length() + dest.length() > 30 ? "" : null;
            }
        };

        password.setFilters(new InputFilter[] {regPasswordFilter});
        confirmPassword.setFilters(new InputFilter[] {regPasswordFilter});

        // Copying the username field's typeface keeps the two password fields in the same font as
        // the email field.
        password.setTypeface(username.getTypeface());
        confirmPassword.setTypeface(username.getTypeface());

        submitBtn = (Button) findViewById(R.id.regSubmitBtn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first so that a second tap cannot send another request. Every failing
                // check below turns it back on, and on the request path the network callbacks do.
                submitBtn.setEnabled(false);

                // Only the first failing check shows a toast: a valid email, password 12345 and a
                // different confirmation show just the too-short message.
                if(isEmailValid(username.getText().toString())){
                    if(password.getText().toString().length() < 6){
                        RLToast.showToastWithError(RegActivity.this,getResources().getString(R.string.passwordLessThenSix));
                        submitBtn.setEnabled(true);
                    }else if(!password.getText().toString().equals(confirmPassword.getText().toString())){
                        RLToast.showToastWithError(RegActivity.this,getResources().getString(R.string.passwordNotMatch));
                        submitBtn.setEnabled(true);
                    }else{
                        try {
                            initRegData(username.getText().toString(),password.getText().toString());
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }else{
                    RLToast.showToastWithError(RegActivity.this,getResources().getString(R.string.emailInvalid));
                    submitBtn.setEnabled(true);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled by returning true; only the up arrow has an action.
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

        // logged in after sign-up: close the login screen that opened this one too
        if(requestCode == LOGIN_REQUEST){
            // Any other result from the login screen, such as backing out of it, leaves this
            // screen open.
            if(resultCode == CLOSE_REG_ALSO){
                Intent returnIntent = new Intent();
                setResult(CLOSE_LOGIN_ALSO,returnIntent);
                finish();
            }
        }
    }

    /**
     * Shows a dialog that cannot be cancelled and then posts the form; the dialog stays up until a
     * callback dismisses it.
     */
    private void initRegData(String customerEmail, String customerPassword) throws UnsupportedEncodingException {
        progressDialog = new ProgressDialog(RegActivity.this);
        progressDialog.setTitle(R.string.loading);
        progressDialog.setCancelable(false);
        progressDialog.show();

        RequestBody body = new FormEncodingBuilder()
                .add("customerEmail",customerEmail)
                .add("customerPassword",customerPassword)
                .add("user_id", DataUrls.getUserId())
                .build();

        Request request = new Request.Builder()
                .url(DataUrls.getPostCustomerCreateUrl())
                .post(body)
                .build();

        // OkHttpHelper adds the access token first and reports a missing token through onFailure,
        // so both callbacks run off the main thread.
        OkHttpHelper.enqueue(RegActivity.this, request, new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                progressDialog.dismiss();

                // The button is a view, so turning it back on is posted to the main looper;
                // RLToast posts its own toast.
                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post(new Runnable(){

                    @Override
                    public void run() {
                        submitBtn.setEnabled(true);
                    }
                });

                RLToast.showToastWithError(RegActivity.this,getResources().getString(R.string.networkFailed));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                progressDialog.dismiss();

                final Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post(new Runnable(){

                    @Override
                    public void run() {
                        submitBtn.setEnabled(true);
                    }
                });

                String jsonData = response.body().string();

                try {
                    JSONObject jsonObject = new JSONObject(jsonData);
                    // The result value is passed through UserDefault.fromBase64String before it is
                    // compared.
                    String result = UserDefault.fromBase64String(jsonObject.getString("result"));

                    // Compared ignoring case, so success and SUCCESS both match; any other result
                    // shows no message, and the button is already back on.
                    if(result.equalsIgnoreCase("SUCCESS")){
                        RLToast.showToastWithSuccess(RegActivity.this,getResources().getString(R.string.regSuccess));

                        // log in with the new account
                        uiHandler.post(new Runnable(){

                            @Override
                            public void run() {
                                // Started for a result so that onActivityResult receives
                                // LOGIN_REQUEST when the login screen finishes.
                                Intent intent = new Intent(RegActivity.this, LoginActivity.class);
                                intent.putExtra("isFromReg","yes");
                                startActivityForResult(intent,LOGIN_REQUEST);
                            }
                        });
                    }else if(result.equalsIgnoreCase("USERNAME_EXIST")){
                        RLToast.showToastWithError(RegActivity.this,getResources().getString(R.string.emailExist));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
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
