/*
 * Copies the addresses of a message into the contact store in the background. Each valid address
 * becomes a ContactInfo queued for upload when the contact manager does not already know it, and,
 * if requested, a row in the recent-contacts table of the account's local database. The shared
 * instance owns one single-thread executor, so save tasks run one after another in submission
 * order. backupAddresses belongs to that instance and remembers every address already queued, so
 * an address is sent for upload at most once while the instance lives, even across tasks.
 */
package com.cn21.android.utils.task;

import android.text.TextUtils;
import android.util.Log;

import app.task.BackgroundTask;

import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.mailcontact.ContactInfo;
import com.cyrovio.mailapp.mailcontact.ContactManager;
import com.cyrovio.mailapp.mailcontact.RecentContact;
import com.cyrovio.mailapp.mailcontact.agent.data.MailAddresses;
import com.cyrovio.mailapp.mailcontact.db.MailContactDatabase;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.mail.Address;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContactSaver {
    private static ContactSaver instance;
    private ExecutorService executor;
    private ArrayList<String> backupAddresses;

    public ContactSaver() {
        new HashMap<>();
        backupAddresses = new ArrayList<String>();
    }

    public static ContactSaver getInstance() {
        if (instance == null) {
            instance = new ContactSaver();
        }
        return instance;
    }

    /**
     * Synchronized so that concurrent first calls create one pool; its single thread is what
     * serialises the save tasks.
     */
    private synchronized Executor getExecutor() {
        ExecutorService executorRef;
        if (executor != null) {
            executorRef = executor;
        } else {
            executorRef = Executors.newFixedThreadPool(1);
            executor = executorRef;
        }

        return executorRef;
    }

    public void saveContacts(Account account, Address[][] addresses, boolean record) {
		// With no active network the call returns at once, so neither the upload nor the
		// recent-contact rows happen.
		if(CommonUtils.getActiveNetworkInfo(K9.app) == null){
			return;
		}
        // addresses is an array of address lists; every inner list is walked in turn.
        SaveContactsTask task = new SaveContactsTask(account, addresses, record);
        Executor executor = getExecutor();
        task.executeOnExecutor(executor);
    }

    private class SaveContactsTask extends BackgroundTask<Void, Void, Void> {
        private Account account;
        private Address[][] addresses;
        private ContactManager contactsHelper;
        private boolean recordRecent;

        public SaveContactsTask(Account account, Address[][] addresses, boolean record) {
            this.account = account;
            this.addresses = addresses;
            this.recordRecent = record;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The upload goes through the current account, which can differ from the account
                // passed in, whose database receives the recent contacts.
                Account currentAccount = AccountUtils.getCurrentAccount(K9.app);
                if (currentAccount != null && contactsHelper == null) {
                    contactsHelper = new ContactManager(K9.app, currentAccount);
                }

                ArrayList<ContactInfo> list = new ArrayList<ContactInfo>();

                // Opened for the account passed in, not for the current account.
                MailContactDatabase database = new MailContactDatabase(K9.app, account.getEmail());
                Address[][] addresses = this.addresses;
                for (Address[] addressList : addresses) {
                    for (Address address : addressList) {
                        String addressStr = address.getAddress();
                        // Empty addresses and those failing the mail address pattern are skipped
                        // for both the upload and the recent list.
                        if (!TextUtils.isEmpty(addressStr) && com.fsck.k9.helper.MailPatterns.MAIL_ADDRESS.matcher(addressStr).matches()) {
                            String personal = address.getPersonal();
                            if (TextUtils.isEmpty(personal)) {
                                // Without a display name the local part is used, e.g. "ann@host"
                                // gives the name "ann".
                                personal = addressStr.substring(0, addressStr.indexOf("@"));
                            }
                            ContactInfo contactInfo = new ContactInfo(-1L);
                            contactInfo.setLinkManName(personal);

                            ArrayList<String> mails = new ArrayList<String>();
                            mails.add(addressStr);
                            MailAddresses ma = new MailAddresses();
                            ma.setMailCommon(mails);
                            contactInfo.setMailAddresses(ma);

                            // Queued only when a manager exists, the address is unknown to it, and
                            // no earlier task queued it; the third check covers addresses still
                            // waiting for upload.
                            if ((contactsHelper != null)
                                    && (!contactsHelper.hasContactName(addressStr))
                                    && (!ContactSaver.this.backupAddresses.contains(addressStr))) {
                                Log.d("contact_test", "add backup contact : " + addressStr);
                                list.add(contactInfo);
                                // Marked before the upload runs, so if the upload fails the
                                // address is still marked and is not queued again by this
                                // instance.
                                ContactSaver.this.backupAddresses.add(addressStr);
                            }
                            // Recorded for every valid address, even ones already known or queued,
                            // each time a message is saved.
                            if (recordRecent) {
                                RecentContact rContact = new RecentContact();
                                rContact.setName(personal);
                                rContact.setNumber(addressStr);
                                database.saveCallLog("Mail_RecentContacts_Table", rContact);
                            }
                        }
                    }
                }
                // With no current account no manager was created, so nothing is uploaded;
                // recent-contact rows have already been written by now.
                if (currentAccount == null) {
                	return null;
                }
                if (contactsHelper != null) {
                	// The whole batch goes in one call and may be empty when every address was
                	// filtered out.
                	contactsHelper.uploadContacts(list, true);
                }
            } catch (CancellationException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
            	e.printStackTrace();	
            }
            return null;
        }
    }
}
