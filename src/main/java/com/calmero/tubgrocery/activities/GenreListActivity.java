/*
 * Downloads the list of product genre names and shows them in a list; tapping one opens
 * GenreProductActivity for that genre with request code 1. Result codes from that screen are
 * passed on. A request to show the cart finishes this page with the same code. A cart change is
 * kept as this page's result so the caller refreshes its count. The Up button also returns the
 * refresh code.
 */
package com.calmero.tubgrocery.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calmero.tubgrocery.R;
import com.calmero.tubgrocery.commons.DataUrls;
import com.calmero.tubgrocery.helpers.OkHttpHelper;
import com.calmero.tubgrocery.helpers.RLToast;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.List;

/**
 * Lists the product genres. A tap opens the genre's products.
 */
public class GenreListActivity extends AppCompatActivity {

    /**
     * Result codes shared with the screen this page opens and the one that opened it; they are
     * compared with resultCode, not requestCode.
     */
    private static final int CHANGE_TAB_TO_CART = 2;
    private static final int REFRESH_SHOPPING_CART_COUNT = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_genre_list);

        // Set ActionBar
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);

            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.bg_header_750, null);
            actionBar.setBackgroundDrawable(drawable);
        }

        try {
            initGenreData();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // the main screen refreshes its cart count
                Intent returnIntent = new Intent();
                // Set on every Up press, whether or not the cart changed.
                setResult(REFRESH_SHOPPING_CART_COUNT, returnIntent);
                finish();
                break;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1 is the request code used when opening a genre's products, so results from other
        // requests are ignored.
        if(requestCode == 1){
            if(resultCode == CHANGE_TAB_TO_CART){
                // close, so the main screen switches to the cart
                Intent returnIntent = new Intent();
                setResult(CHANGE_TAB_TO_CART, returnIntent);
                finish();
            }else if(resultCode == REFRESH_SHOPPING_CART_COUNT){
                // stay, the count is refreshed when this screen closes
                Intent returnIntent = new Intent();
                // setResult only records the code; it is returned when this page later finishes,
                // whether by Up or by the system back button.
                setResult(REFRESH_SHOPPING_CART_COUNT, returnIntent);
            }
        }
    }

    private void initGenreData() throws UnsupportedEncodingException {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.loading);
        // setCancelable is not called, so the user can dismiss the dialog while loading. Either
        // callback dismisses it as well.
        progressDialog.show();

        Request request = new Request.Builder().url(DataUrls.getGetGenreUrl()).build();

        OkHttpHelper.enqueue(this, request, new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                progressDialog.dismiss();
                RLToast.showToastWithError(GenreListActivity.this, getResources().getString(R.string.networkFailed));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                progressDialog.dismiss();

                String jsonData = response.body().string();
                // The body must be a JSON array of strings; the TypeToken keeps the element type
                // for Gson.
                Type listType = new TypeToken<List<String>>(){}.getType();
                final List<String> list = new Gson().fromJson(jsonData, listType);

                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post(new Runnable(){
                    @Override
                    public void run() {
                        // A null or empty list shows the centred tip instead of an empty list
                        // view.
                        if(list != null && list.size() > 0){
                            displayGenres(list);
                        }else{
                            showTip();
                        }
                    }
                });
            }
        });
    }

    private void displayGenres(final List<String> list) {
        ListView listView = (ListView)findViewById(R.id.genreListView);
        listView.setAdapter(new ArrayAdapter<String>(this, R.layout.listview_genre, R.id.genreName, list));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(GenreListActivity.this, GenreProductActivity.class);
                // position indexes the same list the adapter shows, so the tapped name is the one
                // sent under the key Category.
                intent.putExtra("Category", list.get(position));
                startActivityForResult(intent, 1);
            }
        });
    }

    // tip in the middle of the screen when there is no genre
    private void showTip() {
        // A full-size view with centred text, laid over the genre list layout.
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.genreListLayout);
        TextView tip = new TextView(this);
        RelativeLayout.LayoutParams tipLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        tip.setLayoutParams(tipLP);
        tip.setTextColor(ContextCompat.getColor(this, R.color.minorColor));
        tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tip.setText(getResources().getString(R.string.noGenreTip));
        tip.setGravity(Gravity.CENTER);
        layout.addView(tip);
    }
}
