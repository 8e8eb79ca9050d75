/*
 * Lists the saved addresses, lets the user swipe a row away to delete it, and opens
 * AddrAddActivity either blank (from the action-bar button) or with an editIndex extra (from a row
 * tap). Both launches use request code 4. When that screen returns result code REFRESH_LIST_VIEW,
 * initAddressData rereads the stored list and rebuilds the adapter. The list read through
 * AddressObject is shared by the adapter and the swipe callback, so deletions are written straight
 * back with storeAddressObjectList. The tip field holds the empty-list TextView while it is
 * attached and is nulled once removed, so showTip can add a fresh one.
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
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmero.tubgrocery.R;
import com.calmero.tubgrocery.adapters.AddrAdapter;
import com.calmero.tubgrocery.helpers.SwipeDismissListViewTouchListener;
import com.calmero.tubgrocery.models.AddressObject;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * manager user's address
 * Link with {@link AddrAddActivity}
 */
public class AddrListActivity extends AppCompatActivity {
    /**
     * Result code that AddrAddActivity must return for onActivityResult to reload the list; any
     * other result only re-enables the add button.
     */
    private static final int REFRESH_LIST_VIEW = 1;
    /**
     * Empty-list message view; non-null exactly while it is attached to addrListParentLayout,
     * which keeps showTip from adding a second copy.
     */
    private TextView tip;
    private ProgressDialog progressDialog;
    private Button addAddrBtn;
    /**
     * Adapter over the list on screen; replaced on every displayAddress call, and the swipe
     * callback notifies whichever instance the field holds.
     */
    private AddrAdapter addrAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addr_list);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // change action bar background
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.bg_header_750, null);
            actionBar.setBackgroundDrawable(drawable);
            // custom action bar
            View customerView = LayoutInflater.from(AddrListActivity.this).inflate(R.layout.view_action_bar_add, null);
            actionBar.setCustomView(customerView);
            actionBar.setDisplayShowCustomEnabled(true);
            addAddrBtn = (Button) customerView.findViewById(R.id.actionBarAddAddrBtn);
            // add address
            addAddrBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stays disabled until onActivityResult runs, so repeated taps cannot stack
                    // several add screens.
                    addAddrBtn.setEnabled(false);
                    Intent intent = new Intent(AddrListActivity.this, AddrAddActivity.class);
                    startActivityForResult(intent, 4);
                }
            });
        }

        try {
            initAddressData();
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The add screen has closed, saved or not.
        addAddrBtn.setEnabled(true);
        // Only a reload request from this screen rereads storage; a cancelled or unsaved return
        // leaves the list as shown.
        if (requestCode == 4 && resultCode == REFRESH_LIST_VIEW) {
            try {
                initAddressData();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * read address data
     *
     * @throws UnsupportedEncodingException
     */
    private void initAddressData() throws UnsupportedEncodingException {
        // A new dialog is created on each call and assigned to the shared field; the posted
        // Runnable dismisses whatever the field holds when it runs.
        progressDialog = new ProgressDialog(AddrListActivity.this);
        progressDialog.setTitle(R.string.loading);
        progressDialog.show();

        // read address data
        final List<AddressObject> list = AddressObject.readAddressObjectList(AddrListActivity.this);

        // handler
        Handler uiHandler = new Handler(Looper.getMainLooper());
        // The read happens synchronously above; posting to the main looper defers the UI update to
        // a later message, after this method and the calling lifecycle method have returned.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                // A null list shows the empty tip, a non-empty list removes any tip and rebuilds
                // the list view, and an empty but non-null list changes nothing on screen.
                if (list != null) {
                    if (list.size() > 0) {
                        // remove the temp address tip layout
                        if (tip != null) {
                            RelativeLayout layout = (RelativeLayout) findViewById(R.id.addrListParentLayout);
                            layout.removeView(tip);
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
     * display list view if there are data
     *
     * @param list    data
     */
    private void displayAddress(final List<AddressObject> list) {
        ListView listView = (ListView) findViewById(R.id.addressListView);
        addrAdapter = new AddrAdapter(AddrListActivity.this, list);
        listView.setAdapter(addrAdapter);
        // swipe to delete
        final SwipeDismissListViewTouchListener touchListener =
                new SwipeDismissListViewTouchListener(
                        listView,
                        new SwipeDismissListViewTouchListener.DismissCallbacks() {
                            @Override
                            public boolean canDismiss(int position) {
                                return true;
                            }
                            @Override
                            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                                // Positions arrive highest first, so removing them in order never
                                // shifts an index still to be removed; for example [5, 2] deletes
                                // row 5 and then row 2.
                                for (int position : reverseSortedPositions) {
                                    list.remove(position);
                                    addrAdapter.notifyDataSetChanged();
                                }
                                if (list.size() == 0) {
                                    showTip();
                                }
                                // The pruned list replaces the stored one after every swipe,
                                // including when it has become empty.
                                try {
                                    AddressObject.storeAddressObjectList(AddrListActivity.this, list);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

        listView.setOnTouchListener(touchListener);
        listView.setOnScrollListener(touchListener.makeScrollListener());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // enter to edit page
                Intent intent = new Intent(AddrListActivity.this, AddrAddActivity.class);
                // The row position is sent as a String extra under editIndex rather than as an
                // int, and uses the same request code as the add button so a save reloads the
                // list.
                intent.putExtra("editIndex", String.valueOf(position));
                startActivityForResult(intent, 4);
            }
        });
    }

    /**
     * display tip if no data
     */
    private void showTip() {
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.addrListParentLayout);
        // Builds the tip only once; later calls while it is attached do nothing.
        if (tip == null) {
            tip = new TextView(AddrListActivity.this);
            // Filling the whole parent and centring the text puts the message in the middle of the
            // layout, drawn above the list because it is added last.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );
            tip.setLayoutParams(params);
            tip.setTextColor(ContextCompat.getColor(AddrListActivity.this, R.color.minorColor));
            tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
            tip.setText(getResources().getString(R.string.addr_list_no_address_tip));
            tip.setGravity(Gravity.CENTER);
            layout.addView(tip);
        }
    }
}
