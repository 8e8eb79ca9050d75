/*
 * Builds the account tab, which shows either guest buttons (about us, sign up, log in) or member
 * buttons, chosen in onCreateView from the customer id of the stored AccountObject. The member
 * buttons replace the contents of infoContentLayout. Logging in through LoginActivity swaps to
 * them in onActivityResult, and signing out stores a null account and puts the guest buttons back
 * without rebuilding the fragment. Each setup method looks up its buttons through the fragment's
 * root view, so it must run after onCreateView has inflated it.
 */
package com.calmero.floralessence.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmero.floralessence.R;
import com.calmero.floralessence.activities.AboutUsActivity;
import com.calmero.floralessence.activities.AddrListActivity;
import com.calmero.floralessence.activities.ChangePwdActivity;
import com.calmero.floralessence.activities.FeedbackActivity;
import com.calmero.floralessence.activities.LoginActivity;
import com.calmero.floralessence.activities.OrderListActivity;
import com.calmero.floralessence.activities.RegActivity;
import com.calmero.floralessence.models.AccountObject;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class InfoFragment extends Fragment {

    private Context context;

    private View view;

    /**
     * Result code that switches to the member view when the login screen finishes with it. The
     * value 1 equals Activity.RESULT_FIRST_USER, so it differs from RESULT_OK (-1) and
     * RESULT_CANCELED (0).
     */
    private static final int CHANGE_TO_MEMBER_VIEW = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        view = inflater.inflate(R.layout.fragment_info, container, false);

        // The hosting activity serves as the context for every intent, dialog and inflation below.
        context = getActivity();

        try {
            // A null account, a null customer id and an empty customer id all count as logged out.
            // If reading throws, neither setup method runs and the guest buttons get no listeners.
            AccountObject accountObject = AccountObject.readAccountObject(context);
            if (accountObject != null) {
                if (accountObject.getCustomer_id() != null) {
                    if (!accountObject.getCustomer_id().isEmpty()){
                        initMemberView();
                    } else {
                        initButtonWithoutLogin();
                    }
                } else {
                    initButtonWithoutLogin();
                }
            } else {
                initButtonWithoutLogin();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        TextView copyright = (TextView) view.findViewById(R.id.infoCopyright);

        // Only the language part of the default locale is compared, so every Chinese locale,
        // whatever its region, gets the Chinese notice.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
            copyright.setText("2015 \u00A9 示例工作室 版权所有");
        } else {
            copyright.setText("Copyright 2015 \u00A9 Sample Studio. All rights reserved.");
        }

        return view;
    }

    private void initButtonWithoutLogin() {
        Button aboutUsBtn = (Button) view.findViewById(R.id.infoAboutUsBtn);
        Button signUpBtn = (Button) view.findViewById(R.id.infoSignUpBtn);
        Button logonBtn = (Button) view.findViewById(R.id.infoLogonBtn);


        aboutUsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AboutUsActivity.class);
                startActivity(intent);
            }
        });

        signUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, RegActivity.class);
                startActivity(intent);
            }
        });

        logonBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, LoginActivity.class);
                // Request code 2 must match the check in onActivityResult, the only place where
                // the result of this screen is handled.
                startActivityForResult(intent, 2);
            }
        });
    }

    private void initMemberView(){
        final RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.infoContentLayout);
        // Removing every child drops the guest buttons, so the member buttons found next are the
        // only buttons under this layout.
        layout.removeAllViews();

        View memberView = View.inflate(context, R.layout.view_info_member, null);
        layout.addView(memberView);

        // Lookups go through the root view, which reaches the newly added member view because it
        // is now a descendant of infoContentLayout.
        Button aboutUs = (Button) view.findViewById(R.id.memberAboutUsBtn);
        Button changePwd = (Button) view.findViewById(R.id.memberChangePwdBtn);
        Button signOut = (Button) view.findViewById(R.id.memberSignOutBtn);
        Button myOrder = (Button) view.findViewById(R.id.memberMyOrderBtn);
        Button deliveryAddr = (Button) view.findViewById(R.id.memberDeliveryAddrBtn);
        Button feedback = (Button) view.findViewById(R.id.memberFeedbackBtn);


        aboutUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AboutUsActivity.class);
                startActivity(intent);
            }
        });

        changePwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ChangePwdActivity.class);
                startActivity(intent);
            }
        });

        signOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.alert_confirm_logout_title);
                builder.setMessage(R.string.alert_confirm_logout).setPositiveButton(R.string.alert_yes_btn,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Clear the user object
                                try {
                                    // Storing null records the sign-out; the next onCreateView
                                    // reads this account back to choose the view.
                                    AccountObject.storeAccountObject(context, null);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }

                                // Change view: only the guest buttons of fragment_info go back in
                                layout.removeAllViews();
                                // fragment_info is inflated into a throwaway tree only to take the
                                // first child of its infoContentLayout. The detach on the next
                                // line is required because a View that has a parent cannot be
                                // added to another, and addView would throw IllegalStateException.
                                View infoView = ((ViewGroup) View.inflate(context, R.layout.fragment_info, null).findViewById(R.id.infoContentLayout)).getChildAt(0);
                                ((ViewGroup) infoView.getParent()).removeView(infoView);
                                // After this, the guest button ids resolve again through the root
                                // view, which the following initButtonWithoutLogin call relies on
                                // to wire them.
                                layout.addView(infoView);

                                // Add button when alert yes
                                initButtonWithoutLogin();
                            }
                        });
                builder.setNegativeButton(R.string.alert_no_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling only closes the dialog, leaving the stored account and the
                        // member view unchanged.
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

        myOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, OrderListActivity.class);
                startActivity(intent);
            }
        });

        deliveryAddr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AddrListActivity.class);
                startActivity(intent);
            }
        });

        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, FeedbackActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both codes must match: any other result, such as a cancelled login, keeps the guest
        // view.
        if (requestCode == 2 && resultCode == CHANGE_TO_MEMBER_VIEW) {
            initMemberView();
        }
    }
}
