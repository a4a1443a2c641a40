/*
 * Loads the userdetails layout and wires its Send and Skip buttons in viewDidLoad. On Send it
 * checks the email, packs the name and email into a Dictionary under the PPUserData keys, and
 * passes that to the app delegate's push provider.
 */
package com.altero.pugpig.ui.userdetailscapture;

import android.view.View;
import android.widget.EditText;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.userdata.PPUserData;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dictionary;

/**
 * The form that asks for the user's details: Send hands them to the push provider, Skip declines.
 * Either is tracked, and so is a failure to hand them on; the form closes after each.
 */
public class UserDetailsViewController extends AppCompatViewController
{
    private EditText name;
    private EditText email;

    public UserDetailsViewController()
    {
        super(R.layout.userdetails);
    }

    @Override
    public void viewDidLoad()
    {
        super.viewDidLoad();

        // The fields are looked up only after super.viewDidLoad, once the layout exists; send()
        // relies on them being set.
        name = (EditText) findViewById(R.id.userDetailsName);
        email = (EditText) findViewById(R.id.userDetailsEmail);
        findViewById(R.id.userDetailsSend).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                send();
            }
        });
        findViewById(R.id.userDetailsSkip).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                KGAnalyticsManager.sharedInstance().trackUserDataCaptureSkipped();
                dismissViewController();
            }
        });
    }

    private void send()
    {
        String address = email.getText().toString().trim();
        // The only check is for an @. For example, "me" is rejected and the form stays open with
        // an error, while "a@" passes.
        if (!address.contains("@")) {
            email.setError("Please enter your email address");
            return;
        }
        Dictionary details = new Dictionary();
        // The name may be empty; it is stored trimmed as an empty string rather than left out.
        details.setObject(name.getText().toString().trim(), PPUserData.Name);
        details.setObject(address, PPUserData.Email);
        // The push provider is cast to PPUserData. A failed cast or any exception from setUserData
        // is tracked as a failure, and the form still closes.
        try {
            ((PPUserData) ((AppDelegate) Application.delegate()).pushProvider).setUserData(details);
            KGAnalyticsManager.sharedInstance().trackUserDataCapture();
        } catch (Exception e) {
            KGAnalyticsManager.sharedInstance().trackUserDataCaptureFailedWithError(e);
        }
        // Reached after both success and failure, but not when the email check fails.
        dismissViewController();
    }
}
