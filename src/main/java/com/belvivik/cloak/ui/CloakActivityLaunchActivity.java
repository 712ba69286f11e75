/*
 * A trampoline activity: it passes the extras it was launched with on to CloakFilesActivity, then
 * finishes itself so it leaves the back stack.
 */
package com.belvivik.cloak.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CloakActivityLaunchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	Intent intent = new Intent(this,CloakFilesActivity.class);
    	intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    	intent.putExtras(getIntent());
    	startActivity(intent);
    	finish();
    }

}
