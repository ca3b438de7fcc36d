/*
 * Shows a RecyclerView of login-guide accounts followed by one extra "add account" row, and
 * reports row taps to one registered listener. setGuideInfos appends a fresh LoginGuideInfo to the
 * caller's list and keeps that list, so from then on the final position is that appended entry,
 * which bindViewHolder draws as the add row. Before setGuideInfos is called the list is empty and
 * no rows show. Each bound row carries its LoginGuideInfo as the view tag, and onClick hands that
 * tag to the listener, so a tap on the add row delivers the appended blank entry.
 */
package com.cyrovio.mailapp.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn21.android.utils.MailIconUtils;
import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.mailapi.data.LoginGuideInfo;

import java.util.ArrayList;

public class AccountsListAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    public ArrayList<LoginGuideInfo> guideInfos = new ArrayList<>();
    private OnAccountClickListener listener;
    public void setGuideInfos(ArrayList<LoginGuideInfo> guideInfos) {
        // The list passed in is changed: the blank entry is added to it before it is stored, so a
        // caller that passes the same list again gets one more blank entry each time.
        guideInfos.add(new LoginGuideInfo());
        this.guideInfos = guideInfos;
    }

    public int getLoginedCount() {
        int result = 0;
        for (int i=0; i<guideInfos.size(); i++) {
            // Every entry is counted, the trailing blank one included, so its isLogined value also
            // adds to the total.
            if (guideInfos.get(i).isLogined) {
                result ++;
            }
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        if(listener != null){
            // The tag is set in bindViewHolder, so v must be an item root bound by this adapter
            // for the cast to hold.
            listener.onAccountClick(v, (LoginGuideInfo) v.getTag());
        }
    }

    public void setOnAccountClickListener(OnAccountClickListener listener){
        this.listener = listener;
    }

    public interface OnAccountClickListener{
        void onAccountClick(View view, LoginGuideInfo guideInfo);
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        public LinearLayout layoutView;
        public ImageView mailIcon;
        public TextView emailView;
        public ImageView stateIcon;

        public ViewHolder(View itemView) {
            super(itemView);
            layoutView = (LinearLayout) itemView.findViewById(R.id.accounts_item_layout);
            mailIcon = (ImageView) itemView.findViewById(R.id.mail_icon);
            emailView = (TextView) itemView.findViewById(R.id.email);
            stateIcon = (ImageView) itemView.findViewById(R.id.state_icon);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
        return createItemViewHolder(parent, itemType);
    }

    public ViewHolder createItemViewHolder(ViewGroup parent, int itemType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.mail_accounts_login_guide_item, parent, false);
        return new ViewHolder(root);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int i) {
        bindViewHolder((ViewHolder) vh, i);
    }

    public void bindViewHolder(ViewHolder holder, int i) {
        // The last item is the "add account" entry
        if (guideInfos.size() - 1 == i) {
            holder.mailIcon.setImageResource(R.drawable.add_new_account);
            holder.emailView.setText(R.string.mail_accounts_login_guide_add_account);
            holder.stateIcon.setVisibility(View.GONE);
        } else {
            holder.mailIcon.setImageResource(MailIconUtils.getIconRes(guideInfos.get(i).email));
            holder.emailView.setText(guideInfos.get(i).email);
            holder.stateIcon.setVisibility(View.VISIBLE);
            // Logged-in rows get a fully opaque icon (255 on the 0-255 alpha scale), black text
            // and the complete icon; other rows get alpha 125, roughly half, another text colour
            // and the login icon.
            if (guideInfos.get(i).isLogined) {
                holder.mailIcon.setAlpha(255);
                holder.stateIcon.setImageResource(R.drawable.conplete);
                holder.emailView.setTextColor(Color.parseColor("#000000"));
            } else {
                holder.mailIcon.setAlpha(125);
                holder.stateIcon.setImageResource(R.drawable.login);
                holder.emailView.setTextColor(Color.parseColor("#1D85FF"));
            }
        }
        // One listener, this adapter, serves all rows; the tag set next is what onClick reads to
        // tell the rows apart.
        holder.itemView.setOnClickListener(this);
        holder.itemView.setTag(guideInfos.get(i));
    }

    @Override
    public int getItemCount() {
        return guideInfos.size();
    }
}
