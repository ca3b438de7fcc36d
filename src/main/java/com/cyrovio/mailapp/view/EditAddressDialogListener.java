/*
 * Handles the confirm button of a dialog that edits one recipient of a Text2BubblesViewGroup_sms,
 * writing straight into the group's shared list and fields. It swaps the stored PhoneAddress for
 * one with the typed number and the same personal part, then redraws the bubble and marks the
 * group changed.
 */
package com.cyrovio.mailapp.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.cyrovio.mailapp.activity.DialogUtils;
import com.cyrovio.mailapp.smsrecord.bean.PhoneAddress;

/**
 * Confirming the edit dialog of an SMS recipient bubble puts the typed number in place of the old
 * one (the name stays); an empty or unchanged number only closes the dialog.
 */
final class EditAddressDialogListener implements DialogUtils.ConfirmCallback {
    private final Text2BubblesViewGroup_sms group;
    private final Context context;
    private final String oldNumber;
    private final PhoneAddress address;
    private final int index;

    EditAddressDialogListener(Text2BubblesViewGroup_sms group, Context context, String oldNumber,
            PhoneAddress address, int index) {
        this.group = group;
        this.context = context;
        this.oldNumber = oldNumber;
        this.address = address;
        this.index = index;
    }

    @Override
    public void yesClicked(TextView input, Dialog dialog) {
        String number = input == null ? null : input.getText().toString().trim();
        // The number is trimmed before the test, so " 123 " against "123" counts as unchanged. A
        // null input view gives a null number, which isEmpty treats as empty.
        if (!TextUtils.isEmpty(number) && !number.equals(oldNumber)) {
            // The old address's string length is credited back to remainingChars.
            group.remainingChars += address.toString().length();
            PhoneAddress edited = new PhoneAddress(number, address.getPersonal());
            int position = group.addresses.indexOf(address);
            if (position >= 0) {
                group.addresses.set(position, edited);
            }
            // If indexOf returns -1 because the old address is no longer in the list, the
            // constructor's index picks the bubble instead, and the list itself is left as it was.
            Text2BubblesViewGroup_sms.replaceBubbleAddress(group, edited, position >= 0 ? position : index);
            group.hasChanged = true;
        }
        dialog.dismiss();
    }

    @Override
    public void cancelClicked(TextView input) {
    }
}
