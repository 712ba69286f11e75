// Stand-in (stubs/): the sign-in screen of the Dropbox and Box SDK stand-ins. It asks for the e-mail address of the account the user signs in with and hands it to the stand-in that started it.
package standin;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public abstract class AccountSignInActivity extends Activity {
	private boolean signedIn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final EditText email = new EditText(this);
		email.setId(android.R.id.edit);
		email.setHint("E-mail");
		email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		Button signIn = new Button(this);
		signIn.setId(android.R.id.button1);
		signIn.setText("Sign in");
		signIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String account = email.getText().toString().trim();
				if (!TextUtils.isEmpty(account)) {
					signedIn = true;
					onSignedIn(account);
					finish();
				}
			}
		});
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(email);
		layout.addView(signIn);
		setContentView(layout);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (!signedIn && isFinishing()) {
			onSignedIn(null);
		}
	}

	/**
	 * The account the user signed in with, or null when the screen closed without a sign-in.
	 */
	protected abstract void onSignedIn(String email);
}
