package com.cyrovio.mailapp.adapter;

import android.app.Activity;

import com.fsck.k9.Account;
import com.fsck.k9.mail.Address;

import java.util.List;

/**
 * The compose screen's strip of suggested recipients: the frequent-contact strip under the names
 * the compose screen calls.
 */
public class AddressListAdapter extends TimesContactRecyclerAdapter {

    public interface SuggestionListener {
        void onSuggestionClick(String name, String email);

        void onMoreClick();
    }

    public AddressListAdapter(Activity activity, Account account) {
        super(activity, account);
    }

    public void setSuggestionListener(final SuggestionListener listener) {
        setContactSelectionListener(new ContactSelectionListener() {
            @Override
            public void onContactSelected(String name, String email) {
                listener.onSuggestionClick(name, email);
            }

            @Override
            public void onMoreClicked() {
                listener.onMoreClick();
            }
        });
    }

    /** Shows these addresses instead of the current ones. */
    public void setItems(List<Address> addresses) {
        clearItems();
        addAddresses(addresses);
    }

    public void clear() {
        clearItems();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }
}
