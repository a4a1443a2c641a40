package com.altero.pugpig.products;

import com.altero.pugpig.app.AppCompatViewController;

public class DocumentPickerViewController extends AppCompatViewController
{
    @Override
    public void viewDidLoad()
    {
        throw new UnsupportedOperationException("issue 4: DocumentPickerViewController");
    }
}
