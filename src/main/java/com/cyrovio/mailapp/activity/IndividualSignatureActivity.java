/*
 * Edits one account's signature. onCreate loads the account by the uuid in the "account" extra and
 * puts its signature into the edit text. It then wires the action bar: the right button trims,
 * stores and saves the text, and the left button leaves without saving. The save button stays
 * disabled until the text changes, and gaining or losing focus switches the underline drawable.
 */
package com.cyrovio.mailapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.EditText;

import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;

public class IndividualSignatureActivity extends K9Activity implements
		OnFocusChangeListener {

	EditText signatureEdit;

	private View underline;

	NavigationActionBar navigationBar = null;

	Account mAccount = null;

	/**
	 * Stores the uuid under "account", the key that onCreate reads.
	 */
	public static void start(Context context, String accountUuid,
			boolean isAddByAccount) {
		Intent intent = new Intent(context, IndividualSignatureActivity.class);
		intent.putExtra("account", accountUuid);
		intent.putExtra("ADD_BY_ACCOUNT", true);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.individual_signature_layout);

		signatureEdit = (EditText) findViewById(R.id.signature_edit);

		signatureEdit.setOnFocusChangeListener(this);

		navigationBar = (NavigationActionBar) findViewById(R.id.navigation_bar);

		underline = findViewById(R.id.signature_underline);

		navigationBar.setTitleText(getResources().getString(
				R.string.account_signature_setting_title));
		navigationBar.setRightButtonText(getResources().getString(R.string.save_action));

		navigationBar.getRightButton().setVisibility(View.VISIBLE);

		// Disabled at first; the text watcher added below enables it on the first edit.
		navigationBar.setRightButtonEnabled(false);

		Intent intent = getIntent();

		String accountUuid = intent.getStringExtra("account");

		mAccount = Preferences.getPreferences(this).getAccount(accountUuid);

		// This setText runs before the text watcher is added, so filling in the stored signature
		// does not enable the save button.
		signatureEdit.setText(mAccount.getSignature());

		if (!TextUtils.isEmpty(mAccount.getSignature())) {
			// Places the cursor after the last character of the existing signature.
			signatureEdit.setSelection(mAccount.getSignature().length());
		}

		navigationBar.getRightButton().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {

				// Leading and trailing whitespace is trimmed before the signature is stored.
				mAccount.setSignature(signatureEdit.getText().toString()
						.trim());

				// The account is saved while holding the lock of the shared Preferences instance.
				synchronized (Preferences.getPreferences(IndividualSignatureActivity.this)) {
					if (mAccount != null) {
						mAccount.save(Preferences
								.getPreferences(IndividualSignatureActivity.this));
					}
				}

				finish();
			}
		});

		navigationBar.getLeftButton().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {

				finish();

			}
		});

		signatureEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// Any edit enables saving, even one that restores the original text.
				navigationBar.setRightButtonEnabled(true);
			}
		});
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Gaining focus sets the signature_underline drawable and losing it sets
		// signature_underline2. Views other than signatureEdit change nothing.
		if (hasFocus) {
			if (v == signatureEdit) {
				underline.setBackgroundResource(R.drawable.signature_underline);
			}
		} else {
			if (v == signatureEdit) {
				underline.setBackgroundResource(R.drawable.signature_underline2);
			}
		}
	}

}
