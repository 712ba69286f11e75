/*
 * Shows one of five dialog kinds, chosen by a mode string in its argument Bundle, and passes every
 * user action to the hosting activity. The nested Builder gathers texts, flags, payload, operation
 * id and input type, and stores the ones that are set under the ARG_ keys. show then hands the
 * fragment to OperationActivity. In onAttach the activity becomes the listener, which then
 * receives button clicks, date choices, cancels and dismisses, and it reads the entered value back
 * through getText. The fragment instance is retained, and its tag and progress are saved across
 * recreation; setProgress moves the horizontal bar only in determinate mode.
 */
package com.belvivik.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvivik.logging.Log;
import com.belvivik.logging.ServiceLogger;
import com.belvivik.ui.util.Constants;

import java.util.Calendar;

public class OperationDialog extends DialogFragment {
	public static final String ARG_MESSAGE = "arg_message";
	public static final String ARG_NEGATIVE_TXT = "arg_negative";
	public static final String ARG_OPERATION = "arg_operation";
	public static final String ARG_INPUT_TYPE = "arg_input_type";
	public static final String ARG_SET_NEGATIVE = "arg_set_negative";
	public static final String ARG_SET_NEUTRAL = "arg_set_neutral";
	public static final String ARG_SET_POSITIVE = "arg_set_positive";
	public static final String ARG_NEUTRAL_TXT = "arg_neutral";
	public static final String ARG_PAYLOAD = "arg_payload";
	public static final String ARG_HINT = "arg_hint";
	public static final String ARG_TITLE = "arg_title";
	public static final String ARG_CANCELABLE = "arg_cancel";
	public static final String ARG_POSITIVE_TXT = "arg_positive";
	public static final String ARG_DOCUMENT_META = "arg_metadata";

	/**
	 * Id of the input field in the text-entry layout, so callers can look the field up in the
	 * dialog returned by getDialog().
	 */
	public static final int VIEW_EDIT_TEXT = R.id.et_text;
	/**
	 * Private because only Builder.build writes it, as a DialogMode name; onCreateDialog,
	 * setProgress and getMode turn it back into a mode.
	 */
	private static final String ARG_DIALOG_MODE = "arg_mode";
	/** processed in {@link OperationActivity}*/
	protected DialogFragmentListener mListener;
	/** holds the text, which may be entered in case of a Edit dialog.*/
	private String mText = null;
	/** caches the tag of the dialog*/
	private String mTag = null;
	/** holds the current progress of an ProgressDialog*/
	private int mProgress = 0;
	private static final ServiceLogger logger = Log.getLogger(OperationDialog.class);

	/***
	 * Interface definition for a callback to be invoked when a dialog is cancelled or dismissed.  
	 * Also, the interface allows the observation of clicks on dialog options.
	 */
	public interface DialogFragmentListener extends DialogInterface.OnDismissListener, DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// A host that does not implement DialogFragmentListener fails here: the
			// ClassCastException is logged and rethrown. An OperationActivity host also gets a
			// reference to this fragment so it can reach it later, for example to call
			// setProgress.
			mListener = (DialogFragmentListener) activity;
			if (activity instanceof OperationActivity)
				((OperationActivity) activity).setOperationDialog(this);

		} catch (final ClassCastException ex) {
			logger
					.error("Must implement AlertDialogFragment.DialogFragmentListener");
			throw ex;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// The tag logged here is mTag, cached in onCreateDialog, and the activity is told only
		// after the framework has done its own cancel handling.
		logger.debug("OperationDialog onCancel : {}", getStringTag());
		super.onCancel(dialog);
		mListener.onCancel(dialog);

	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// The framework handles the dismiss first, then the activity's listener is told.
		mListener.onDismiss(dialog);
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The retained instance keeps mText, mProgress and mListener when the activity is
		// recreated, for example on rotation.
		super.onCreate(savedInstanceState);

		// required for the retain of dialogs
		setRetainInstance(true);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);
		// The tag starts as the fragment tag, but a saved "tag" wins. A saved progress lets a
		// rebuilt determinate bar resume where it was instead of at 0.
		mTag = getTag();

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("tag"))
				mTag = savedInstanceState.getString("tag");
			if (savedInstanceState.containsKey("progress"))
				mProgress = savedInstanceState.getInt("progress");
		}

		Bundle args;
		Dialog retDialog = null;

		// if arguments present
		if ((args = getArguments()) != null && args.containsKey(ARG_DIALOG_MODE)) {
			// valueOf throws IllegalArgumentException if the stored string is not a DialogMode
			// constant name.
			final DialogMode mode = DialogMode.valueOf(args.getString(ARG_DIALOG_MODE));
			switch (mode) {
			case MODE_ALERT:
				retDialog = buildAlertDialog(args);
				break;
			case MODE_PROG_DET:
				retDialog = buildDeterminateProgressDialog(args);
				break;
			case MODE_PROG_INDET:
				retDialog = buildProgressDialog(args);
				break;
			case MODE_TEXT:
				retDialog = buildTextDialog(args);
				break;
			case MODE_DATE:
				retDialog = buildDateDialog(args);
				break;
			}

		} else {
			retDialog = super.onCreateDialog(savedInstanceState);
		}

		// One flag controls both back-button cancel and touch-outside cancel, and it defaults to
		// true when the key is absent; Builder always writes it.
		if (args != null) {
			retDialog.setCancelable(args.getBoolean(ARG_CANCELABLE, true));
			retDialog
					.setCanceledOnTouchOutside(args.getBoolean(ARG_CANCELABLE,
							true));
		}
		// Routing cancel to this fragment sends it through onCancel, which logs it and forwards it
		// to the activity, for every mode including the date picker.
		retDialog.setOnCancelListener(this);

		return retDialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves getTag() rather than mTag; onCreateDialog restores it into mTag.
		outState.putString("tag", getTag());
		outState.putInt("progress", mProgress);
		super.onSaveInstanceState(outState);
	}

	/** the possible modes this dialog can be used for.*/
	public enum DialogMode {
		MODE_ALERT, MODE_PROG_INDET, MODE_PROG_DET, MODE_TEXT, MODE_DATE;

		/**
		 * Shortcut for a Builder with this mode already set, e.g.
		 * MODE_TEXT.getDialog(c).setTitle(t).show(activity, tag).
		 */
		public Builder getDialog(Context c) {
			final Builder b = new Builder(c);
			b.setMode(this);
			return b;
		}
	}

	/** return a simple dialog with a message, a button and a horizontal progressbar.*/
	private Dialog buildDeterminateProgressDialog(Bundle args) {
		// The message goes into the file-name text view and the bar starts at mProgress: 0 on
		// first creation, or the value restored or set earlier through setProgress.
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.download_progress_dialog);
		final TextView fn = (TextView) dialog.findViewById(R.id.tv_file_name);
		final ProgressBar pb = (ProgressBar) dialog.findViewById(R.id.progressBar1);
		final Button cancel = (Button) dialog.findViewById(R.id.bt_later);

		fn.setText(args.getString(ARG_MESSAGE));
		pb.setProgress(mProgress);

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This button reports BUTTON_POSITIVE, so the listener must tell it apart from
				// other dialogs by tag or mode, not by the button constant alone.
				mListener.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
			}
		});
		return dialog;
	}

	/** on destroy set the dismiss message to null;*/
	@Override
	public void onDestroyView() {
		// With a retained instance, clearing the dismiss message keeps the dialog from being
		// dismissed when the view is torn down during recreation.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	/** return a date dialog.*/
	private Dialog buildDateDialog(Bundle args) {
		// Preselects today unless the payload holds Constants.EX_DATE in epoch milliseconds. A
		// missing payload or key falls back to the current time.
		final Bundle payload = args.getBundle(ARG_PAYLOAD);
		long time = System.currentTimeMillis();
		if (payload != null)
			time = payload.getLong(Constants.EX_DATE, time);
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);

		final DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// Starts from the current moment, so hour, minute, second and millisecond
						// come from now and only the date fields are replaced. monthOfYear is
						// zero-based, like Calendar.MONTH. mText must be set before the listener
						// is called, because the listener reads it through getText.
						final Calendar c = Calendar.getInstance();
						c.set(Calendar.YEAR, year);
						c.set(Calendar.MONTH, monthOfYear);
						c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						mText = Long.toString(c.getTimeInMillis());
						mListener.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
					}
		}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DAY_OF_MONTH));
		dialog.setTitle(args.getString(ARG_TITLE));
		return dialog;
	}

	/** build a dialog appropriate for a text entry.*/
	private Dialog buildTextDialog(Bundle args) {
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.text_dialog);
		dialog.setTitle(args.getString(ARG_TITLE));

		final EditText fn = (EditText) dialog
				.findViewById(R.id.et_text);
		final Button ok = (Button) dialog.findViewById(R.id.button_ok);
		final Button cancel = (Button) dialog.findViewById(R.id.button_cancel);

		if (args.containsKey(ARG_HINT))
			fn.setHint(args.getString(ARG_HINT));
		if (args.containsKey(ARG_MESSAGE)) {
			// Prefilling mText means pressing OK without typing returns the message exactly as
			// given, not trimmed.
			mText = args.getString(ARG_MESSAGE);
			fn.setText(mText);
		}
		if (args.containsKey(ARG_INPUT_TYPE))
			fn.setInputType(args.getInt(ARG_INPUT_TYPE));

		// Selecting all and then focusing lets the first keystroke replace the prefilled text.
		fn.selectAll();
		fn.requestFocus();
		// listeners
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onClick(getDialog(), DialogInterface.BUTTON_NEGATIVE);
			}
		});
		fn.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// Each edit stores the trimmed text, e.g. typing "  abc " leaves mText as "abc".
			public void afterTextChanged(Editable s) {
				mText = s.toString().trim();
			}
		});
		fn.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// A null event comes from a soft-keyboard IME action, and a non-null one from the
				// Enter key; both act like pressing OK and report the action handled.
				if (event == null
						|| event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					ok.performClick();
					handled = true;
				}
				return handled;
			}
		});
		return dialog;
	}

	/** if the current mode is {@link DialogMode#MODE_PROG_DET}, set the dialog progress accordingly.*/
	public void setProgress(int progress) {
		if (getArguments().getString(ARG_DIALOG_MODE)
				.equals(DialogMode.MODE_PROG_DET.name())) {
			// mProgress is stored even when no dialog is showing, so a later build or a saved
			// state uses the newest value. The bar is updated directly only while the dialog is
			// visible.
			final Dialog dialog = getDialog();
			mProgress = progress;
			if (dialog != null && dialog.isShowing()) {
				final ProgressBar pb = (ProgressBar) dialog
						.findViewById(R.id.progressBar1);
				pb.setProgress(progress);
			}
		}
	}

	/** creates a dialog with a {@link ProgressDialog}, using the parameters.*/
	private Dialog buildProgressDialog(Bundle args) {
		// Theme 0 selects the default dialog theme. No buttons are added, so this dialog closes
		// only through cancel or an outside dismiss.
		final ProgressDialog dialog = new ProgressDialog(getActivity(),
				0);

		if (args.containsKey(ARG_MESSAGE))
			dialog.setMessage(args.getString(ARG_MESSAGE));
		return dialog;
	}

	/**
	 * A button is added only for texts present in the Bundle, so a Builder with no button text
	 * gives a message-only dialog. Each click passes its which value (BUTTON_POSITIVE,
	 * BUTTON_NEGATIVE or BUTTON_NEUTRAL) straight to the activity.
	 */
	private Dialog buildAlertDialog(Bundle args) {
		// 1. Instantiate an AlertDialog.Builder with its constructor
		final AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

		// 2. Chain together various setter methods to set the dialog
		// characteristics
		final String message = args.getString(ARG_MESSAGE);
		final String title = args.getString(ARG_TITLE);

		final boolean positive = args.containsKey(ARG_POSITIVE_TXT);
		final boolean neutral = args.containsKey(ARG_NEUTRAL_TXT);
		final boolean negative = args.containsKey(ARG_NEGATIVE_TXT);

		b.setTitle(title).setMessage(message);
		if (positive)
			b.setPositiveButton(args.getString(ARG_POSITIVE_TXT), mListener);
		if (negative)
			b.setNegativeButton(args.getString(ARG_NEGATIVE_TXT), mListener);
		if (neutral)
			b.setNeutralButton(args.getString(ARG_NEUTRAL_TXT), mListener);

		// 3. Get the AlertDialog from create()
		return b.create();
	}

	/** fluently build a OperationDialog. Use {@link Builder#show(OperationActivity, String)} to include it in the {@link OperationActivity}*/
	public static class Builder {
		/**
		 * A null field means "not set" and is left out of the Bundle; mOperationId and inputType
		 * are boxed so that 0 can be told apart from unset. mCancelable defaults to true.
		 */
		private DialogMode mMode;
		private String mHint;
		private String mTitle;
		private String mText;
		private boolean mCancelable = true;
		private String mNeutralText;
		private String mPositiveText;
		private String mNegativeText;
		private Bundle mPayload;
		private Long mOperationId;
		private Integer inputType;
		private Context context;

		public Builder(Context c) {
			this.context = c;
		}

		public Builder setMode(DialogMode mode) {
			mMode = mode;
			return this;
		}

		/**
		 * The int overloads resolve a string resource through the Builder's context at call time.
		 */
		public Builder setText(int text) {
			mText = context.getString(text);
			return this;
		}

		public Builder setOperationId(Long id) {
			mOperationId = id;
			return this;
		}

		public Builder setText(String text) {
			mText = text;
			return this;
		}

		public Builder setHint(int text) {
			mHint = context.getString(text);
			return this;
		}

		public Builder setHint(String text) {
			mHint = text;
			return this;
		}

		public Builder setPositiveButton(int text) {
			mPositiveText = context.getString(text);
			return this;
		}

		public Builder setPositiveButton(String text) {
			mPositiveText = text;
			return this;
		}

		public Builder setNegativeButton(int text) {
			mNegativeText = context.getString(text);
			return this;
		}

		public Builder setNegativeButton(String text) {
			mNegativeText = text;
			return this;
		}

		public Builder setNeutralButton(int text) {
			mNeutralText = context.getString(text);
			return this;
		}

		public Builder setNeutralButton(String text) {
			mNeutralText = text;
			return this;
		}

		public Builder setTitle(int text) {
			mTitle = context.getString(text);
			return this;
		}

		public Builder setTitle(String text) {
			mTitle = text;
			return this;
		}

		public Builder setPayload(Bundle payload) {
			mPayload = payload;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			mCancelable = cancelable;
			return this;
		}

		public Builder setInputType(int inputType) {
			// Boxed so that build writes ARG_INPUT_TYPE only after this setter has been called.
			this.inputType = Integer.valueOf(inputType);
			return this;
		}

		public OperationDialog build() {
			final OperationDialog dialog = new OperationDialog();
			final Bundle args = new Bundle();
			// The mode must have been set, through setMode or DialogMode.getDialog; otherwise
			// mMode.name() throws a NullPointerException.
			args.putString(ARG_DIALOG_MODE, mMode.name());
			if (mPositiveText != null)
				args.putString(ARG_POSITIVE_TXT, mPositiveText);
			if (mNeutralText != null)
				args.putString(ARG_NEUTRAL_TXT, mNeutralText);
			if (mNegativeText != null)
				args.putString(ARG_NEGATIVE_TXT, mNegativeText);
			if (mTitle != null)
				args.putString(ARG_TITLE, mTitle);
			if (mText != null)
				args.putString(ARG_MESSAGE, mText);
			if (mHint != null)
				args.putString(ARG_HINT, mHint);
			if (mPayload != null)
				args.putBundle(ARG_PAYLOAD, mPayload);
			if (mOperationId != null)
				args.putLong(ARG_OPERATION, mOperationId);
			if (inputType != null)
				args.putInt(ARG_INPUT_TYPE, inputType);
			args.putBoolean(ARG_CANCELABLE, mCancelable);
			dialog.setArguments(args);
			return dialog;
		}

		/** build and attach the dialog, using the specified {@link OperationActivity}.*/
		public OperationDialog show(OperationActivity ac, String tag) {
			// Builds the fragment and lets the activity show it under the given tag; the returned
			// fragment lets the caller keep a reference.
			final OperationDialog odialog = build();
			ac.showOperationDialog(tag, odialog);
			return odialog;
		}
	}

	/**
	 * getMode re-reads the mode name stored by Builder. getText returns mText: null in alert and
	 * progress modes, the prefilled or trimmed typed text in text mode, and the chosen date as
	 * decimal epoch milliseconds in date mode.
	 */
	public DialogMode getMode() { return DialogMode.valueOf(getArguments().getString(ARG_DIALOG_MODE)); }
	/** returns locally cached text, which might have been edited.*/
	public String getText() { return mText; }
	/** return the string tag of this object.*/
	public String getStringTag() { return mTag; }
}
