/*
 * Holds UI helpers for contact groups. createGroupDialog asks for a new group name, rejects empty
 * or existing names with a toast, and otherwise opens MailContactChooseActivitySkip with that name
 * and the account UUID. setDialogDismiss writes a dialog's mShowing field through reflection.
 * setListGroupDefaultItem refills a list with two fixed groups plus all the groups from the
 * manager, then moves group 2147483644 to the end.
 */
package com.cyrovio.mailapp.activity.mailcontact;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.DialogUtils;
import com.cyrovio.mailapp.mailcontact.ContactGroup;
import com.cyrovio.mailapp.mailcontact.ContactManager;
import com.cyrovio.mailapp.mailcontact.ContactException;
import com.cn21.android.utils.CommonUtils;
import com.fsck.k9.Account;
import com.fsck.k9.K9;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CancellationException;

public class MailcontactUtil {
    public static void createGroupDialog(Activity activity, String createAni,
                                         final Integer theID, final List<ContactGroup> groups,
                                         final Account account) {

        // The confirm text comes from createGroupConfirm, and the title is createAni.
        Dialog showInputDialog = DialogUtils.showInputDialog(activity, createAni, null, 16,
                activity.getResources().getString(StringRes.createGroupConfirm), null,
                new DialogUtils.ConfirmCallback() {
                    @Override
                    public void cancelClicked(TextView view) {
                        InputMethodManager inputMethodManager = (InputMethodManager) view.getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }

                    @Override
                    public void yesClicked(TextView view, Dialog dialog) {
                        // Leading and trailing spaces are trimmed, so a name of only spaces counts
                        // as empty.
                        String name = view.getEditableText().toString().trim();
                        if (!TextUtils.isEmpty(name)) {
                            // The duplicate check compares against the given groups exactly, with
                            // case counted.
                            boolean isgroupnameRepetition = MailcontactUtil.isContains(groups, name);
                            if (!isgroupnameRepetition) {
                                // The keyboard is hidden for the dialog's text field and also for
                                // whatever view has focus in the activity, before the dialog
                                // closes.
                                InputMethodManager inputMethodManager = (InputMethodManager) view.getContext()
                                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                                if (activity.getCurrentFocus() != null) {
                                    imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                                            InputMethodManager.HIDE_NOT_ALWAYS);
                                }
                                dialog.dismiss();
                                Intent intent = new Intent(activity,
                                        MailContactChooseActivitySkip.class);
                                intent.putExtra("groupName", name);
                                // The account UUID goes with the group name, so the next screen
                                // knows which account the group belongs to.
                                intent.putExtra("contact_account_uuid", account.getUuid());
                                activity.startActivity(intent);

                            } else {
                                CommonUtils.showLongToast(activity, K9.app.getResources()
                                        .getString(StringRes.groupNameExists, name));
                            }
                        } else {
                            CommonUtils.showLongToast(activity, K9.app.getResources().getString(
                                    StringRes.groupNameEmpty));
                        }
                    }
                });
        // Tapping outside does not close the dialog, but the back key still cancels it.
        showInputDialog.setCanceledOnTouchOutside(false);
        showInputDialog.setCancelable(true);
    }

    /**
     * A null list counts as containing nothing. Each group's name must not be null, because equals
     * is called on it.
     */
    private static boolean isContains(List<ContactGroup> groupList, String name) {
        boolean result = false;
        if (groupList != null) {
            for (ContactGroup contactGroup : groupList) {
                if (contactGroup.getLinkManGroupName().equals(name)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * 通过反射设置对话框的mShowing字段
     *
     * @param dialogInterface 对话框
     * @param isClose         写入mShowing字段的值
     */
    public static void setDialogDismiss(DialogInterface dialogInterface, boolean isClose) {
        try {
            // The field is looked up on the direct superclass of the dialog's runtime class, not
            // on the class itself. Any reflection failure is logged and ignored.
            Field field = dialogInterface.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialogInterface, isClose);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setListGroupDefaultItem(List<ContactGroup> gList, ContactManager mContactMnager) throws CancellationException, ContactException, IOException {
        // A null list is left as it is. Any other list is cleared and rebuilt.
        if (gList == null) return;
        gList.clear();
        gList.add(mContactMnager.getContactGroup(-1L));
        gList.add(mContactMnager.getContactGroup(2147483644L));
        // The manager's result is cast to ArrayList, so another List type would throw
        // ClassCastException.
        ArrayList<ContactGroup> groupList = (ArrayList<ContactGroup>) mContactMnager.getContactGroups();
        gList.addAll(groupList);
        if (gList != null) {
            // ID为2147483644的分组排在后面
            Collections.sort(gList, new Comparator<ContactGroup>() {
                // Group 2147483644 compares greater than any other group, and all other pairs
                // compare equal. Collections.sort is stable, so the rest keep their order: [-1,
                // 2147483644, A, B] becomes [-1, A, B, 2147483644].
                public int compare(ContactGroup arg0, ContactGroup arg1) {
                    if (arg0.getLinkManGroupID() == 2147483644L)
                        return 1;
                    if (arg1.getLinkManGroupID() == 2147483644L)
                        return -1;
                    return 0;
                }
            });
        }
    }

}
