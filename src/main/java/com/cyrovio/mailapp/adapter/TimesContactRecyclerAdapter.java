/*
 * Shows frequent contacts for the compose screen as avatar chips, followed by one trailing "more"
 * chip that has no backing item. Contacts are added from Address lists and marked selected by
 * comparing email strings; selected ones hide their avatar area and ignore taps, while taps on
 * unselected contacts and on the more chip go to a ContactSelectionListener. Avatars come from a
 * cached bitmap when one exists; otherwise a default is shown and, if the account was valid when
 * the adapter was built, the ListController is asked for the avatar, with imageViews remembering
 * which view awaits which address until imageLoaderCallback fills it.
 */
package com.cyrovio.mailapp.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.AppUtils;
import com.cn21.android.utils.AvatarUtils;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.controller.ListController;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.mail.Address;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 写信常联系人
 */
public class TimesContactRecyclerAdapter extends RecyclerView.Adapter {
    private LayoutInflater mInflater;
    private Account mAccount;
    private ListController imageLoader = null;

    /**
     * Maps an email address to the ImageView waiting for its avatar; only one view per address is
     * kept, so a later request for the same address replaces the earlier view.
     */
    HashMap<String,ImageView> imageViews = new HashMap<String,ImageView>();
    Activity activity;
    public List<ContactItem> items = new ArrayList<ContactItem>();
    ContactSelectionListener listener;

    public interface ContactSelectionListener {
        void onContactSelected(String name, String email);
        void onMoreClicked();
    }

    public class ContactItem {
        public String name;
        public String email;
        public boolean selected;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        View imageLayout;
        ImageView imageView;
        TextView addressView;

        public ViewHolder(View itemView) {
            super(itemView);
        }

    }

    public TimesContactRecyclerAdapter(Activity activity, Account account) {
        this.activity = activity;
        mInflater = LayoutInflater.from(activity);
        this.mAccount = account;
        initImageLoader();
    }

    public void setContactSelectionListener(ContactSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Adds each address as an unselected item without redrawing; a null or empty list changes
     * nothing.
     */
    public void addAddresses(List<Address> addresses) {
        if (null == addresses || addresses.isEmpty()) {
            return;
        }
        synchronized (items) {
            for (Address address: addresses) {
                ContactItem item = new ContactItem();
                item.email = address.getAddress();
                item.name = address.getPersonal();
                item.selected = false;
                items.add(item);
            }
        }
    }

    public void clearItems() {
        synchronized (items) {
            items.clear();
        }
    }

    /**
     * Sets every item's flag afresh, true only when its email equals some address in the list, so
     * contacts absent from the list become unselected; addresses must be non-null and the
     * comparison is case-sensitive String equality.
     */
    public void markSelected(ArrayList<Address> addresses) {
        synchronized (items) {
            for (ContactItem item: items) {
                String email = item.email;
                boolean selected = false;
                if (!addresses.isEmpty()) {
                    for (Address address: addresses) {
                        if (email.equals(address.getAddress())) {
                            selected = true;
                            break;
                        }
                    }
                }
                item.selected = selected;
            }
        }
    }

    /**
     * An empty list counts as all selected, since a count of 0 equals a size of 0; the size is
     * read after the lock is released.
     */
    public boolean isAllSelected() {
        int selected = 0;
        synchronized (items) {
            for (ContactItem item: items) {
                if (item.selected) {
                    selected++;
                }
            }
        }
        if (selected == items.size()) {
            return true;
        }
        return false;
    }

    @Override
    public int getItemCount() {
        // 多一项，显示更多
        return items == null ? 0 : items.size() + 1;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ViewHolder)holder, position);
    }

    public ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.compose_timescontact_recylerview_item, parent, false);
        ViewHolder holder = new ViewHolder(view);
        holder.imageLayout = view.findViewById(R.id.times_contact_image_view_ll);
        holder.imageView = (ImageView)view.findViewById(R.id.times_contact_image);
        holder.addressView = (TextView)view.findViewById(R.id.times_contact_address);
        return holder;
    }

    public void bindViewHolder(ViewHolder holder, final int position) {
        String emailString = "", name = "";
        // A recycled holder may still be registered for an earlier avatar request; removing its
        // view from the map's values keeps a late result for another address from drawing into it.
        imageViews.values().remove(holder.imageView);
        // Example: with three contacts getItemCount is 4, so position 3 is the more chip and
        // positions 0 to 2 index items.
        if (position == getItemCount() - 1) {
            holder.addressView.setText(activity.getResources().getString(R.string.more_action));
            holder.imageLayout.setVisibility(View.VISIBLE);
            Glide.with(activity).load(Integer.valueOf(R.drawable.times_contact_add_btn)).into(holder.imageView);
        } else {
            ContactItem item = items.get(position);
            name = item.name;
            emailString = item.email;
            Address addresses = new Address(emailString, name);
            loadAvatar(holder.imageView, addresses);
            holder.addressView.setText(name);
            // Set after loadAvatar, which checks only the ImageView's own visibility, so selected
            // contacts still get their avatar loaded into the hidden area.
            holder.imageLayout.setVisibility(item.selected ? View.GONE : View.VISIBLE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    // Selected contacts are ignored, and with no listener set every tap does
                    // nothing.
                    if (position == getItemCount() - 1) {
                        listener.onMoreClicked();
                    } else {
                        ContactItem item = items.get(position);
                        if (!item.selected) {
                            listener.onContactSelected(item.name, item.email);
                        }
                    }
                }
            }
        });
    }

    private void initImageLoader(){
        // The loader is created at most once and only for a non-null, valid account, initialised
        // with the account email, its token and the app's client info; while it stays null
        // loadAvatar only ever shows default avatars.
        if(imageLoader == null && mAccount != null && AccountUtils.isValidAccount(mAccount)){
            String mEmailAddress = mAccount.getEmail();
            imageLoader = new ListController();
            String uicp = AppUtils.getToken(mAccount);
            imageLoader.init(mEmailAddress, uicp, ((Mail189App)K9.app).getClientInfo());
        }
    }

    ListController.Result imageLoaderCallback = new ListController.Result() {

        @Override
        public void getResultSuccess(String address, String path) {
            // On success the path is saved before the avatar is shown, and the mapping is dropped
            // whether or not a view was waiting.
            ImageView imageview = imageViews.get(address);
            if(imageview != null){
                AvatarUtils.AvatarData data = new AvatarUtils.AvatarData(address, path, null, 0);
                AvatarUtils.saveAvatarPath(false, address, path);
                AvatarUtils.showAvatar(imageview, data);
            }
            imageViews.remove(address);
        }

        @Override
        public void getResultFail() {
        }
    };

    private void loadAvatar(ImageView imageView, Address addresse){
        // Only a visible ImageView gets an avatar; null or hidden views are left as they are.
        if(imageView == null || imageView.getVisibility() != View.VISIBLE){
            return;
        }
        String fromAddress = addresse.getAddress();
        if(imageLoader != null){
            // The shared callback is set again on every call, before any request can be made.
            imageLoader.setResultCallback(imageLoaderCallback);
            AvatarUtils.AvatarData data = com.cn21.android.utils.AvatarUtils.getCachedAvatar(activity, fromAddress);
            if(data != null){
                Bitmap result = data.bitmap;
                if(result != null){
                    // A cached bitmap is scaled using 80 dp converted to pixels for this display;
                    // cached data without a bitmap gets the default avatar and no new request.
                    imageView.setImageBitmap(AvatarUtils.scaleBitmap(result, AppUtils.dip2px(activity, 80)));
                }
                else{
                    AvatarUtils.showDefaultAvatar(activity, mAccount, imageView, addresse);
                }
            }
            else{
                AvatarUtils.showDefaultAvatar(activity, mAccount, imageView, addresse);
                // With no cache entry the default shows at once, the avatar is requested and the
                // view is registered so imageLoaderCallback can replace the default when the
                // result arrives.
                imageLoader.requestAvatar(fromAddress);
                imageViews.put(fromAddress, imageView);
            }
        }
        else{
            AvatarUtils.showDefaultAvatar(activity, mAccount, imageView, addresse);
        }
    }

}
