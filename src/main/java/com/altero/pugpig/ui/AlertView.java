package com.altero.pugpig.ui;

public class AlertView
{
    public AlertView(String title, String message, Object delegate, String cancelButtonTitle, String... otherButtonTitles)
    {
    }

    public void show()
    {
        throw new UnsupportedOperationException("issue 4: AlertView.show");
    }
}
