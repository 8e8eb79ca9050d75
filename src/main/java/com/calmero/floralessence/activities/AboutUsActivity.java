/*
 * Shows an about-us screen: it fetches business details over HTTP, falls back to a locally stored
 * copy, and builds the screen's views in code. initAboutUsData shows a blocking progress dialog
 * and enqueues the request. Each callback dismisses the dialog, then either posts
 * DISPLAY_ABOUT_US_DATA to HandlerClass or shows a refresh tip whose button repeats the request.
 * HandlerClass reads the stored user info and calls displayContent, which stacks labelled
 * TextViews under an optional logo. The logo goes through the Picasso target, which rounds it,
 * saves it and records its file path in the stored AboutUsObject, so a later failed load can show
 * the saved copy.
 */
package com.calmero.floralessence.activities;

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
import com.calmero.floralessence.R;
import com.calmero.floralessence.commons.DataUrls;
import com.calmero.floralessence.commons.UserDefault;
import com.calmero.floralessence.helpers.OkHttpHelper;
import com.calmero.floralessence.helpers.RLToast;
import com.calmero.floralessence.models.AboutUsObject;
import com.calmero.floralessence.models.UserInfoObject;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

public class AboutUsActivity extends AppCompatActivity {
    /**
     * Message code sent to HandlerClass, and the only what value it acts on; it means
     * aboutUsObject is ready to be drawn.
     */
    private static final int DISPLAY_ABOUT_US_DATA = 1;
    
    /**
     * Created anew on every initAboutUsData call, so a retry replaces the previous dialog; both
     * network callbacks dismiss it before doing anything else.
     */
    private ProgressDialog progressDialog;
    /**
     * Shared between the network callbacks, which set it, and HandlerClass, which reads it through
     * the activity when the display message arrives; it must be set before the message is sent.
     */
    private AboutUsObject aboutUsObject;
    /**
     * Assigned only when the data has a non-empty logo URL; the Picasso load into the target is
     * started only after this is set.
     */
    private ImageView imageView;
    /**
     * Holds the most recently inflated refresh tip so the retry button can remove it from the app
     * layout.
     */
    private View refreshTipView;
    
    /**
     * Created in onCreate on the main thread, so its messages are handled on the main looper.
     */
    private HandlerClass handler;
    
    // Loads the logo, caches it locally and falls back to the cached copy on failure
    private Target target = new Target() {
        // The target is kept in a field because Picasso holds targets only weakly, and an
        // unreferenced target could be collected before the load finishes. On success the bitmap
        // is cut to a 50x50 circle, shown, and saved, and the saved path is then written into the
        // stored AboutUsObject.
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            Bitmap resizedBitmap = getRoundedShape(bitmap);
            imageView.setImageBitmap(resizedBitmap);
            
            String imgPath = UserDefault.saveToInternalStorageWithCustomName(AboutUsActivity.this, resizedBitmap, "logo-image");
            
            try {
                // Re-reads the stored copy rather than using the aboutUsObject field, so the path
                // lands in what is persisted; if nothing is stored yet, the path is not recorded.
                AboutUsObject aboutUsObject = AboutUsObject.readAboutUsObject(AboutUsActivity.this);
                if (aboutUsObject != null) {
                    aboutUsObject.setImgPath(imgPath);
                    AboutUsObject.storeAboutUsObject(AboutUsActivity.this, aboutUsObject);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Picasso calls this when the download fails. The error drawable is not used here; the
        // image view changes only when a stored path exists and the saved file loads to a non-null
        // bitmap.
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

        // Left empty, so nothing is drawn into the image view while the load is pending.
        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        // Created before initAboutUsData so the network callbacks always have a handler to send
        // to.
        handler = new HandlerClass(this);
        
        // The action bar shows only the up arrow over a header drawable; the title and home icon
        // are hidden.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.bg_header_750, null);
            actionBar.setBackgroundDrawable(drawable);
        }
        
        // An UnsupportedEncodingException from the data load is only printed, and onCreate carries
        // on.
        try {
            initAboutUsData();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is handled, by closing the activity; the method returns true for every
        // item.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }
    
    /**
     * Starts one load: shows a non-cancelable progress dialog, builds a GET request for the
     * about-us URL and enqueues it through OkHttpHelper. Both onCreate and the refresh tip's
     * button call it, so every retry takes the same path.
     */
    private void initAboutUsData() throws UnsupportedEncodingException {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.loading);
        progressDialog.setCancelable(false);
        progressDialog.show();

        Request request = new Request.Builder()
                    .url(DataUrls.getGetAboutUsUrl())
                    .build();

        // Both callbacks dismiss the dialog first, then either send DISPLAY_ABOUT_US_DATA or show
        // the refresh tip.
        OkHttpHelper.enqueue(this,request, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                progressDialog.dismiss();
                
                // Fall back to the locally stored data when the request fails
                try {
                    // Assigned to the field, not a local, because HandlerClass reads the field
                    // when the message arrives.
                    aboutUsObject = AboutUsObject.readAboutUsObject(AboutUsActivity.this);
                    if (aboutUsObject != null) {
                        Message message = new Message();
                        message.what = DISPLAY_ABOUT_US_DATA;
                        handler.sendMessage(message);
                    } else {
                        // Nothing is stored yet, so there is nothing to show; the tip lets the
                        // user retry.
                        showRefreshTip();
                    }
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                
                // The network error toast appears in both branches, including when stored data is
                // about to be displayed.
                RLToast.showToastWithError(AboutUsActivity.this, getResources().getString(R.string.networkFailed));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                progressDialog.dismiss();
                
                // An error status, or an empty body (Gson returns null), leads to the refresh tip
                // instead of content, and the stored copy is kept.
                String jsonData = response.body().string();
                // The body is read even for an error status; a 500 response, for example, sets the
                // field to null and goes to the refresh tip.
                aboutUsObject = response.isSuccessful() ? new Gson().fromJson(jsonData, AboutUsObject.class) : null;

                if (aboutUsObject!= null) {  
                    // Stored before display so that a later failed request can still show this
                    // data through the onFailure fallback. The saved logo's path is kept for the
                    // target's fallback.
                    AboutUsObject storedObject = AboutUsObject.readAboutUsObject(AboutUsActivity.this);
                    if (storedObject != null) {
                        aboutUsObject.setImgPath(storedObject.getImgPath());
                    }
                    AboutUsObject.storeAboutUsObject(AboutUsActivity.this,aboutUsObject);
                    
                    // Display goes through the handler rather than a direct call, so
                    // displayContent runs on the main thread the handler was created on.
                    Message message = new Message();
                    message.what = DISPLAY_ABOUT_US_DATA;
                    handler.sendMessage(message);
                } else {
                    showRefreshTip();
                }
            }
        });
    }

    /**
     * Builds the content views in code inside aboutUsContentLayout as a vertical chain of title
     * and value TextView pairs, linked by RelativeLayout BELOW rules on view ids. Both arguments
     * must be non-null, or nothing is added. Every row aligns its start edge with the contact
     * number title, whose 15dp left margin sets the indent for the whole column.
     */
    private void displayContent(AboutUsObject aboutUsObject,UserInfoObject userInfoObject) {
        RelativeLayout aboutUsContentLayout = (RelativeLayout) findViewById(R.id.aboutUsContentLayout);
        
        if (aboutUsObject == null || userInfoObject == null) {
            return;
        }
        
        // Tracks the bottom view of the chain so that optional rows can anchor the next row to
        // whichever view came last.
        View lastView = null;

        // The logo row exists only for a non-null, non-empty logo URL.
        if (aboutUsObject.getLogoUrl() != null && !aboutUsObject.getLogoUrl().isEmpty()) {
            imageView = new ImageView(this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            // Sizes are converted from dp; on a density-2.0 screen the 120dp square becomes
            // 240x240 pixels with a 20 pixel top margin.
            params.setMargins(0, dpToInt(10), 0, 0);
            params.height = dpToInt(120);
            params.width = dpToInt(120);
            imageView.setId(R.id.aboutUsLogoImg);
            imageView.setLayoutParams(params);
            aboutUsContentLayout.addView(imageView);

            // Placeholder and error drawables are set, but the target decides what is shown: the
            // rounded logo on success, or the saved copy on failure.
            Picasso.with(this).load(DataUrls.getLogoImgUrl(aboutUsObject.getLogoUrl())).placeholder(R.drawable.img_imtheboss_logo_240).error(R.drawable.img_imtheboss_logo_240).into(target);

            lastView = imageView;
        }

        TextView contactNumberTitle = new TextView(this);
        RelativeLayout.LayoutParams contactNumberTitleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (lastView == imageView) {
            contactNumberTitleParams.addRule(RelativeLayout.BELOW, R.id.aboutUsLogoImg);
        }
        contactNumberTitleParams.setMargins(dpToInt(15), dpToInt(10), 0, 0);
        contactNumberTitle.setLayoutParams(contactNumberTitleParams);
        contactNumberTitle.setTextColor(ContextCompat.getColor(this, R.color.lightGray));
        contactNumberTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        contactNumberTitle.setText(getResources().getString(R.string.about_us_contact_number_title));
        // Every later row aligns its start edge to this id, so it must stay unique within the
        // layout.
        contactNumberTitle.setId(R.id.aboutUsContactNumberTitle);
        aboutUsContentLayout.addView(contactNumberTitle);

        TextView contactNumber = new TextView(this);
        RelativeLayout.LayoutParams contactNumberParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contactNumberParams.addRule(RelativeLayout.BELOW, R.id.aboutUsContactNumberTitle);
        // ALIGN_START follows right-to-left layouts but exists only from API 17 (JELLY_BEAN_MR1),
        // so older devices use ALIGN_LEFT; the same check repeats for each row below.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            contactNumberParams.addRule(RelativeLayout.ALIGN_START, R.id.aboutUsContactNumberTitle);
        } else {
            contactNumberParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.aboutUsContactNumberTitle);
        }
        // Value rows are MATCH_PARENT with a 15dp right margin, so long text wraps before the
        // layout's right edge.
        contactNumberParams.setMargins(0,dpToInt(5),dpToInt(15),0);
        contactNumber.setLayoutParams(contactNumberParams);
        contactNumber.setTextColor(ContextCompat.getColor(this, R.color.black));
        contactNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        contactNumber.setId(R.id.aboutUsContactNumber);
        contactNumber.setText(userInfoObject.getMobile());
        aboutUsContentLayout.addView(contactNumber);

        TextView bank1Title = new TextView(this);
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
        // The bank type string serves as this row's title, and the bank number as its value.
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
        
        // From here lastView is always a bank value view, so the getId calls below never see null.
        lastView = bank1;

        // The second and third bank rows appear only for a non-empty bank type; the number is
        // shown as it is, even if empty.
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

        if (userInfoObject.getBankType3() != null && !userInfoObject.getBankType3().isEmpty()) {
            TextView bank3Title = new TextView(this);
            RelativeLayout.LayoutParams bank3TitleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Anchored to lastView rather than a fixed id so that it follows bank 1 when bank 2 is
            // absent.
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

        TextView addressTitle = new TextView(this);
        RelativeLayout.LayoutParams addressTitleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // With bank 2 absent and bank 3 present, lastView is bank3 and the address sits below it;
        // with neither, it sits below bank1.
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
        
        // "P" is a pick-up address, "S" a shop address
        if ("P".equalsIgnoreCase(aboutUsObject.getAddrType())) {
            addressTitle.setText(getResources().getString(R.string.about_us_pick_up_address));
        } else if ("S".equalsIgnoreCase(aboutUsObject.getAddrType())) {
            addressTitle.setText(getResources().getString(R.string.about_us_shop_address));
        }
        
        // Added even with no text so the address value below keeps its anchor; a null or unknown
        // address type, which equalsIgnoreCase on the literals rejects, leaves the title blank.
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

        // More info is the optional last row; its value gets 5dp of bottom padding so the text has
        // space below it.
        if (aboutUsObject.getMoreInfo() != null && !aboutUsObject.getMoreInfo().isEmpty()) {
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
            moreInfo.setPadding(0, 0, 0, dpToInt(5));
            moreInfo.setLayoutParams(moreInfoParams);
            moreInfo.setTextColor(ContextCompat.getColor(this, R.color.black));
            moreInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            moreInfo.setText(aboutUsObject.getMoreInfo());
            moreInfo.setId(R.id.aboutUsMoreInfo);
            aboutUsContentLayout.addView(moreInfo);
        }
    }

    /**
     * Converts dp to pixels by multiplying by the screen density and truncating: at density 1.5,
     * 5dp gives 7.5, which becomes 7 pixels.
     */
    private int dpToInt(float dp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float fpixels = metrics.density * dp;
        return (int) fpixels;
    }
    
    // Scales the bitmap to 50x50 and clips it to a circle
    private Bitmap getRoundedShape(Bitmap scaleBitmapImage) {
        // The output is fixed at 50x50 pixels whatever the source size; the whole source rect is
        // scaled into it, so a non-square logo is stretched.
        int targetWidth = 50;
        int targetHeight = 50;
        Bitmap targetBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(targetBitmap);
        Path path = new Path();

        // The circle centre is (50-1)/2 = 24.5 on both axes, with radius min(50,50)/2 = 25, so it
        // reaches every edge of the bitmap.
        path.addCircle(((float) targetWidth - 1) / 2, ((float) targetHeight - 1) / 2, (Math.min(((float) targetWidth), ((float) targetHeight)) / 2), Path.Direction.CCW);

        // Clipping before drawing leaves the pixels outside the circle transparent, which the
        // ARGB_8888 config can hold.
        canvas.clipPath(path);
        Bitmap sourceBitmap = scaleBitmapImage;
        canvas.drawBitmap(sourceBitmap, new Rect(0, 0, sourceBitmap.getWidth(),sourceBitmap.getHeight()), new Rect(0, 0, targetWidth, targetHeight), null);

        return targetBitmap;
    }
    
    /**
     * Posts to the main looper so the view work runs on the main thread, whatever thread calls
     * this.
     */
    private void showRefreshTip() {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshTipView = View.inflate(AboutUsActivity.this, R.layout.view_refresh_tip, null);
                final RelativeLayout layout = (RelativeLayout) findViewById(R.id.appLayout);
                // Each call adds a new tip, and the field points at the latest one.
                layout.addView(refreshTipView);

                Button refreshBtn = (Button)refreshTipView.findViewById(R.id.refreshBtn);
                refreshBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tip is removed before reloading; if the retry fails again,
                        // showRefreshTip adds a new one.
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
     * Static, and holds the activity through a WeakReference, so a queued message does not keep a
     * finished activity in memory; if the activity has been collected, the message is dropped.
     */
    private static class HandlerClass extends Handler {
        private final WeakReference<AboutUsActivity> mTarget;
        
        private HandlerClass(AboutUsActivity context) {
            mTarget = new WeakReference<AboutUsActivity>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
            AboutUsActivity target = mTarget.get();

            switch (msg.what){
                case DISPLAY_ABOUT_US_DATA:
                    if (target != null) {
                        try {
                            // User info comes only from local storage and is read at display time;
                            // if it is null, displayContent adds nothing.
                            UserInfoObject userInfoObject = UserInfoObject.readUserInfoObject(target);
                            target.displayContent(target.aboutUsObject,userInfoObject);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }

    }
}
