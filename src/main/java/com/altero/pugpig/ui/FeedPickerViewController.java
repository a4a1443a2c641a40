package com.altero.pugpig.ui;

import com.altero.pugpig.app.AppCompatViewController;

public class FeedPickerViewController extends AppCompatViewController
{
    @Override
    public void viewDidLoad()
    {
        throw new UnsupportedOperationException("issue 4: FeedPickerViewController");
    }
}
