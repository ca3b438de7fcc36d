/*
 * Shows one editable signature block per mail account and writes the edits back to the account
 * settings. setAccounts fills items, and rebuildViews then inflates one view per item into both
 * the layout and itemViews, so items.get(i) and itemViews.get(i) belong together. saveSignatures
 * relies on that pairing, so it needs rebuildViews to have run after the last setAccounts. A
 * SignatureTextWatcher on each signature field keeps the item's text and changed flag current and
 * tells the host activity whether to enable its save button.
 */
package com.cyrovio.mailapp.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.TextViewHelper;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.MailAccount;
import com.cyrovio.mailapp.activity.MessageSignatureSetupActivity;
import com.cyrovio.mailapp.mailapi.data.SignatureAndPersonalInfo;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class AccountsSignatureViewGroup extends LinearLayout implements MessageSignatureSetupActivity.SignatureChangeListener{
	
	private Context context;
	
	private LayoutInflater inflater;
	
	/**
	 * Kept in the same order as itemViews. The list itself serves as the lock in saveSignatures
	 * and hasChangedItem.
	 */
	private List<AccountSignatureItem> items = new LinkedList<AccountSignatureItem>();

	/**
	 * Index i holds the view that was made for items.get(i).
	 */
	private List<View> itemViews = new ArrayList<View>();
	
	public void rebuildViews() {
		// The views and itemViews are cleared together so both restart from index 0 in step with
		// items.
		removeAllViewsInLayout();
		itemViews.clear();
		for (AccountSignatureItem item : items) {
			View itemView = createItemView(item);
			addView(itemView);
			itemViews.add(itemView);
		}
	}
	
	public void saveSignatures() {
		synchronized(items) {
			// The signature text is saved only for changed items, but the personal info from the
			// six fields is saved for every item.
			for(int i = 0; i < items.size(); i++) {
				AccountSignatureItem item = items.get(i);
				Account account = item.getAccount();
				if(item.isChanged()) {
					account.setSignature(item.signatureText);
					account.save(Preferences.getPreferences(context));
				}
				View view = itemViews.get(i);
				EditText nameEdit = (EditText) view.findViewById(IdRes.signature_name);
				EditText companyEdit = (EditText) view.findViewById(IdRes.signature_company);
				EditText jobEdit = (EditText) view.findViewById(IdRes.signature_job);
				EditText addressEdit = (EditText) view.findViewById(IdRes.signature_address);
				EditText phoneEdit = (EditText) view.findViewById(IdRes.signature_phone);
				EditText signatureEdit = (EditText) view.findViewById(IdRes.signature_text);
				SignatureAndPersonalInfo info = new SignatureAndPersonalInfo();
				info.name = nameEdit.getText().toString().trim();
				info.company = companyEdit.getText().toString().trim();
				info.job = jobEdit.getText().toString().trim();
				info.address = addressEdit.getText().toString().trim();
				info.phone = phoneEdit.getText().toString().trim();
				// The trimmed signature field, the same value the watcher keeps in signatureText.
				info.other = signatureEdit.getText().toString().trim();
				((MailAccount) account).saveSignatureInfo(Preferences.getPreferences(context), info);
			}
		}
	}
	
	/**
	 * Searches breadth-first from this group and focuses the first EditText found.
	 */
	public void focusFirstField() {
	    LinkedList<ViewGroup> list = new LinkedList<ViewGroup>();
	    list.add(this);
	    focusFirstEditText(list);
	  }
	public AccountsSignatureViewGroup (Context context,AttributeSet attrs) {
		super(context,attrs);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);
	}
	
	/**
	 * Returns true as soon as one item is flagged, and false for an empty list.
	 */
	public boolean hasChangedItem() {
		synchronized(items) {
			Iterator<AccountSignatureItem> iterator = items.iterator();
			while(iterator.hasNext()) {
				AccountSignatureItem item = iterator.next();
				if(item.isChanged()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Replaces only the items. The views on screen keep showing the old items until rebuildViews
	 * runs. A null array leaves the list empty.
	 */
	public void setAccounts(Account[] accounts) {
		AccountSignatureItem item = null;
		items.clear();
		if(accounts == null) {
			return;
		}
		for(Account account : accounts) {
			
			Log.e("MailDebug",account.getEmail());
			
			item = new AccountSignatureItem(account);
			items.add(item);
		}
	}
	
	/**
	 * The inflated view is not attached here, because rebuildViews adds it. The watcher is added
	 * before any setText, so the initial text and a non-empty stored info.other both pass through
	 * it. That sets item.signatureText and the length label, and marks the item changed if
	 * info.other differs from account.getAccountSignature().
	 */
	private View createItemView(AccountSignatureItem item) {
		Account account = item.getAccount();
		// this is passed only so the inflated view gets LayoutParams from this layout.
		View view = inflater.inflate(LayoutIds.account_signature_item,this, false);
		TextView nameTv = (TextView) view.findViewById(IdRes.account_address);
		TextView signLengthHolder = (TextView) view.findViewById(IdRes.signature_length);
		EditText signatureText = (EditText) view.findViewById(IdRes.signature_text);
		String address = account.getEmail();
		address = CommonUtils.normalizeAddress(address, true);
		nameTv.setText(address);
		signatureText.addTextChangedListener(new SignatureTextWatcher(item,signLengthHolder));
		signatureText.setText(account.getAccountSignature());
		EditText nameEdit = (EditText) view.findViewById(IdRes.signature_name);
		// Each personal-info field is given a limit of 30 through TextViewHelper.
		TextViewHelper.setInputLimit(context, nameEdit, 30);
		EditText companyEdit = (EditText) view.findViewById(IdRes.signature_company);
		TextViewHelper.setInputLimit(context, companyEdit, 30);
		EditText jobEdit = (EditText) view.findViewById(IdRes.signature_job);
		TextViewHelper.setInputLimit(context, jobEdit, 30);
		EditText addressEdit = (EditText) view.findViewById(IdRes.signature_address);
		TextViewHelper.setInputLimit(context, addressEdit, 30);
		EditText phoneEdit = (EditText) view.findViewById(IdRes.signature_phone);
		TextViewHelper.setInputLimit(context, phoneEdit, 30);
		
		// Stored personal info is loaded only for a MailAccount. Other accounts show just the
		// signature.
		if(account instanceof MailAccount){
			MailAccount mailAcc = (MailAccount) account;
			SignatureAndPersonalInfo info = mailAcc.loadSignatureInfo(Preferences.getPreferences(context));
			if(info != null){
				nameEdit.setText(info.name);
				companyEdit.setText(info.company);
				jobEdit.setText(info.job);
				addressEdit.setText(info.address);
				phoneEdit.setText(info.phone);
				// An empty stored info.other keeps the account signature set above.
				if(!TextUtils.isEmpty(info.other)){
					signatureText.setText(info.other);
				}
			}
		}
		
		return view;
	}
	
	/**
	 * Checks every child of every group on one level before going a level deeper, so a shallower
	 * EditText wins. On the first EditText found it requests focus and places the cursor at the
	 * trimmed text length; for "abc  " the cursor goes to 3. If there is no EditText anywhere,
	 * nothing happens.
	 */
	private void focusFirstEditText(LinkedList<ViewGroup> itemsList) {
	    LinkedList<ViewGroup> children = new LinkedList<ViewGroup>();
	    for (ViewGroup parent : itemsList) {
	      for (int index = 0; index < parent.getChildCount(); index++) {
	        View child = parent.getChildAt(index);
	        if (child instanceof EditText) {
	          child.requestFocus();
	          EditText oEditText = (EditText) child;
	          Editable oEditable = oEditText.getText();
	          String strString = String.valueOf(oEditable).trim();
	          oEditText.setSelection(strString.length());
	          return;
	    } else if (child instanceof ViewGroup) {
	        children.add((ViewGroup)child);
	    }
	  }
	}
	    // search the next level of the view tree
	    if (!children.isEmpty()) {
	        focusFirstEditText(children);
	    }
	}

	/**
	 * Bound to one item and its length label; all its work happens in onTextChanged.
	 */
	class SignatureTextWatcher implements TextWatcher {

		private AccountSignatureItem item;
		TextView lengthView;

		public SignatureTextWatcher(AccountSignatureItem item,TextView lengthView) {
			this.item = item;
			this.lengthView = lengthView;
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			Log.e("MailDebug", "afterTextChanged:" + s);
			
		
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
			Log.e("MailDebug", s+",start:"+start+",before:"+before+",count:"+count);
			
			String text = s.toString().trim();
			MessageSignatureSetupActivity ctx = null;
			
			// Outside MessageSignatureSetupActivity, the item and the label are left untouched.
			if(context instanceof MessageSignatureSetupActivity){
				ctx = (MessageSignatureSetupActivity) context;
			}else{
				return;
			}
			
			// The text is trimmed before it is stored and compared. A stored "Hi" against a typed
			// "Hi  " therefore counts as unchanged.
			item.signatureText= text;
			if(!item.getAccount().getAccountSignature().equals(text)) {
				ctx.enableSaveButton(true);
				item.setChanged(true);
			} else {
				// When the text is back to the stored value, this item is cleared. The save button
				// stays on only if hasChangedItem finds another changed item.
				item.setChanged(false);
				ctx.enableSaveButton(hasChangedItem());
			}			 

			// The counter uses the untrimmed length, so 12 characters show "12/500". The 500 is
			// only displayed, not enforced here.
			int i = s.toString().length(); 
			StringBuffer sb = new StringBuffer();
			sb.append(i + "/500"); 
			lengthView.setText(sb.toString());
		}
		
	};

	/**
	 * signatureText starts as account.getAccountSignature(); changed is set only by the text watcher.
	 */
	public static class AccountSignatureItem implements MessageSignatureSetupActivity.SignatureChangeListener {
		
		private Account account;
		
		private String signatureText;
		
		private boolean changed = false;
		
		public AccountSignatureItem(Account account) {
			this.account = account;
			this.signatureText = account.getAccountSignature();
		}
		
		public boolean isChanged() {
			return changed;
		}
		
		public Account getAccount() {
			return account;
		}
		
		public void setChanged(boolean changed) {
			this.changed = changed;
		}
	}

}
