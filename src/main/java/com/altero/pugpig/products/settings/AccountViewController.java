package com.altero.pugpig.products.settings;

import com.altero.pugpig.net.auth.PPPugpigAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;

import java.util.ArrayList;

/**
 * The sign-in providers, one option each, in the order of pugpigAuths: AppDelegate passes a
 * provider's position there as the menu index.
 */
public class AccountViewController extends SettingsViewController {

    @Override
    ArrayList<Option> options() {
        ArrayList<Option> list = new ArrayList<>();
        for (PPPugpigAuthorisation auth : PPPurchasesManager.sharedManager().pugpigAuths) {
            // No choices, only the provider, so the detail shows its sign-in. The list follows
            // pugpigAuths because the index is the provider's position.
            list.add(new Option(auth.name(), null, auth));
        }
        return list;
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();
        setTitle("Account");
    }
}
