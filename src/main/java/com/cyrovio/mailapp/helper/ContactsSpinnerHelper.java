/*
 * Builds the autocomplete cursor for an address field. Input ending in '@' is answered at once
 * with that text plus each fixed domain suffix. Other input becomes a SQL LIKE pattern searched in
 * three sources in order: the account's recent contacts, saved contact summaries, then the
 * device's contacts provider when READ_CONTACTS is granted. Results stop at 1000 rows, and a map
 * of emails already seen is used to skip repeats.
 */
package com.cyrovio.mailapp.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.cyrovio.mailapp.mailcontact.ContactSummary;
import com.cyrovio.mailapp.mailcontact.RecentContact;
import com.cyrovio.mailapp.mailcontact.db.MailContactDatabase;
import com.cn21.android.utils.CommonUtils;
import com.fsck.k9.helper.ContactsSdk5;
import com.fsck.k9.helper.EmailHelper;

import java.util.HashMap;
import java.util.List;

public class ContactsSpinnerHelper extends ContactsSdk5 {

	/**
	 * Row layout shared by every branch of runQuery: running id, display name, address, and a 0/1
	 * recent flag that getRecentFlag reads back.
	 */
	private static final String[] CONTACT_COLUMNS = { 
        "_id",
        "contact_name",
        "contact_email",
        "contact_recentemail"
    };
	
	Context context;
	String accountName;
	/**
	 * Suffixes appended, in this order, when the typed text ends with '@'.
	 */
	String[] DOMAIN_SUFFIXES = {"189.cn", "21cn.com", "163.com", "126.com", "139.com", "qq.com", "gmail.com", "outlook.com"};  
	
	/**
	 * Leaves context and accountName null, while runQuery reads both.
	 */
	public ContactsSpinnerHelper(Context context) {
		super(context);
	}
	
	public ContactsSpinnerHelper(Context context, String accountName) {
		super(context);
		this.context= context;
		this.accountName = accountName;
	}
	
	@Override
	public Cursor runQuery(CharSequence constraint) {
        HashMap<String, String> temp = new HashMap<String, String>();
        MatrixCursor result = new MatrixCursor(CONTACT_COLUMNS);
        // Non-null input becomes a pattern that must contain the text somewhere before an '@':
        // 'li' gives '%li%@%'. Null gives an empty key, which skips the database searches.
        String natchKey = constraint == null ? "" : ("%" + constraint.toString() + "%" + "@%");
        // For 'ab@' this branch yields eight rows, 'ab@' followed by each suffix, with ids 0 to 7
        // and recent flag 0, and no database is touched.
        if(constraint != null && constraint.length() >0 && constraint.subSequence(constraint.length() -1, constraint.length()).equals("@")){
        	int count = 0;
        	for(int i=0; i < DOMAIN_SUFFIXES.length; i++){
        		String item = constraint + DOMAIN_SUFFIXES[i];
        		if(!(temp.get(item) != null && temp.get(item).equals(item))){
	        		Object[] row = new Object[]{count, "", item, 0 };
	        		count++;
	        		result.addRow(row);
	        		temp.put(item, item);
        		}
        	}
        	return result;
        }
        int resultCount = 0;
        try {
        	if (!EmailHelper.isNullOrEmpty(natchKey)) {
        		// 历史最近联系人
        		MailContactDatabase mailContactDatabase = new MailContactDatabase(context, accountName);
        		// The seen-email map is handed to both database searches; rows from this first
        		// search carry recent flag 1 and are added without consulting the map here.
        		List<RecentContact> callLogs = mailContactDatabase.searchCallLogs("Mail_RecentContacts_Table", natchKey, temp);
        		for(RecentContact callLog : callLogs){
        			Object[] RecentContactrow = new Object[]{resultCount, callLog.getName(), callLog.getNumber(), 1 };
					resultCount++;
					result.addRow(RecentContactrow);
					if(isFull(result)){
						break;
					}
				}
        		
        		if(isFull(result)){
        			return result;
        		}
        		
        		// 联系人列表
        		List<ContactSummary> ContactSummaries = mailContactDatabase.searchContactSummaries(natchKey, temp);
        		for(ContactSummary ContactSummary : ContactSummaries){
        			String primaryEmail = ContactSummary.getPrimaryEmail();
					// Summaries without a primary address are skipped and do not consume an id.
					if (TextUtils.isEmpty(primaryEmail)) {
						continue;
					}
					Object[] ContactSummaryRow = new Object[]{resultCount, ContactSummary.getLinkManName(), primaryEmail, 0 };
					resultCount++;
					result.addRow(ContactSummaryRow);
					if(isFull(result)){
						break;
					}
        		}
        		
        		if(isFull(result)){
        			return result;
        		}
        	}
        } catch (Exception e) {
			e.printStackTrace();
			return null;
		}
        // Device contacts are searched only with the permission; without it the database rows are
        // returned as they are.
        if (CommonUtils.hasAllPermissions(context, new String[]{"android.permission.READ_CONTACTS"})) {
	        Uri filterUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI, Uri.encode(natchKey));
	        Cursor cursor = null;
			try {
				// Most-contacted entries come first, so the 1000-row cap keeps the frequently used
				// addresses.
				cursor = contentResolver.query(filterUri, PROJECTION, null, null, "times_contacted DESC, display_name, _id");
	            while (cursor.moveToNext()) {
	            	String name = cursor.getString(1);
	            	String email = cursor.getString(2);
	            	if (EmailHelper.isNullOrEmpty(email)) {
						continue;
					}
	            	// Addresses already in the map are skipped and new ones are recorded, so an
	            	// address repeated by the provider appears once.
	            	if(!(temp.get(email) != null && temp.get(email).equals(email))) {
	            		Object[] row = new Object[] { resultCount, name, email, 0 };
		            	resultCount++;
			            result.addRow(row);
			            temp.put(email, email);
			            if(isFull(result)){
							break;
						}
	            	}
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	            return null;
	        } finally {
	            if (cursor != null) {
	                cursor.close();
	                cursor = null;
	            }
	        }
        }
        return result;
    }

    /**
     * Returns 1 for rows from the recent-contacts search and 0 for every other row; the cursor
     * must be positioned on a row.
     */
    public int getRecentFlag(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex("contact_recentemail"));
    }
    
    /**
     * Caps the cursor at 1000 rows; each loop breaks, and the method returns, as soon as this
     * holds.
     */
    private boolean isFull(MatrixCursor cursor){
    	return cursor.getCount() >= 1000;
    }
}
