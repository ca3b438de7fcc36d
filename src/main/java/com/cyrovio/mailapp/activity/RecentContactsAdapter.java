/*
 * Binds the recent contacts list to check-mark rows. Each bind reads the check state from the
 * activity's selectedContacts, and each tap toggles the contact there. selectedContacts may be
 * null until the first tap creates it. The list passed to the constructor is held by reference, so
 * changes made elsewhere show after notifyDataSetChanged.
 */
package com.cyrovio.mailapp.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.cyrovio.mailapp.mailcontact.MailContact;

import java.util.ArrayList;

/**
 * Rows of the recent contacts screen: name and number with a check mark. Tapping a row adds the
 * contact to, or removes it from, the screen's selectedContacts.
 */
public class RecentContactsAdapter extends BaseAdapter {
	private final RecentContactsActivity activity;
	private final ArrayList<MailContact> contacts;

	public RecentContactsAdapter(RecentContactsActivity activity, ArrayList<MailContact> contacts) {
		this.activity = activity;
		this.contacts = contacts;
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so ids change whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row was created by this method from the multiple-choice layout, so it is
		// already a CheckedTextView.
		CheckedTextView row = (CheckedTextView) convertView;
		if (row == null) {
			row = (CheckedTextView) LayoutInflater.from(activity).inflate(
					android.R.layout.simple_list_item_multiple_choice, parent, false);
		}
		final MailContact contact = contacts.get(position);
		String name = contact.getName();
		// A null name, or a name equal to the number, shows only the number. Otherwise the row
		// shows the name and number separated by two spaces, for example "Ann  12345".
		row.setText(name == null || name.equals(contact.getNumber()) ? contact.getNumber()
				: name + "  " + contact.getNumber());
		// The check is set on every bind because a recycled row may still show the previous
		// contact's state.
		row.setChecked(activity.selectedContacts != null && activity.selectedContacts.contains(contact));
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (activity.selectedContacts == null) {
					activity.selectedContacts = new ArrayList<MailContact>();
				}
				// remove returns false when the contact was absent, and then it is added, so each
				// tap toggles membership. Matching depends on MailContact.equals.
				if (!activity.selectedContacts.remove(contact)) {
					activity.selectedContacts.add(contact);
				}
				((CheckedTextView) v).setChecked(activity.selectedContacts.contains(contact));
			}
		});
		return row;
	}
}
