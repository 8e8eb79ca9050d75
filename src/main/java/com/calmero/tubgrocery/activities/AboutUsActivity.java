/*
 * Fetches the shop's about-us record, caches it, and builds the page from it in code.
 * initAboutUsData sends the request: a good response is merged with the stored logo path and
 * stored, while a network failure falls back to the stored record. Either way the record goes into
 * the aboutUsObject field and a DISPLAY_ABOUT_US_DATA message goes to the handler, which reads the
 * stored user info on the main thread and calls displayContent. With nothing to show, a refresh
 * tip lets the user start the request again. displayContent hands the logo URL to Picasso, whose
 * target rounds the bitmap, saves it to internal storage and records the file path in the stored
 * record, so a later failed load can still show the saved file.
 */
package com.calmero.tubgrocery.activities;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.calmero.tubgrocery.R;
import com.calmero.tubgrocery.commons.DataUrls;
import com.calmero.tubgrocery.commons.UserDefault;
import com.calmero.tubgrocery.helpers.OkHttpHelper;
import com.calmero.tubgrocery.helpers.RLToast;
import com.calmero.tubgrocery.models.AboutUsObject;
import com.calmero.tubgrocery.models.UserInfoObject;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

/**
 * About the shop: logo, contact number, bank accounts and address. The last good data is cached
 * and shown again when the network fails.
 */
public class AboutUsActivity extends AppCompatActivity {
    /**
     * Message code the handler acts on; messages with any other code are ignored.
     */
    private static final int DISPLAY_ABOUT_US_DATA = 1;

    private ProgressDialog progressDialog;
    /**
     * Record to display; the network callbacks assign it just before sending the message, and the
     * handler reads it, so it must be set before sendMessage.
     */
    private AboutUsObject aboutUsObject;
    /**
     * Created by displayContent only when the record has a logo URL, and assigned before the
     * Picasso load starts, because the target draws into it.
     */
    private ImageView imageView;
    /**
     * The tip view added most recently, kept so the refresh button can remove it again.
     */
    private View refreshTipView;

    /**
     * Created in onCreate on the main thread, so its messages are handled on the main thread.
     */
    private HandlerClass handler;

    // load the logo, cache it, and fall back to the cached file on error
    private Target target = new Target() {
        // The target is kept in a field because Picasso holds targets only weakly. This shows the
        // 50x50 round copy, writes it to internal storage as logo-image, and puts the returned
        // path into the stored record. onResponse stores the record before the message that leads
        // to this load is sent, so the read normally finds it; if the read returns null, the path
        // is not kept.
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            Bitmap resizedBitmap = getRoundedShape(bitmap);
            imageView.setImageBitmap(resizedBitmap);

            String imgPath = UserDefault.saveToInternalStorageWithCustomName(AboutUsActivity.this, resizedBitmap, "logo-image");

            try {
                AboutUsObject aboutUsObject = AboutUsObject.readAboutUsObject(AboutUsActivity.this);
                if (aboutUsObject != null) {
                    aboutUsObject.setImgPath(imgPath);
                    AboutUsObject.storeAboutUsObject(AboutUsActivity.this, aboutUsObject);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Runs when the download fails and shows the saved logo file whose path the stored record
        // holds. With no record, no path or a null bitmap, the view keeps no image, because
        // neither callback uses the placeholder or error drawable.
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            try {
                AboutUsObject aboutUsObject = AboutUsObject.readAboutUsObject(AboutUsActivity.this);
                if (aboutUsObject != null && aboutUsObject.getImgPath() != null) {
                    Bitmap img = UserDefault.loadImageFromStorage(aboutUsObject.getImgPath());
                    if (img != null) {
                        imageView.setImageBitmap(img);
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Left empty, so the placeholder drawable given to Picasso never reaches imageView.
        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        // Must exist before initAboutUsData runs, because its callbacks send messages to it.
        handler = new HandlerClass(this);

        // Set ActionBar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);

            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.bg_header_750, null);
            actionBar.setBackgroundDrawable(drawable);
        }

        // An encoding exception from the request setup is only logged, and the page then stays
        // empty.
        try {
            initAboutUsData();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Up closes the page; every item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    private void initAboutUsData() throws UnsupportedEncodingException {
        // Not cancelable, so the page is blocked until one of the callbacks dismisses it. A new
        // dialog is made on every call, including retries from the refresh tip.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.loading);
        progressDialog.setCancelable(false);
        progressDialog.show();

        Request request = new Request.Builder()
                .url(DataUrls.getGetAboutUsUrl())
                .build();

        // The callbacks hand all view building to the main thread, either through the handler or
        // through showRefreshTip.
        OkHttpHelper.enqueue(this, request, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                progressDialog.dismiss();

                // show the cached data instead
                try {
                    // The record stored by the last good response is shown in place of fresh data,
                    // and the refresh tip appears only when none is stored. The network-failed
                    // toast below is shown in both cases.
                    aboutUsObject = AboutUsObject.readAboutUsObject(AboutUsActivity.this);
                    if (aboutUsObject != null) {
                        Message msg = new Message();
                        msg.what = DISPLAY_ABOUT_US_DATA;
                        handler.sendMessage(msg);
                    } else {
                        showRefreshTip();
                    }
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }

                RLToast.showToastWithError(AboutUsActivity.this, getResources().getString(R.string.networkFailed));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                progressDialog.dismiss();

                // The body is read before the status is checked. An unsuccessful status gives a
                // null record, and so the refresh tip, even when the body would parse.
                String jsonData = response.body().string();
                aboutUsObject = response.isSuccessful() ? new Gson().fromJson(jsonData, AboutUsObject.class) : null;

                // Whatever path the fresh record has is replaced by the stored record's path
                // before the fresh record is stored; otherwise onBitmapFailed would find no saved
                // logo.
                if (aboutUsObject != null) {
                    // keep the path of the saved logo for the target's fallback
                    AboutUsObject storedObject = AboutUsObject.readAboutUsObject(AboutUsActivity.this);
                    if (storedObject != null) {
                        aboutUsObject.setImgPath(storedObject.getImgPath());
                    }
                    // Stored before the message is sent, so the Picasso target started from
                    // displayContent reads this record when it adds the new logo path.
                    AboutUsObject.storeAboutUsObject(AboutUsActivity.this, aboutUsObject);

                    Message msg = new Message();
                    msg.what = DISPLAY_ABOUT_US_DATA;
                    handler.sendMessage(msg);
                } else {
                    // A failed status or a null parse shows the tip without falling back to the
                    // stored record, unlike onFailure.
                    showRefreshTip();
                }
            }
        });
    }

    /**
     * Adds the rows one below the other. Every row aligns its start with the contact number title.
     */
    private void displayContent(AboutUsObject aboutUsObject, UserInfoObject userInfoObject) {
        RelativeLayout aboutUsContentLayout = (RelativeLayout) findViewById(R.id.aboutUsContentLayout);

        // If either record is null, nothing is built and the layout stays as it was.
        if (aboutUsObject == null || userInfoObject == null) {
            return;
        }

        // Tracks the bottom-most row so the next optional row can be placed below it. From the
        // first bank row onward it is never null.
        View lastView = null;

        // logo
        if (aboutUsObject.getLogoUrl() != null && !aboutUsObject.getLogoUrl().isEmpty()) {
            // Assigned to the field before the Picasso load starts, because the target draws into
            // imageView.
            imageView = new ImageView(this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            // Fixed 120x120 dp box. The ImageView's default fit-centre scaling enlarges the 50x50
            // px bitmap from the target to fill it, for example to 240 px at density 2.
            params.setMargins(0, dpToInt(10), 0, 0);
            params.height = dpToInt(120);
            params.width = dpToInt(120);
            imageView.setId(R.id.aboutUsLogoImg);
            imageView.setLayoutParams(params);
            aboutUsContentLayout.addView(imageView);

            // Loads into the target rather than the view, so the rounding and file caching happen.
            // The placeholder and error drawables only reach the target's callbacks.
            Picasso.with(this).load(DataUrls.getLogoImgUrl(aboutUsObject.getLogoUrl())).placeholder(R.drawable.img_imtheboss_logo_240).error(R.drawable.img_imtheboss_logo_240).into(target);

            lastView = imageView;
        }

        // contact number
        TextView contactNumberTitle = new TextView(this);
        RelativeLayout.LayoutParams contactNumberTitleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (lastView == imageView) {
            contactNumberTitleParams.addRule(RelativeLayout.BELOW, R.id.aboutUsLogoImg);
        }
        // This title is the alignment anchor for every later row, so its 15 dp start margin is the
        // indent of the whole page.
        contactNumberTitleParams.setMargins(dpToInt(15), dpToInt(10), 0, 0);
        contactNumberTitle.setLayoutParams(contactNumberTitleParams);
        contactNumberTitle.setTextColor(ContextCompat.getColor(this, R.color.lightGray));
        contactNumberTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        contactNumberTitle.setText(getResources().getString(R.string.about_us_contact_number_title));
        contactNumberTitle.setId(R.id.aboutUsContactNumberTitle);
        aboutUsContentLayout.addView(contactNumberTitle);

        TextView contactNumber = new TextView(this);
        RelativeLayout.LayoutParams contactNumberParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contactNumberParams.addRule(RelativeLayout.BELOW, R.id.aboutUsContactNumberTitle);
        // ALIGN_START needs API 17, so older devices align the left edge instead. The same choice
        // is repeated for every row below.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            contactNumberParams.addRule(RelativeLayout.ALIGN_START, R.id.aboutUsContactNumberTitle);
        } else {
            contactNumberParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.aboutUsContactNumberTitle);
        }
        // The 15 dp end margin mirrors the title's start margin, and the MATCH_PARENT width lets
        // long values wrap within it.
        contactNumberParams.setMargins(0,dpToInt(5),dpToInt(15),0);
        contactNumber.setLayoutParams(contactNumberParams);
        contactNumber.setTextColor(ContextCompat.getColor(this, R.color.black));
        contactNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        contactNumber.setId(R.id.aboutUsContactNumber);
        // The number comes from the stored user info, not from the about-us record.
        contactNumber.setText(userInfoObject.getMobile());
        aboutUsContentLayout.addView(contactNumber);

        // bank accounts, the 2nd and 3rd only when given
        TextView bank1Title = new TextView(this);
        // The first bank row is always added, even when its type and number are null or empty.
        RelativeLayout.LayoutParams bank1TitleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bank1TitleParams.addRule(RelativeLayout.BELOW, R.id.aboutUsContactNumber);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            bank1TitleParams.addRule(RelativeLayout.ALIGN_START, R.id.aboutUsContactNumberTitle);
        } else {
            bank1TitleParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.aboutUsContactNumberTitle);
        }
        bank1TitleParams.setMargins(0, dpToInt(10), 0, 0);
        bank1Title.setLayoutParams(bank1TitleParams);
        bank1Title.setTextColor(ContextCompat.getColor(this, R.color.lightGray));
        bank1Title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        bank1Title.setId(R.id.aboutUsBank1Title);
        bank1Title.setText(userInfoObject.getBankType1());
        aboutUsContentLayout.addView(bank1Title);

        TextView bank1 = new TextView(this);
        RelativeLayout.LayoutParams bank1Params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bank1Params.addRule(RelativeLayout.BELOW, R.id.aboutUsBank1Title);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            bank1Params.addRule(RelativeLayout.ALIGN_START, R.id.aboutUsContactNumberTitle);
        } else {
            bank1Params.addRule(RelativeLayout.ALIGN_LEFT, R.id.aboutUsContactNumberTitle);
        }
        bank1Params.setMargins(0, dpToInt(5), dpToInt(15), 0);
        bank1.setLayoutParams(bank1Params);
        bank1.setTextColor(ContextCompat.getColor(this, R.color.black));
        bank1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        bank1.setId(R.id.aboutUsBank1);
        bank1.setText(userInfoObject.getBankNumber1());
        aboutUsContentLayout.addView(bank1);

        // From here on lastView is always a bank number view, so the getId calls below never see
        // null.
        lastView = bank1;

        // The second bank row is added only when its type is non-empty; the number is not checked.
        if (userInfoObject.getBankType2() != null && !userInfoObject.getBankType2().isEmpty()) {
            TextView bank2Title = new TextView(this);
            RelativeLayout.LayoutParams bank2TitleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bank2TitleParams.addRule(RelativeLayout.BELOW, R.id.aboutUsBank1);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                bank2TitleParams.addRule(RelativeLayout.ALIGN_START, R.id.aboutUsContactNumberTitle);
            } else {
                bank2TitleParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.aboutUsContactNumberTitle);
            }
            bank2TitleParams.setMargins(0, dpToInt(10), 0, 0);
            bank2Title.setLayoutParams(bank2TitleParams);
            bank2Title.setTextColor(ContextCompat.getColor(this, R.color.lightGray));
            bank2Title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            bank2Title.setId(R.id.aboutUsBank2Title);
            bank2Title.setText(userInfoObject.getBankType2());
            aboutUsContentLayout.addView(bank2Title);

            TextView bank2 = new TextView(this);
            RelativeLayout.LayoutParams bank2Params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bank2Params.addRule(RelativeLayout.BELOW, R.id.aboutUsBank2Title);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                bank2Params.addRule(RelativeLayout.ALIGN_START, R.id.aboutUsContactNumberTitle);
            } else {
                bank2Params.addRule(RelativeLayout.ALIGN_LEFT, R.id.aboutUsContactNumberTitle);
            }
            bank2Params.setMargins(0, dpToInt(5), dpToInt(15), 0);
            bank2.setLayoutParams(bank2Params);
            bank2.setTextColor(ContextCompat.getColor(this, R.color.black));
            bank2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            bank2.setId(R.id.aboutUsBank2);
            bank2.setText(userInfoObject.getBankNumber2());
            aboutUsContentLayout.addView(bank2);

            lastView = bank2;
        }

        // The third row goes below the lowest bank number shown: bank2 if it was added, otherwise
        // bank1.
        if (userInfoObject.getBankType3() != null && !userInfoObject.getBankType3().isEmpty()) {
            TextView bank3Title = new TextView(this);
            RelativeLayout.LayoutParams bank3TitleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bank3TitleParams.addRule(RelativeLayout.BELOW, lastView.getId());
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                bank3TitleParams.addRule(RelativeLayout.ALIGN_START, R.id.aboutUsContactNumberTitle);
            } else {
                bank3TitleParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.aboutUsContactNumberTitle);
            }
            bank3TitleParams.setMargins(0, dpToInt(10), 0, 0);
            bank3Title.setLayoutParams(bank3TitleParams);
            bank3Title.setTextColor(ContextCompat.getColor(this, R.color.lightGray));
            bank3Title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            bank3Title.setId(R.id.aboutUsBank3Title);
            bank3Title.setText(userInfoObject.getBankType3());
            aboutUsContentLayout.addView(bank3Title);

            TextView bank3 = new TextView(this);
            RelativeLayout.LayoutParams bank3Params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bank3Params.addRule(RelativeLayout.BELOW, R.id.aboutUsBank3Title);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                bank3Params.addRule(RelativeLayout.ALIGN_START, R.id.aboutUsContactNumberTitle);
            } else {
                bank3Params.addRule(RelativeLayout.ALIGN_LEFT, R.id.aboutUsContactNumberTitle);
            }
            bank3Params.setMargins(0, dpToInt(5), dpToInt(15), 0);
            bank3.setLayoutParams(bank3Params);
            bank3.setTextColor(ContextCompat.getColor(this, R.color.black));
            bank3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            bank3.setId(R.id.aboutUsBank3);
            bank3.setText(userInfoObject.getBankNumber3());
            aboutUsContentLayout.addView(bank3);

            lastView = bank3;
        }

        // address
        TextView addressTitle = new TextView(this);
        RelativeLayout.LayoutParams addressTitleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Placed below the last bank number shown, for example bank1 when only the first account
        // is set.
        addressTitleParams.addRule(RelativeLayout.BELOW, lastView.getId());
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            addressTitleParams.addRule(RelativeLayout.ALIGN_START, R.id.aboutUsContactNumberTitle);
        } else {
            addressTitleParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.aboutUsContactNumberTitle);
        }
        addressTitleParams.setMargins(0, dpToInt(10), 0, 0);
        addressTitle.setLayoutParams(addressTitleParams);
        addressTitle.setTextColor(ContextCompat.getColor(this, R.color.lightGray));
        addressTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        addressTitle.setId(R.id.aboutUsAddressTitle);
        // "P" pick-up address, "S" shop address
        if ("P".equalsIgnoreCase(aboutUsObject.getAddrType())) {
            addressTitle.setText(getResources().getString(R.string.about_us_pick_up_address));
        } else if ("S".equalsIgnoreCase(aboutUsObject.getAddrType())) {
            addressTitle.setText(getResources().getString(R.string.about_us_shop_address));
        }

        // Any other address type, including null, leaves the title without text. The row is still
        // added so the address below keeps its anchor.
        aboutUsContentLayout.addView(addressTitle);

        TextView address = new TextView(this);
        RelativeLayout.LayoutParams addressParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addressParams.addRule(RelativeLayout.BELOW, R.id.aboutUsAddressTitle);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            addressParams.addRule(RelativeLayout.ALIGN_START, R.id.aboutUsContactNumberTitle);
        } else {
            addressParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.aboutUsContactNumberTitle);
        }
        addressParams.setMargins(0, dpToInt(5), dpToInt(15), 0);
        address.setLayoutParams(addressParams);
        address.setTextColor(ContextCompat.getColor(this, R.color.black));
        address.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        address.setText(aboutUsObject.getAddress());
        address.setId(R.id.aboutUsAddress);
        aboutUsContentLayout.addView(address);

        // more info
        if (aboutUsObject.getMoreInfo() != null && !aboutUsObject.getMoreInfo().isEmpty()) {
            // More info is optional; when it is missing, the address is the last row.
            TextView moreInfoTitle = new TextView(this);
            RelativeLayout.LayoutParams moreInfoTitleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            moreInfoTitleParams.addRule(RelativeLayout.BELOW, R.id.aboutUsAddress);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                moreInfoTitleParams.addRule(RelativeLayout.ALIGN_START, R.id.aboutUsContactNumberTitle);
            } else {
                moreInfoTitleParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.aboutUsContactNumberTitle);
            }
            moreInfoTitleParams.setMargins(0, dpToInt(10), 0, 0);
            moreInfoTitle.setLayoutParams(moreInfoTitleParams);
            moreInfoTitle.setTextColor(ContextCompat.getColor(this, R.color.lightGray));
            moreInfoTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            moreInfoTitle.setText(getResources().getString(R.string.about_us_more_info));
            moreInfoTitle.setId(R.id.aboutUsMoreInfoTitle);
            aboutUsContentLayout.addView(moreInfoTitle);

            TextView moreInfo = new TextView(this);
            RelativeLayout.LayoutParams moreInfoParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            moreInfoParams.addRule(RelativeLayout.BELOW, R.id.aboutUsMoreInfoTitle);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                moreInfoParams.addRule(RelativeLayout.ALIGN_START, R.id.aboutUsContactNumberTitle);
            } else {
                moreInfoParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.aboutUsContactNumberTitle);
            }
            moreInfoParams.setMargins(0, dpToInt(5), dpToInt(15), 0);
            // Bottom padding keeps a gap under the last row of the page.
            moreInfo.setPadding(0, 0, 0, dpToInt(5));
            moreInfo.setLayoutParams(moreInfoParams);
            moreInfo.setTextColor(ContextCompat.getColor(this, R.color.black));
            moreInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            moreInfo.setText(aboutUsObject.getMoreInfo());
            moreInfo.setId(R.id.aboutUsMoreInfo);
            aboutUsContentLayout.addView(moreInfo);
        }
    }

    // dp to px, truncated
    private int dpToInt(float dp) {
        // Multiplies by the screen density and truncates toward zero. For example, 15 dp at
        // density 1.5 gives 22.5 and so 22 px, and 10 dp at density 2 gives 20 px.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float fpixels = metrics.density * dp;
        return (int) fpixels;
    }

    // scale the logo to 50x50 and cut it round
    private Bitmap getRoundedShape(Bitmap scaleBitmapImage) {
        // The output is always 50x50 px whatever the source size. The source is stretched to fill
        // it, so a non-square logo loses its aspect ratio.
        int targetWidth = 50;
        int targetHeight = 50;
        Bitmap targetBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(targetBitmap);
        Path path = new Path();

        // Circle centred at (24.5, 24.5) with radius 25, so it touches all four edges of the 50x50
        // bitmap.
        path.addCircle(((float) targetWidth - 1) / 2, ((float) targetHeight - 1) / 2, (Math.min(((float) targetWidth), ((float) targetHeight)) / 2), Path.Direction.CCW);

        // Clipping before drawing leaves the corners outside the circle transparent, which relies
        // on the ARGB_8888 alpha channel.
        canvas.clipPath(path);
        Bitmap sourceBitmap = scaleBitmapImage;
        canvas.drawBitmap(sourceBitmap, new Rect(0, 0, sourceBitmap.getWidth(),sourceBitmap.getHeight()), new Rect(0, 0, targetWidth, targetHeight), null);

        return targetBitmap;
    }

    /**
     * Posted to the main looper because the network callbacks call it. It adds the tip over the
     * app layout; a tap removes the tip and runs initAboutUsData again, so each retry shows a new
     * dialog and may add a new tip if it fails again.
     */
    private void showRefreshTip() {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshTipView = View.inflate(AboutUsActivity.this, R.layout.view_refresh_tip, null);
                final RelativeLayout layout = (RelativeLayout) findViewById(R.id.appLayout);
                layout.addView(refreshTipView);

                Button refreshBtn = (Button)refreshTipView.findViewById(R.id.refreshBtn);
                refreshBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (refreshTipView != null) {
                                layout.removeView(refreshTipView);
                            }
                            initAboutUsData();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Holds the activity only weakly, so a queued message does not keep a finished activity
     * alive.
     */
    private static class HandlerClass extends Handler {
        /**
         * Weak reference to the activity; get returns null once the activity has been collected.
         */
        private final WeakReference<AboutUsActivity> mTarget;

        private HandlerClass(AboutUsActivity context) {
            mTarget = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // If the activity has been collected, the message is dropped and nothing is built.
            AboutUsActivity target = mTarget.get();
            if (target == null) return;

            if (msg.what == DISPLAY_ABOUT_US_DATA) {
                try {
                    // User info is read here on the main thread. displayContent uses the
                    // aboutUsObject field as the sending callback left it.
                    UserInfoObject userInfoObject = UserInfoObject.readUserInfoObject(target);
                    target.displayContent(target.aboutUsObject, userInfoObject);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
