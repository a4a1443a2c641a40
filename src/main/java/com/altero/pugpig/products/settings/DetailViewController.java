package com.altero.pugpig.products.settings;

import com.altero.pugpig.app.AppCompatViewController;

public class DetailViewController extends AppCompatViewController
{
    @Override
    public void viewDidLoad()
    {
        throw new UnsupportedOperationException("issue 6: DetailViewController");
    }
}
