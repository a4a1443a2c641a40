package com.altero.pugpig.products.settings;

public class AccountViewController extends SettingsViewController
{
}
