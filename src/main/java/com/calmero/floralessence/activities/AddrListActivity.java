/*
 * Shows the saved address list, lets the user swipe rows away and opens AddrAddActivity to add or
 * edit an address. onCreate builds a custom action bar whose add button launches the editor, then
 * loads the list through initAddressData. onActivityResult reloads the list when the editor
 * returns REFRESH_LIST_VIEW. displayAddress binds the list to an AddrAdapter and wires
 * swipe-to-dismiss, which edits that same list and writes it back with
 * AddressObject.storeAddressObjectList. The tip field holds the empty-state TextView and is shared
 * by showTip and the reload path, so at most one tip sits in the layout.
 */
package com.calmero.floralessence.activities;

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
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmero.floralessence.R;
import com.calmero.floralessence.adapters.AddrAdapter;
import com.calmero.floralessence.helpers.SwipeDismissListViewTouchListener;
import com.calmero.floralessence.models.AddressObject;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class AddrListActivity extends AppCompatActivity {

    /**
     * Result code checked in onActivityResult; only a returned code equal to 1 reloads the stored
     * list.
     */
    private static final int REFRESH_LIST_VIEW = 1;

    private ProgressDialog progressDialog;

    // View
    private Button addAddrBtn;
    /**
     * Empty-list message added by showTip; it is null whenever no tip is in the layout, which is
     * what showTip checks before adding one.
     */
    private TextView tip;
    // End

    private AddrAdapter addrAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addr_list);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.bg_header_750, null);
            actionBar.setBackgroundDrawable(drawable);

            View customerView = LayoutInflater.from(this).inflate(R.layout.view_action_bar_add, null);
            actionBar.setCustomView(customerView);
            actionBar.setDisplayShowCustomEnabled(true);

            addAddrBtn = (Button) customerView.findViewById(R.id.actionBarAddAddrBtn);
            addAddrBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stays disabled until onActivityResult sees request code 4, so repeated taps
                    // cannot start several editors at once.
                    addAddrBtn.setEnabled(false);
                    Intent intent = new Intent(AddrListActivity.this, AddrAddActivity.class);
                    // Request code 4 is shared with the row-click edit path, so onActivityResult
                    // handles both the same way.
                    startActivityForResult(intent, 4);
                }
            });
        }

        // Init Address Data
        try {
            initAddressData();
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

        // Returns true for every item, so no item falls through to default handling.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Matches both the add button and a row tap, since both start the editor with request code
        // 4.
        if(requestCode == 4) {
            addAddrBtn.setEnabled(true);
            if(resultCode == REFRESH_LIST_VIEW) {
                try {
                    initAddressData();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows a loading dialog and reads the stored list synchronously. It then posts the UI update
     * to the main looper, where the dialog is dismissed and either the list or the tip is shown.
     */
    private void initAddressData() throws UnsupportedEncodingException {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.loading);
        progressDialog.show();

        final List<AddressObject> list = AddressObject.readAddressObjectList(this);
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                // A null list means nothing is stored and shows the tip. A non-null list is
                // displayed only when it has at least one entry, and any old tip is removed first
                // so it does not cover the rows.
                if(list != null) {
                    if(list.size() > 0) {
                        if(tip != null) {
                            RelativeLayout layout = (RelativeLayout) findViewById(R.id.addrListParentLayout);
                            layout.removeView(tip);
                            // Let showTip() add a fresh tip again later
                            tip = null;
                        }

                        displayAddress(list);
                    }
                } else {
                    showTip();
                }
            }
        });
    }

    /**
     * Creates a new adapter and new listeners on every call, so a reload replaces the previous
     * ones. The list object is shared with the dismiss callback, which changes it in place.
     */
    private void displayAddress(final List<AddressObject> list) {
        final ListView listView = (ListView) findViewById(R.id.addressListView);
        addrAdapter = new AddrAdapter(this, list);
        listView.setAdapter(addrAdapter);

        SwipeDismissListViewTouchListener touchListener =
                new SwipeDismissListViewTouchListener(
                        listView,
                        new SwipeDismissListViewTouchListener.DismissCallbacks() {
                            @Override
                            public boolean canDismiss(int position) {
                                // Every row may be swiped away.
                                return true;
                            }

                            @Override
                            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                                // Positions arrive in descending order, so removing one does not
                                // shift the rest. For [3, 1], index 3 goes first and index 1 still
                                // names the same row; removing 1 first would move the old row 3 to
                                // index 2.
                                for (int position : reverseSortedPositions) {
                                    list.remove(position);
                                    addrAdapter.notifyDataSetChanged();
                                }

                                // Once the last row is gone, the empty-state tip is shown over the
                                // list area.
                                if(list.size() == 0) {
                                    showTip();
                                }

                                // Store
                                try {
                                    // The shortened list is written back after every dismissal, so
                                    // storage matches what the adapter shows.
                                    AddressObject.storeAddressObjectList(AddrListActivity.this, list);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
        listView.setOnTouchListener(touchListener);
        listView.setOnScrollListener(touchListener.makeScrollListener());

        // Set onItemClickListener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(AddrListActivity.this, AddrAddActivity.class);
                // The row position goes to the editor as a string extra under editIndex, with the
                // same request code 4. A saved edit therefore comes back through onActivityResult
                // and can reload the list.
                intent.putExtra("editIndex", String.valueOf(position));
                startActivityForResult(intent, 4);
            }
        });
    }

    /**
     * Adds a full-size, centered message to the parent layout only when none is present. Calling
     * it twice, for example after the list empties again, still leaves one tip.
     */
    private void showTip() {
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.addrListParentLayout);
        if(tip == null) {
            tip = new TextView(this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            tip.setLayoutParams(params);
            tip.setTextColor(ContextCompat.getColor(this, R.color.minorColor));
            tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tip.setText(getResources().getString(R.string.addr_list_no_address_tip));
            tip.setGravity(Gravity.CENTER);
            layout.addView(tip);
        }
    }
}
