/*
 * Defines the operation names that travel as a string extra in service intents, collects them by
 * reflection into one shared set, and builds or reads those intents. A static block fills the set
 * from this class's own String fields, and addAllOperations can add the String fields of any other
 * class to the same set. The createIntent overloads narrow down to one that targets a Service
 * class, copies an optional Bundle, then sets the operation and an optional request id.
 * getOperation reads the operation back, defaulting to DO_NOTHING.
 */
package com.belvivik.ui.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belvivik.ui.CommonService;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class Operations {
    public static final String SEND_VERIFICATION_EMAIL ="send_verification_email";
    public static final String EMAIL_VERIFY ="email_verify";
    public static final String SIGNUP="signup";
	public static final String DO_NOTHING = "do_nothing";
	public static final String FORGOT_PASSWORD = "forgot_password";
    public static final String CHANGE_PASSWORD = "change_password";
    public static final String RECOVER_CERT = "recover_certificate";
    public static final String SERVICE_ERROR = "service_error";
    public static final String LOGIN = "login";
    public static final String LOGOUT = "logout";

    /**
     * Must stay above the static block: static initializers run in text order, so the block would
     * otherwise add to a null set. For this class the block adds the ten String constants above.
     */
    private static Set<String> ALL_OPS = new HashSet<String>();
    static{
        addAllOperations(Operations.class);
    }

    public static void addAllOperations(@NonNull Class<?> type){
        for(Field f : type.getDeclaredFields()){
            // The mask test passes a field with any one of public, static or final; a field that
            // f.get(null) cannot read, such as an instance field, throws, and the catch below
            // prints it and moves on to the next field.
            if((f.getModifiers() & (Modifier.PUBLIC | Modifier.STATIC| Modifier.FINAL)) >0
                && String.class.isAssignableFrom(f.getType())){
                try {
                    Object obj = f.get(null);
                    if(obj!=null) ALL_OPS.add((String) obj);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Returns the shared set itself, so a change made through it alters what every caller sees.
     */
    public static Collection<String> getOperations(){
        return ALL_OPS;
    }

    public static String getOperation(@NonNull Intent intent) {
		String op = intent.getStringExtra(Constants.EX_OP);
		// A missing or empty extra counts as DO_NOTHING, so callers never get null or an empty
		// operation.
		if (TextUtils.isEmpty(op))
			op = Operations.DO_NOTHING;

		return op;
	}

	public static Intent createIntent(@NonNull Context c, @NonNull String op, @Nullable Long requestId) {
		return createIntent(c, CommonService.class, op, requestId);
	}

    public static Intent createIntent(@NonNull Context c, @NonNull Class<? extends Service> serviceType, @NonNull String op, @Nullable Long requestId) {
        return createIntent(c,serviceType, op, requestId,null);
    }

	public static Intent createIntent(@NonNull Context c, @NonNull Class<? extends Service> serviceType, @NonNull String op, @Nullable Long requestId, @Nullable Bundle extra) {
		Intent i = new Intent(c, serviceType);
        // The bundle is copied before the operation extra is set, so an operation key inside the
        // bundle is overwritten by op.
        if(extra!=null)
            i.putExtras(extra);
		i.putExtra(Constants.EX_OP, op);
		// A null id leaves the extra absent rather than storing a default value.
		if (requestId != null)
			i.putExtra(Constants.EX_REQUEST_ID, requestId);

		return i;
	}
}
