/*
 * Base activity that handles three things for its subclasses: operation dialogs, delivery of
 * operation results, and an app-wide inactivity lock. A receiver from OperationHelper is
 * registered in onResume and unregistered in onPause. OperationHelper reads this activity's
 * callbacks, filter, handler and registration flag through the OperationHandler methods. The
 * static lastActive timestamp is shared by every instance: onPause refreshes it, and onResume
 * compares it with the configured timeout to decide whether to launch LocalLoginActivity.
 * onResumeFragments hands any result that ApiHelper holds for a restored OperationDialog to
 * OperationHelper.handleCallBack.
 */
package com.belvivik.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.belvivik.db.tables.UserProfile;
import com.belvivik.ui.util.ApiHelper;
import com.belvivik.ui.util.Constants;
import com.belvivik.ui.util.DialogUtils;
import com.belvivik.ui.util.OperationHandler;
import com.belvivik.ui.util.OperationHelper;
import com.belvivik.ui.util.StatusMessageHelper;
import com.belvivik.ui.util.TypefaceSpan;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.SettingsManager;
import com.belvivik.util.Utils;
import com.belvivik.ws.client.UserCredential;
import com.belvivik.ws.proxy.ServiceProxyManager;
import com.fasterxml.jackson.core.type.TypeReference;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class OperationActivity extends AppCompatActivity
    implements OperationDialog.DialogFragmentListener, OperationHandler {
    protected Logger logger = LoggerFactory.getLogger(this.getClass().getSimpleName());


    /**
     * Shared by all instances, in epoch milliseconds; 0 means reset, so the next lockScreen check
     * always finds the timeout exceeded.
     */
    private static long lastActive = 0;
    /**
     * Only read in onCreate, so a subclass must call setScreenShotEnabled(false) before
     * super.onCreate for FLAG_SECURE to be applied.
     */
    private boolean screenShotEnabled = true;

    private boolean mRegistered = false;
    private OperationDialog mDialog;
    private ApiHelper mHelper;
    private Handler mHandler;

    private Map<String, Method> callbacks = new HashMap<>();
    private IntentFilter filter = new IntentFilter();
    /**
     * Built at field initialisation with this activity as handler; onResume and onPause register
     * and unregister it.
     */
    private BroadcastReceiver mEventReceiver = OperationHelper.createReceiver(this);

    @Override
    @NonNull
    public Map<String, Method> getCallbacks() {
        return callbacks;
    }

    @Override
    @NonNull
    public IntentFilter getFilter() {
        return filter;
    }

    @Override
    @NonNull
    public Handler getHandler() {
        // Null until onCreate runs, after which it posts to the main looper.
        return mHandler;
    }

    @Override
    @NonNull
    public Context getContext() {
        return this;
    }

    @Override
    public boolean isRegistered() {
        return mRegistered;
    }

    @Override
    public void setRegistered(boolean registered) {
        this.mRegistered = registered;
    }

    public boolean isScreenShotEnabled() {
        return screenShotEnabled;
    }

    public void setScreenShotEnabled(boolean screenShotEnabled) {
        this.screenShotEnabled = screenShotEnabled;
    }

    public ServiceProxyManager getProxyManager() {
        return ServiceProxyManager.getInstance(this.getApplicationContext());
    }

    public UserProfile getCurrentProfile(){
        return SettingsManager.getActiveUserProfile(this);
    }

    public String getCurrentUsername(){
        UserCredential uc = getProxyManager().getCredential();
        // Null when the proxy manager has no credential.
        return uc==null?null:uc.getUserName();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);
        switch (reqCode){
            case 301:{
                if(resCode == Activity.RESULT_OK){
                    // Request code 301 is the one lockScreen uses for LocalLoginActivity, so a
                    // successful local login restarts the inactivity window.
                    OperationActivity.updateLastActive();
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle saved) {
        logger.debug("onCreate");
        super.onCreate(saved);
        // FLAG_SECURE stops window content from appearing in screenshots or on non-secure
        // displays; development builds never set it.
        if (!Utils.DEV_ENV && !isScreenShotEnabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        }

        NotificationManager m = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Cancels the notification this app posted under that id, if any.
        m.cancel(12321);

        // init Api Helper
        mHelper = ApiHelper.getInstance(this);
        // Created before initCallbacks so the handler exists when OperationHelper uses it.
        mHandler = new Handler(this.getMainLooper());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);
            // The title is upper-cased with the English locale so the result does not depend on
            // the device language, and the custom typeface span covers the whole string.
            SpannableString s = new SpannableString(getTitle().toString().toUpperCase(Locale.ENGLISH));
            s.setSpan(new TypefaceSpan(this, "microsoft_extended_att.ttf"), 0, s.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(s);
        }
        OperationHelper.initCallbacks(this);
    }

    public ApiHelper getApiHelper(){
        // Lazily created in case this is called before onCreate has set mHelper.
        if(mHelper==null){
            mHelper = ApiHelper.getInstance(this);
        }
        return mHelper;
    }

    public Long getRequestId(){
        return getApiHelper().request();
    }

    @Override
    protected void onPause() {
        logger.debug("onPause");

        // Unregistered before the timestamp update, so no results are delivered to this activity
        // while it is paused.
        OperationHelper.listenForResults(this, mEventReceiver, false);
        // A locker activity does not refresh the timestamp, so leaving the lock screen does not
        // count as user activity.
        if (!isLocker()) {
            updateLastActive();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered after super.onResume, then lockScreen decides whether this resume must first
        // go through local login.
        OperationHelper.listenForResults(this, mEventReceiver, true);
        logger.debug("onResume");
        lockScreen();
    }

    @Override
    protected void onStop() {
        logger.debug("onStop");
        super.onStop();
    }

    @Override
    protected void onRestart() {
        logger.debug("onRestart");
        super.onRestart();
    }

    /**
     * Override to return false for those activities that should NOT invoke the Lock Screen when timeout occurs.
     *
     * @return true if the activity should be taken into consideration in the screen lock/timeout logic. False
     *         otherwise.
     */
    protected boolean isLockable() {
        return true;
    }

    /**
     * This tells that this activity is responsible for locking the screen. A locker does not update the lastActive
     * timestamp in the onPause method.
     *
     * @return true if this activity is meant to be a lock screen. False otherwise.
     */
    protected boolean isLocker() {
        return false;
    }

    /**
     * Launches the local login screen when the time since the last activity exceeds the screen lock timeout.
     *
     * @return true if the lock screen was launched. False otherwise.
     */
    protected boolean lockScreen() {
        // Example: with a timeout of 60000 and lastActive 90000 ms ago, diff 90000 > 60000, so the
        // lock screen starts. With lastActive 30000 ms ago the timestamp is simply refreshed.
        boolean locked = false;
        if (!isLockable()) {
            logger.debug("Screen NOT locked because it's not lockable. {}", this.getClass());
        } else {
            long screenTimeout = SettingsManager.getScreenLockTimeout(this);
            // A zero or negative timeout turns locking off, and in that case the timestamp is left
            // unchanged.
            if(screenTimeout<=0){
                logger.debug("Screen NOT locked because timeout is {}. {}", screenTimeout, this.getClass());
            }else{
                long now = System.currentTimeMillis();
                // Both values are in milliseconds, so screenTimeout is compared as milliseconds
                // too.
                long diff = now - lastActive;
                logger.debug("active timestamp diff: {} seconds", diff / 1000);
                if (diff > screenTimeout) {
                    logger.debug("Trying to launch screen lock. {}", this.getClass());
                    UserCredential c = ServiceProxyManager.getInstance(this).getCredential();
                    String s = c==null?null:c.getUserName(); // current username
                    // Without a logged-in username there is nothing to lock against, so control
                    // falls through and only refreshes the timestamp.
                    if(!TextUtils.isEmpty(s)){
                        Intent i = new Intent(this, LocalLoginActivity.class);
                        i.putExtra(Constants.EX_CURRENT_USER, s);
                        startActivityForResult(i, 301);
                        // Resetting to 0 keeps the lock condition true until onActivityResult
                        // receives RESULT_OK for request 301 and updates the timestamp.
                        resetLastActive();
                        return true;
                    }
                } else {
                    logger.debug("Screen NOT locked since last activity is still recent.");
                }
                updateLastActive();
            }
        }
        return locked;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Only the dialog tracked in mDialog is cleared; cancel events from other dialogs are
        // ignored.
        if (mDialog != null && mDialog.getDialog() == dialog) {
            logger.debug("OperationDialog onCancel : {}", mDialog.getStringTag());
            mDialog = null;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (mDialog != null && mDialog.getDialog() == dialog) {
            logger.debug("OperationDialog onDismiss : {}", mDialog.getStringTag());
            FragmentManager fm = this.getSupportFragmentManager();
            // Removes the fragment but keeps the mDialog reference; onCancel or
            // dismissOperationDialog are what null it.
            fm.beginTransaction().remove(mDialog).commitAllowingStateLoss();
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        FragmentManager fm = this.getSupportFragmentManager();
        List<Fragment> fgs = fm.getFragments();
        if (fgs != null) {
            for (Fragment fragment : fgs) {
                if (fragment instanceof OperationDialog) {
                    OperationDialog od = (OperationDialog) fragment;
                    // Bundle.getLong returns 0 when the argument is missing, and the lookup then
                    // uses id 0.
                    Long opId = od.getArguments().getLong("arg_operation");
                    Intent result = getApiHelper().getResult(opId);
                    // A result that ApiHelper still holds for this dialog's operation is handed to
                    // the same callback dispatch the receiver uses.
                    if(result!=null){
                        OperationHelper.handleCallBack(this, result);
                    }
                }
            }
        }
        logger.debug("onResumeFragments");
    }

    public void setOperationDialog(OperationDialog dialog) {
        this.mDialog = dialog;
    }

    public OperationDialog getOperationDialog() {
        return this.mDialog;
    }

    public void dismissOperationDialog() {
        try {
            FragmentManager fm = this.getSupportFragmentManager();
            if (mDialog != null) {
                // commitAllowingStateLoss lets removal happen even after state is saved, at the
                // cost that the removal may not survive a state restore.
                fm.beginTransaction().remove(mDialog).commitAllowingStateLoss();
                mDialog = null;
            }
        } catch (Exception e) {
            logger.warn("Unable to dismiss dialog.", e);
        }
    }

    public void showOperationDialog(String tag, OperationDialog dialog) {
        try {
            // mDialog is assigned before the commit, so it points at the new dialog even if adding
            // the fragment throws.
            mDialog = dialog;
            this.getSupportFragmentManager().beginTransaction().add(mDialog, tag).commitAllowingStateLoss();
        } catch (Exception e) {
            logger.warn("Unable to show dialog.", e);
        }
    }


    public void showErrorDialog(String tag, int statusCode) {
        showErrorDialog(tag, statusCode, null);
    }

    public void showErrorDialog(String tag, int statusCode, int defaultMsgResId) {
        showErrorDialog(tag, statusCode, getString(defaultMsgResId));
    }

    public void showErrorDialog(String tag, int statusCode, String defaultMsg) {
        String msg = StatusMessageHelper.getMessage(this, statusCode, defaultMsg);
        // Alert with only a neutral OK button; StatusMessageHelper maps the status code to text,
        // with defaultMsg as its fallback.
        this.showOperationDialog(tag, OperationDialog.DialogMode.MODE_ALERT.getDialog(this).setTitle(R.string.error)
            .setText(msg).setPositiveButton(null).setNeutralButton(android.R.string.ok).setNegativeButton(null).build());
    }

    public void showToast(String msg) {
        DialogUtils.showToast(this, msg);
    }

    public void showToast(int msgResId, Object...args) {
        DialogUtils.showToast(this, msgResId, args);
    }

    /**
     * The accessors are synchronized on the class because lastActive is static and shared by every
     * activity instance.
     */
    public static synchronized long getLastActive() {
        return lastActive;
    }

    public static synchronized void updateLastActive() {
        Log.d(OperationActivity.class.getSimpleName(), "Activity timestamp updated.");
        lastActive = System.currentTimeMillis();
    }

    protected static synchronized void resetLastActive() {
        Log.d(OperationActivity.class.getSimpleName(), "Activity timestamp reset.");
        lastActive = 0;
    }

    protected void saveSecureState(@NonNull Bundle state, @NonNull String key, @NonNull Object value){
        // The value is converted with JsonUtil.toJson and stored through the byte-array overload,
        // which encrypts it.
        saveSecureState(state, key, JsonUtil.toJson(value));
    }

    protected void saveSecureState(@NonNull Bundle state, @NonNull String key, @NonNull byte[] value){
        // An empty key stores nothing.
        if(!TextUtils.isEmpty(key)){
            // The class name is passed to protect, and restoreSecureState passes the same name to
            // recover, so state must be read back by the same activity class.
            byte[] enc = SettingsManager.protect(this, value, this.getClass().getName());
            state.putByteArray(key, enc);
        }
    }

    protected <T> T restoreSecureState(@NonNull Bundle state, @NonNull String key, @NonNull Class<T> type){
        byte[] decryptedBytes = restoreSecureState(state, key);
        return JsonUtil.forJsonString(decryptedBytes, type);
    }

    protected <T> T restoreSecureState(@NonNull Bundle state, @NonNull String key, @NonNull TypeReference<T> refer){
        byte[] decryptedBytes = restoreSecureState(state, key);
        return JsonUtil.forJsonString(decryptedBytes, refer);
    }

    protected byte[] restoreSecureState(@NonNull Bundle state, @NonNull String key){
        // Returns null when the key was never saved, for example when an empty key was used.
        if(state.containsKey(key)){
            byte[] enc = state.getByteArray(key);
            return SettingsManager.recover(this, enc, this.getClass().getName());
        }
        return null;
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        ActionBar bar = this.getSupportActionBar();
        if (bar != null) {
            bar.setTitle(title);
        }
    }
}
