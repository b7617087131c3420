/*
 * Collects a sender name, mail and message, and posts them as a new comment or a reply on a thread
 * through Connector.SendComment, then dismisses itself. The thread, the reply target and the theme
 * arrive in the arguments bundle from newInstance; showNew and showAnswer rewrite that bundle
 * before the dialog is attached, or update the visible title and message afterwards. When a Disqus
 * access token is stored, name and mail are locked and only the message is checked; the token
 * travels with the send. The send result comes back through the OnCommentChangeListener callbacks,
 * which post to a handler that shows a Crouton or Toast on the activity captured at send time.
 */
package com.albetec.app.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.albetec.app.R;
import com.albetec.app.database.Connector;
import com.albetec.app.tools.Tools;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class SendCommentDialog extends DialogFragment implements View.OnClickListener, Connector.OnCommentChangeListener {

	private EditText name, mail, message;
	private TextView titleDialog;
	private Button disqusConnection;
	/**
	 * -1 marks a new top-level message; any other value is the id of the message being answered,
	 * sent as text with the comment.
	 */
	private int idReply;
	private String threadId;
	private OnSendCommentDialogAction listener;
	
	private SharedPreferences mPrefs;
	/**
	 * KEY_NAME and KEY_MAIL prefill the form on the next opening; a non-empty KEY_ACCESS_TOKEN
	 * together with an empty stored mail locks the form.
	 */
	public final static String KEY_NAME = "comment_name";
	public final static String KEY_MAIL = "comment_mail";
	public final static String KEY_ACCESS_TOKEN = "disqus_access_token";
	public final static String KEY_REFRESH_TOKEN = "disqus_refresh_token";
	public final static String KEY_LAST_ACCESS_TOKEN = "disqus_access_token_date";

	/**
	 * Values of msg.what that handleMessage switches on.
	 */
	public final int COMMENT_SENT = 1;
	public final int COMMENT_NOT_SENT = 0;
	
	private boolean frawin = false;
	// Shows the send result: the dialog is dismissed, so detached, by the time it arrives
	private Activity resultActivity;

	/**
	 * An idMsg of -1 builds a new-message form; any other value builds an answer titled with from.
	 * The arguments must exist before onCreate, which reads threadId and frawin from them.
	 */
	public static SendCommentDialog newInstance(boolean darkTheme, String threadId, boolean frawin ,String from, int idMsg) {
		SendCommentDialog f = new SendCommentDialog();
		Bundle args = new Bundle();
		args.putBoolean("darkTheme", darkTheme);
		args.putString("threadId", threadId);
		args.putBoolean("frawin", frawin);
		args.putString("from", from);
		args.putInt("idMsg", idMsg);
		f.setArguments(args);
		return f;
	}

	/**
	 * Before the dialog is attached, only the arguments are rewritten and onCreateView then builds
	 * the form from them. Once attached, it retitles the view and clears the message, and any
	 * exception from those view updates is ignored.
	 */
	public void showNew(String threadId, boolean frawin) {
		this.frawin = frawin;
		this.threadId = threadId;
		if (!isAdded()) {
			Bundle b = getArguments();
			b.putInt("idMsg", -1);
			b.putString("threadId", threadId);
			b.putBoolean("frawin", frawin);
			b.putString("from", "");
			this.setArguments(b);
		} else {
			try {
				titleDialog.setText(getString(R.string.new_message));
				message.setText("");
			}catch(Exception e){}
		}
		idReply = -1;
	}

	/**
	 * Works like showNew but keeps the current frawin; for example, idMsg 42 makes the next send
	 * carry "42" as its reply id.
	 */
	public void showAnswer(String threadId, String from, int idMsg) {
		this.threadId = threadId;
		if (!isAdded()) {
			Bundle b = getArguments();
			b.putInt("idMsg", idMsg);
			b.putString("threadId", threadId);
			b.putString("from", from);
			this.setArguments(b);
		} else {
			try {
				titleDialog.setText(getString(R.string.answer) + " " + from);
				message.setText("");
			}catch(Exception e){}
		}
		idReply = idMsg;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			// getDialog() is null when the fragment is not shown as a dialog, so a failure here is
			// only logged.
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		View v = inflater.inflate(getArguments().getBoolean("darkTheme", false) ? R.layout.dialog_add_comment_dark : R.layout.dialog_add_comment, container, false);
		v.findViewById(R.id.sendForm).setOnClickListener(this);
		v.findViewById(R.id.cancelForm).setOnClickListener(this);
		disqusConnection = (Button) v.findViewById(R.id.disqusConnection);
		disqusConnection.setOnClickListener(this);
		name = (EditText) v.findViewById(R.id.senderName);
		mail = (EditText) v.findViewById(R.id.senderMail);
		message = (EditText) v.findViewById(R.id.senderMessage);
		titleDialog = (TextView) v.findViewById(R.id.titleDialog);

		// On first creation, fields come from preferences; on recreation, they come from the state
		// written in onSaveInstanceState, including the locked flag.
		if (savedInstanceState == null) {
			name.setText(mPrefs.getString(KEY_NAME, ""));
			mail.setText(mPrefs.getString(KEY_MAIL, ""));
			if (TextUtils.isEmpty(mail.getText()) && !TextUtils.isEmpty(mPrefs.getString(KEY_ACCESS_TOKEN, ""))) {
				name.setEnabled(false);
				mail.setEnabled(false);
				mail.setVisibility(View.GONE);
				disqusConnection.setVisibility(View.GONE);
			}
			if (getArguments().getInt("idMsg") == -1) {
				titleDialog.setText(getString(R.string.new_message));
				message.setText("");
				idReply = -1;
			} else {
				titleDialog.setText(getString(R.string.answer) + " " + getArguments().getString("from"));
				message.setText("");
				idReply = getArguments().getInt("idMsg");
			}
		} else {
			name.setText(savedInstanceState.getString("name"));
			mail.setText(savedInstanceState.getString("mail"));
			message.setText(savedInstanceState.getString("message"));
			titleDialog.setText(savedInstanceState.getString("titleDialog"));
			idReply = savedInstanceState.getInt("idReply");
			threadId = savedInstanceState.getString("threadId");
			frawin = savedInstanceState.getBoolean("frawin");
			if (savedInstanceState.getBoolean("locked")) {
				name.setEnabled(false);
				mail.setEnabled(false);
				mail.setVisibility(View.GONE);
				disqusConnection.setVisibility(View.GONE);
			}
		}
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs before onCreateView, so mPrefs is ready when the form is prefilled.
		threadId = getArguments().getString("threadId");
		frawin = getArguments().getBoolean("frawin");
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("name", name.getText().toString());
		savedInstanceState.putString("mail", mail.getText().toString());
		savedInstanceState.putString("message", message.getText().toString());
		savedInstanceState.putString("titleDialog", titleDialog.getText().toString());
		savedInstanceState.putInt("idReply", idReply);
		savedInstanceState.putString("threadId", threadId);
		savedInstanceState.putBoolean("frawin", frawin);
		// Locking always disables mail together with name, so the mail field's state alone records
		// it.
		savedInstanceState.putBoolean("locked", !mail.isEnabled());
	}

	@Override
	@SuppressLint("CommitPrefEdits")
	public void onClick(View v) {
		if (v.getId() == R.id.sendForm) {
			// Name and mail are validated only while both are editable, so a locked form checks
			// only the message. Each failed check focuses the field, shakes it and returns without
			// dismissing.
			if (name.isEnabled() && mail.isEnabled()) {
				if (name.getText().toString().trim().equals("")) {
					name.requestFocus();
					name.startAnimation(Tools.vibrate());
					return;
				} else {
					if (mail.getText().toString().trim().equals("")) {
						mail.requestFocus();
						mail.startAnimation(Tools.vibrate());
						return;
					} else if (!Tools.isWellFormedMail(mail.getText().toString())) {
						mail.requestFocus();
						mail.startAnimation(Tools.vibrate());
						return;
					}
				}
			}
			if (message.getText().toString().trim().equals("")) {
				message.requestFocus();
				message.startAnimation(Tools.vibrate());
				return;
			}
			// Saved even when locked; mail is then empty, which keeps the form locked on the next
			// opening while a token is stored.
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString(KEY_NAME, name.getText().toString());
			editor.putString(KEY_MAIL, mail.getText().toString());
			editor.commit();

			// getActivity() and getString() below need the fragment to be attached.
			if (!isAdded()) {
				return;
			}
			// End checks
			resultActivity = getActivity();
			// Values go by position: frawin as "true" or "false", mail, name, the message with a
			// signature built from the market URL, the package name and the device type, threadId,
			// idReply as text, and the access token or null.
			new Connector.SendComment(this)
					.execute(
							new String[] { "" + frawin,
									mail.getText().toString(),
									name.getText().toString(),
									message.getText().toString()
											+ getString(R.string.signature_app,
													getString(R.string.marketUrl) + getActivity().getPackageName(), !Tools.onSmartphone(getActivity()) ? "tablette" : "smartphone"),
									threadId, "" + idReply,
									mPrefs.getString(KEY_ACCESS_TOKEN, null) });
			// Progress notice; if Crouton throws, a Toast is tried instead and any failure there
			// is ignored.
			try {
				Crouton.cancelAllCroutons();
				Crouton.makeText(getActivity(), getString(R.string.in_progress), Style.INFO).show();
			} catch (Exception e) {
				try {
					Toast.makeText(getActivity(), getString(R.string.in_progress), Toast.LENGTH_SHORT).show();
				} catch (Exception e1) {}
			}
		} else if (v.getId() == R.id.cancelForm) {
			dismiss();
		} else if (v.getId() == R.id.disqusConnection) {
			// Returns without dismissing so the form stays open while the host runs the login.
			if (listener != null) listener.loginToDisqus();
			return;
		}
		dismiss();
	}

	/**
	 * Locks the form once a token is stored. Clearing mail makes the next send store an empty
	 * KEY_MAIL, so onCreateView locks the form again on the next opening.
	 */
	public void accessTokenStored() {
		name.setEnabled(false);
		mail.setEnabled(false);
		mail.setVisibility(View.GONE);
		mail.setText("");
		name.setText(mPrefs.getString(KEY_NAME, ""));
		disqusConnection.setVisibility(View.GONE);
	}

	/**
	 * The callbacks only post a message; the notice is shown in handleMessage on the thread whose
	 * looper the handler was created on.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case COMMENT_NOT_SENT:
					try {
						// resultActivity is used because getActivity() is null once the dialog is
						// dismissed.
						Crouton.makeText(resultActivity, resultActivity.getString(R.string.messageNotSent), Style.ALERT).show();
					} catch (Exception e) {
						try {
							Toast.makeText(resultActivity, resultActivity.getString(R.string.messageNotSent), Toast.LENGTH_SHORT).show();
						} catch (Exception e1) {}
					}
					break;
				case COMMENT_SENT:
					try {
						Crouton.cancelAllCroutons();
						Crouton.makeText(resultActivity, resultActivity.getString(R.string.messageSent), Style.CONFIRM).show();
					} catch (Exception e) {
						try {
							Toast.makeText(resultActivity, resultActivity.getString(R.string.messageSent), Toast.LENGTH_SHORT).show();
						} catch (Exception e1) {}
					}
					break;
			}
		}
	};

	@Override
	public void onCommentSent() {
		handler.sendEmptyMessage(COMMENT_SENT);
	}

	@Override
	public void onCommentNotSent() {
		handler.sendEmptyMessage(COMMENT_NOT_SENT);
	}

	@Override
	public void onFlagSent() {}

	@Override
	public void onFlagNotSent() {}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Reached for every dismissal, whether after send or cancel or by any other means, so the
		// host always learns that the dialog has closed.
		if (listener != null) listener.dialogDismissed();
	};
	
	public void setSendCommentDialogActionListener(OnSendCommentDialogAction listener) {
		this.listener = listener;
	}
	
	/**
	 * Implemented by the host. loginToDisqus is its cue to sign in, and accessTokenStored is the
	 * method that locks this form afterwards.
	 */
	public static interface OnSendCommentDialogAction {
		public void loginToDisqus();
		public void dialogDismissed();
	}

}
