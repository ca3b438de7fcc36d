/*
 * Feeds contact suggestions to a dropdown. Filter text goes through runQueryOnBackgroundThread to
 * the contacts helper's query, and bindView draws each returned row as name and address lines plus
 * a recent marker. convertToString turns the chosen row into the text placed in the field. The
 * helper is picked once in the constructor by API level, and every other method uses it.
 */
package com.cyrovio.mailapp.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.helper.ContactsSpinnerHelper;
import com.fsck.k9.helper.Contacts;
import com.fsck.k9.mail.Address;

public class ContactsCursorAdapter extends ResourceCursorAdapter {
    /**
     * Either the shared Contacts instance or an account-bound ContactsSpinnerHelper; only the
     * latter supplies the recent flag read in bindView.
     */
    private final Contacts helper;

    public ContactsCursorAdapter(Context context, String accountName) {
        super(context, LayoutIds.contact_dropdown_item, null);
        // API level 7 and below use Contacts.getInstance. Newer levels use ContactsSpinnerHelper
        // tied to accountName.
        if (Build.VERSION.SDK_INT <= 7) {
            helper = Contacts.getInstance(context.getApplicationContext());
        } else {
            helper = new ContactsSpinnerHelper(context, accountName);
        }
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        TextView firstLine = (TextView) view.findViewById(IdRes.contact_first_line);
        TextView secondLine = (TextView) view.findViewById(IdRes.contact_second_line);
        ImageView recentFlag = (ImageView) view.findViewById(IdRes.contact_recent_flag);

        String name = helper.getName(cursor);

        // When getName returns nothing, one line shows the value from getEmail. Otherwise two lines
        // show the name, then the address.
        if (TextUtils.isEmpty(name)) {
            secondLine.setVisibility(View.GONE);
            firstLine.setText(helper.getEmail(cursor));
        } else {
            secondLine.setVisibility(View.VISIBLE);
            firstLine.setText(name);
            secondLine.setText(helper.getEmail(cursor));
        }

        // Rows are reused, so the flag is hidden first and shown again only when the helper
        // reports a value of 1; otherwise a recycled row would keep a stale marker.
        recentFlag.setVisibility(View.GONE);
        if (helper instanceof ContactsSpinnerHelper
                && ((ContactsSpinnerHelper) helper).getRecentFlag(cursor) == 1) {
            recentFlag.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // Runs off the UI thread on each filter change, and the cursor returned here becomes the
        // adapter's new cursor; the constraint, null included, is passed to the helper unchanged.
        return helper.runQuery(constraint);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.CursorAdapter#convertToString(android.database.Cursor )
     */
    @Override
    public final String convertToString(Cursor cursor) {
        // When getEmail returns null, the text becomes "". Otherwise both values are combined
        // through Address.
        String name = helper.getName(cursor);
        String email = helper.getEmail(cursor);
        // This string is what the dropdown inserts for the picked row, so a row with no email
        // inserts nothing at all.
        return email == null ? "" : new Address(email, name).toString();
    }
}
