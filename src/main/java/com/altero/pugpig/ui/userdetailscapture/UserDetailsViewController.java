package com.altero.pugpig.ui.userdetailscapture;

import com.altero.pugpig.app.AppCompatViewController;

public class UserDetailsViewController extends AppCompatViewController
{
    @Override
    public void viewDidLoad()
    {
        throw new UnsupportedOperationException("issue 8: UserDetailsViewController");
    }
}
