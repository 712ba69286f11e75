package com.belvivik.cloak;

import static org.junit.Assert.*;
import org.junit.Test;
import android.content.Intent;
import com.belvivik.ui.util.Constants;
import com.belvivik.ui.util.Operations;

public class HarnessSmokeTest extends AppTestBase {
	@Test
	public void signupVerifyLogin() {
		String u = newUser("alice");
		Intent i = Operations.createIntent(app, "signup", 1L);
		i.putExtra(Constants.EX_USERNAME, u);
		i.putExtra(Constants.EX_PASSWORD, "secret1");
		Intent r = startOperation(app, i, "signup");
		assertEquals(0, r.getIntExtra(Constants.EX_STATUS, -1));
		Intent v = Operations.createIntent(app, "email_verify", 2L);
		v.putExtra(Constants.EX_EMAIL, u);
		v.putExtra(Constants.EX_VERIFICATION_CODE, backend().verificationCode(u));
		r = startOperation(app, v, "email_verify");
		assertEquals(0, r.getIntExtra(Constants.EX_STATUS, -1));
		Intent l = CloakOperations.createIntent(app, "login", 3L);
		l.putExtra(Constants.EX_USERNAME, u);
		l.putExtra(Constants.EX_PASSWORD, "secret1");
		l.putExtra(Constants.EX_PROVIDER, "login_belvivik");
		r = startOperation(app, l, "login");
		assertEquals(7009, r.getIntExtra(Constants.EX_STATUS, -1));
		Intent c = CloakOperations.createIntent(app, "create_certificate", 4L);
		r = startOperation(app, c, "create_certificate");
		assertEquals(0, r.getIntExtra(Constants.EX_STATUS, -1));
	}
	@Test
	public void second() { signupVerifyLogin(); }
}
