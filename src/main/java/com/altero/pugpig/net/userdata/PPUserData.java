package com.altero.pugpig.net.userdata;

import com.altero.pugpig.util.Dictionary;

/**
 * Takes the user's details captured by the app.
 */
public interface PPUserData
{
    /**
     * Keys of the dictionary passed to setUserData.
     */
    String Name = "Name";
    String Email = "Email";

    /**
     * Hands on the details, keyed by Name and Email; throws when they can't be taken.
     */
    void setUserData(Dictionary userData) throws Exception;
}
