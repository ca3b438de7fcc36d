package com.cn21.android.utils.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import app.task.AutoCancelTask;
import app.task.CancelRegistry;

import com.cn21.android.k9ext.factory.MailComponents;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.mailcontact.ContactInfo;
import com.cyrovio.mailapp.mailcontact.agent.ContactAgent;
import com.cyrovio.mailapp.mailcontact.agent.data.MailAddresses;
import com.cyrovio.mailapp.mailcontact.agent.data.TelNumbers;
import com.cyrovio.mailapp.mailcontact.ContactException;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

/**
 * Reads device contacts row by row from ContactsContract.Data, groups the rows by raw contact, and
 * uploads them through ContactAgent in batches of ten.
 */
public class ContactImporter {

    private Context context;
    private CancelRegistry controller;
    private Account account;
    private ImportCallback listener;
    
    public ContactImporter(Context context, CancelRegistry controller, Account account) {
        this.context = context;
        this.controller = controller;
        this.account = account;
    }
    
    /**
     * Check whether to import contacts. Import takes place once every week.
     */
    public static boolean isImportDue(Context context) {
        SharedPreferences pref = Preferences.getPreferences(context).getPreferences();
        // A stored 0 means no import has been recorded, so an import is due right away.
        long lastImport = pref.getLong("lastContactImportTime", 0);
        if (lastImport == 0) {
            return true;
        }

        long current = System.currentTimeMillis();

        // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms. If the clock moved backwards the difference is
        // negative, and the import is not due.
        return current - lastImport > 7 * 24 * 60 * 60 * 1000L;
    }
    
    public static void markImportTime(Context context) {
        SharedPreferences.Editor editor = Preferences.getPreferences(context).getPreferences().edit();
        long current = System.currentTimeMillis();
        editor.putLong("lastContactImportTime", current);
        editor.commit();
    }
    
    /**
     * Starts the import in a new task.
     */
    public void startImport(ImportCallback listener, Executor executor) {
        // The listener lives on the importer, not the task. A second call replaces it for any task
        // still running.
        this.listener = listener;
        
        // Imports started here always pass autoImport = true to addContactBatch.
        ContactImportTask task = new ContactImportTask(controller, true);
        task.executeOnExecutor(executor, (Void[])null);
    }
    
    class ContactImportTask extends AutoCancelTask<Void, Void, Void> {
        private CancelRegistry controller;
        
        private Exception error;
        private boolean autoImport;
        
        public ContactImportTask(CancelRegistry controller, boolean autoImport) {
            super(controller);
            this.controller = controller;
            // Registered explicitly here. onPostExecute and cancel both remove it again.
            this.controller.add(this);
            
            this.autoImport = autoImport;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            controller.remove(this);
            
            String msg;
            boolean success;
            if (error != null) {
                String err = error.getMessage();
                // "noContact" is the marker doInBackground sets when no row formed a valid
                // contact. It selects the empty message instead of the generic failure.
                if (err != null && err.equals("noContact")) {
                    msg = context.getResources().getString(StringRes.import_contacts_empty);
                } else {
                    msg = context.getResources().getString(StringRes.import_contacts_failed);
                }
                success = false;
            } else {
                msg = context.getResources().getString(StringRes.import_contacts_success);
                success = true;
            }
            
            if (listener != null) {
                listener.onImportResult(success, msg);
            }
        }

        @Override
        public void cancel() {
            // Unregisters from the base class's registry before the base cancel runs.
            CancelRegistry autoCancelController = this.mAutoCancelController;
            if (autoCancelController != null) {
                autoCancelController.remove(this);
            }
            super.cancel();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Cursor phones = null;
            try {
                ContactAgent contactAgent = ContactAgent.fromAccount(account);
                // Sorting by RAW_CONTACT_ID keeps all rows of one raw contact adjacent, and the
                // loop relies on that to find where a contact ends. The kind-specific columns read
                // below (Email.TYPE, Organization.COMPANY, Note.NOTE) share the generic
                // data1/data2 names of the projected Phone and Email columns. That is why
                // getColumnIndex finds them.
                phones = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                        new String[] {
                            ContactsContract.Data.RAW_CONTACT_ID,
                            ContactsContract.Data._ID,
                            ContactsContract.Data.IS_PRIMARY,
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.Data.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Email.ADDRESS,
                            ContactsContract.CommonDataKinds.Email.ADDRESS
                        },
                        null, null, ContactsContract.Data.RAW_CONTACT_ID);
                
                List<ContactInfo> contactInfos = new ArrayList<ContactInfo>();
                // fillContactInfo changes info only when it returns true. A rejected contact
                // therefore leaves this object untouched for reuse.
                ContactInfo info = new ContactInfo(-1L);;
                final int BTACH_CNT = 10;
                String displayName = null;
                String rawId = null;
                String curRawId = null;
                String mimeType = null;
                String company = null; // 公司
                String description = null; // 备注
                
                ArrayList<LabeledValue> mailValues = new ArrayList<ContactImporter.LabeledValue>();
                ArrayList<LabeledValue> telValues = new ArrayList<ContactImporter.LabeledValue>();
                LabeledValue labeledValue = null;
                
                int validContactsCount = 0;
                
                while (phones.moveToNext()) {
                    curRawId = phones.getString(phones.getColumnIndex(
                        ContactsContract.Data.RAW_CONTACT_ID));
                    // A change of raw contact id flushes the values collected for the previous
                    // one. On the first row rawId and displayName are null, so nothing is added.
                    if (rawId == null || !rawId.equals(curRawId)) {
                        if (fillContactInfo(info, displayName, mailValues, telValues, company, description)) {
                            contactInfos.add(info);
                            validContactsCount++;

                            info = new ContactInfo(-1L); // reset
                        }
                        mailValues = new ArrayList<ContactImporter.LabeledValue>();
                        telValues = new ArrayList<ContactImporter.LabeledValue>();
                        company = null;
                        description = null;                    
                    }
                    // Checked on every row, so a batch of exactly 10 is sent as soon as the tenth
                    // contact is added. The remainder goes out after the loop.
                    if (contactInfos.size() == BTACH_CNT) {
                        contactAgent.addContactBatch(contactInfos, autoImport);
                        contactInfos.clear();
                    }
                    // 是否是首选的号码
                    String isPrimary = phones.getString(phones.getColumnIndex(
                        ContactsContract.Data.IS_PRIMARY));
                    
                    mimeType = phones.getString(phones.getColumnIndex(
                            ContactsContract.Data.MIMETYPE));
                    
                    // Overwritten on every row; the name from the last row of a group is the one
                    // used for that contact.
                    displayName = phones.getString(phones.getColumnIndex(
                            ContactsContract.Data.DISPLAY_NAME));
                    
                    if (mimeType.equals("vnd.android.cursor.item/phone_v2")) {
                        int type = phones.getInt(phones.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone.TYPE));
                        String tmpNum = phones.getString(phones.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone.NUMBER));
                        // A null number becomes "" and spaces are removed, e.g. "138 0000 1111"
                        // becomes "13800001111".
                        tmpNum = TextUtils.isEmpty(tmpNum) ? "" : tmpNum.replace(" ", "");
                        labeledValue = new LabeledValue(type, tmpNum);
                        telValues.add(labeledValue);
                    } else if (mimeType.equals("vnd.android.cursor.item/email_v2")) {
                        int type = phones.getInt(phones.getColumnIndex(
                                ContactsContract.CommonDataKinds.Email.TYPE));
                        String tmpMailDress = phones.getString(phones.getColumnIndex(
                            ContactsContract.CommonDataKinds.Email.ADDRESS));
                        tmpMailDress = TextUtils.isEmpty(tmpMailDress) ? "" : tmpMailDress.replace(" ", "");
                        labeledValue = new LabeledValue(type, tmpMailDress);
                        mailValues.add(labeledValue);
                    } else if (mimeType.equals("vnd.android.cursor.item/organization")) {
                        company = phones.getString(phones.getColumnIndex(
                                ContactsContract.CommonDataKinds.Organization.COMPANY));
                    } else if (mimeType.equals("vnd.android.cursor.item/note")) {
                        description = phones.getString(phones.getColumnIndex(
                                ContactsContract.CommonDataKinds.Note.NOTE));
                    }
                    rawId = curRawId;
                }
                // The loop flushes only on an id change, so the last group must be flushed here.
                if (fillContactInfo(info, displayName, mailValues, telValues, company, description)) {
                    contactInfos.add(info);
                    validContactsCount++;
                }
                // The count spans all batches. "noContact" therefore means no valid contact at
                // all, and in that case no batch has been sent.
                if (validContactsCount == 0) {
                    error = new Exception("noContact");
                    return null;
                }
                if (contactInfos.size() > 0) {
                    contactAgent.addContactBatch(contactInfos, autoImport);
                }
            } catch (CancellationException ex) {
                String errMsg = ex.getMessage();
                MailComponents.getInstance().getServices().getLogger().log(account != null ? account.getEmail() : "", "AddBatchContacts", " add batch contacts CancellationException:" + errMsg);
                ex.printStackTrace();
                error = ex;
            } catch (ContactException ex) {
                String errMsg = ex.getMessage();
                MailComponents.getInstance().getServices().getLogger().log(account != null ? account.getEmail() : "", "AddBatchContacts", " add batch contacts ContactResponseException:" + errMsg);
                ex.printStackTrace();
                error = ex;
            } catch (IOException ex) {
                String errMsg = ex.getMessage();
                MailComponents.getInstance().getServices().getLogger().log(account != null ? account.getEmail() : "", "AddBatchContacts", " add batch contacts IOException:" + errMsg);
                ex.printStackTrace();
                error = ex;
            } catch (Exception ex) {
                String errMsg = ex.getMessage();
                MailComponents.getInstance().getServices().getLogger().log(account != null ? account.getEmail() : "", "AddBatchContacts", " add batch contacts exception:" + errMsg);
                ex.printStackTrace();
                error = ex;
            } finally {
                // The cursor is closed on every path, including the early "noContact" return.
                if (phones != null) {
                    phones.close();
                }
            }
            return null;
        }
    
    }
    
    /**
     * TYPE_HOME, TYPE_MOBILE and every unlisted type go to mobileCommon. Both fax types go to
     * faxCommon. mobileWork, telCommon, telHome and faxHome are always set as empty lists. Input
     * order is kept within each list.
     */
    private TelNumbers buildTelNumbers(ArrayList<LabeledValue> telValues) {
        TelNumbers telNumbers = new TelNumbers();
        ArrayList<String> mobileCommon = new ArrayList<String>();  // 移动号码
        ArrayList<String> telWork = new ArrayList<String>();
        ArrayList<String> mobileWork = new ArrayList<String>();
        ArrayList<String> telCommon = new ArrayList<String>(); // 其他号码
        ArrayList<String> telHome = new ArrayList<String>(); // 家庭电话
        ArrayList<String> faxCommon = new ArrayList<String>(); // 传真号码
        ArrayList<String> faxHome = new ArrayList<String>();
        if (telValues != null && telValues.size() > 0) {
            for (LabeledValue value : telValues) {
                int type = value.type;
                String number = value.value;
                switch (type) {
                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                    mobileCommon.add(number);
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                    telWork.add(number);
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                    faxCommon.add(number);
                    break;
                default:
                    mobileCommon.add(number);
                    break;
                }
            }

        }
        telNumbers.setMobileCommon(mobileCommon);
        telNumbers.setTelWork(telWork);
        telNumbers.setMobileWork(mobileWork);
        telNumbers.setTelCommon(telCommon);
        telNumbers.setTelHome(telHome);
        telNumbers.setFaxCommon(faxCommon);
        telNumbers.setFaxHome(faxHome);

        return telNumbers;
    }

    /**
     * @param company 公司
     * @param description 备注
     */
    public boolean fillContactInfo(ContactInfo info, String displayName,
            ArrayList<LabeledValue> mailValues, ArrayList<LabeledValue> telValues,
            final String company, final String description){
        // Returns false without touching info when the name is empty or there is neither a mail
        // value nor a phone value. A value list holding only "" still counts as present.
        if (TextUtils.isEmpty(displayName)) {
            return false;
        }
        if ((mailValues == null || mailValues.isEmpty())
                && (telValues == null || telValues.isEmpty())) {
            // 没有邮件和电话，认为是无效的联系人
            return false;
        }
        info.setLinkManName(displayName);
        
        TelNumbers telNumbers = buildTelNumbers(telValues);
        info.setTelNumbers(telNumbers);

        MailAddresses mailAddresses = buildMailAddresses(mailValues);
        if (TextUtils.isEmpty(mailAddresses.getMailCommon().isEmpty() ? "" : mailAddresses.getMailCommon().get(0))) {
            final String mobile = telNumbers.getMobileCommon().isEmpty() ? "" : telNumbers.getMobileCommon().get(0);
            if (!TextUtils.isEmpty(mobile)) {
                final String emailAddress = mobile + "@189.cn";
                mailAddresses.getMailCommon().add(emailAddress);
            }
        }
        info.setMailAddresses(mailAddresses);
            
        info.setCompany(company);
        info.setDescription(description);
        return true;
    }

    /**
     * Only TYPE_OTHER goes to mailWork. TYPE_CUSTOM and every other type, including TYPE_WORK, go
     * to mailCommon.
     */
    private MailAddresses buildMailAddresses(ArrayList<LabeledValue> mailValues) {
        MailAddresses mailAddresses = new MailAddresses();
        ArrayList<String> mailCommon = new ArrayList<String>();
        ArrayList<String> mailWork = new ArrayList<String>();
        if (mailValues != null && mailValues.size() > 0) {
            for (LabeledValue value : mailValues) {
                int type = value.type;
                String mail = value.value;
                switch (type) {
                    case ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM:
                        mailCommon.add(mail);
                        break;
                    case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
                        mailWork.add(mail);
                        break;
                    default:
                        mailCommon.add(mail);
                        break;
                }
            }
        }
        mailAddresses.setMailCommon(mailCommon);
        mailAddresses.setMailWork(mailWork);

        return mailAddresses;
    }
    
    /**
     * type holds a platform TYPE constant. The import loop never builds one with a null value.
     */
    class LabeledValue {
        public int type;
        public String value;
        
        public LabeledValue(int type, String value) {
            this.type = type;
            this.value = value;
        }
    }
    
    public interface ImportCallback {
        void onImportResult(boolean success, String message);
    }
}
