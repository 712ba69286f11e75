/*
 * Application object that keeps a static reference to itself and, in onCreate, sets up analytics
 * over HTTPS, the message fetch helper, operation registration and the Adobe SDK. It also answers
 * the Adobe and Aviary SDK credential interfaces. Screens reach it through getInstance() to share
 * two contact lists, a working one and an original one, whose setters refill the same list
 * objects.
 */
package com.belvivik.cloak;

import android.support.multidex.MultiDexApplication;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;
import com.adobe.creativesdk.foundation.auth.IAdobeAuthClientCredentials;
import com.aviary.android.feather.sdk.IAviaryClientCredentials;
import com.belvivik.cloak.ui.contact.ContactInfo;
import com.belvivik.ui.util.Operations;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

public class CloakApplication extends MultiDexApplication implements IAdobeAuthClientCredentials, IAviaryClientCredentials {
    /**
     * Assigned only in onCreate, so getInstance returns null until the application object has been
     * created.
     */
    private static CloakApplication _instance = null;

    public static CloakApplication getInstance() {
        return _instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        _instance = this;

        // Runs before MessageHelper is created, so analytics is configured before any fetch can be
        // logged or started.
        FlurryAgent.setUseHttps(true);

        //Init the message helper that will notify the UI of fetched messages
        MessageHelper.getInstance(this);
        // Registers the cloak operations before the first screen builds ApiHelper's result filter
        Operations.addAllOperations(CloakOperations.class);

        //Make sure Adobe SDK is initialized!
        AdobeCSDKFoundation.initializeCSDKFoundation(getApplicationContext());
    }

    private static final String CREATIVE_SDK_CLIENT_ID = "YOUR_CREATIVE_SDK_CLIENT_ID";
    private static final String CREATIVE_SDK_CLIENT_KEY = "YOUR_CREATIVE_SDK_CLIENT_SECRET";

    @Override
    public String getClientID() {
        return CREATIVE_SDK_CLIENT_ID;
    }

    @Override
    public String getClientSecret() {
        return CREATIVE_SDK_CLIENT_KEY;
    }

    @Override
    public String getBillingKey() {
        return "";
    }

    /**
     * The same list object is handed out on every call, so a change a caller makes through it
     * changes the shared state.
     */
    private ArrayList<ContactInfo> contactList = new ArrayList<>();

    public ArrayList<ContactInfo> getContactList() {
        return contactList;
    }

    /**
     * Clears and refills the existing list instead of swapping the reference, so lists returned
     * earlier by getContactList see the new contents; null just empties it.
     */
    public void setContactList(ArrayList<ContactInfo> list) {
        if (list == null) {
            contactList.clear();
        } else {
            contactList.clear();
            contactList.addAll(list);
        }
    }

    /**
     * Kept apart from contactList with the same clear-and-copy setter, so the two lists can hold
     * different contents.
     */
    private ArrayList<ContactInfo> originalContactList = new ArrayList<>();

    public ArrayList<ContactInfo> getOriginalContactList() {
        return originalContactList;
    }

    public void setOriginalContactList(ArrayList<ContactInfo> list) {
        if (list == null) {
            originalContactList.clear();
        } else {
            originalContactList.clear();
            originalContactList.addAll(list);
        }
    }
}
