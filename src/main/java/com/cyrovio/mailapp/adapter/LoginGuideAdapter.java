/*
 * Lists saved mail accounts for the login screen, followed by one extra row for adding an account.
 * setAccounts appends an empty LoginGuideInfo to the given list to form that row. onBindViewHolder
 * draws the last position as the add row, and every other one with a provider icon, the address
 * and a logged-in or logged-out look. Each row's view carries its LoginGuideInfo as a tag so the
 * shared onClick can pass it to the registered listener.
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

import com.cn21.android.utils.GalleryImageUtils;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.mailapi.data.LoginGuideInfo;

import java.util.ArrayList;

/**
 * 类名：LoginGuideAdapter.java <br>
 * 类描述：登录界面适配器 <br>
 */
public class LoginGuideAdapter extends RecyclerView.Adapter<LoginGuideAdapter.LoginGuideViewHolder>implements View.OnClickListener {
	private OnLoginGuideClickListener	listener;
	
	/**
	 * Empty until setAccounts is called, so getItemCount is 0 before then.
	 */
	public ArrayList<LoginGuideInfo> accounts = new ArrayList<LoginGuideInfo>();
	
	/**
	 * The passed list itself gains the extra entry and becomes the adapter's list, so the caller
	 * sees it too; calling this twice with the same list adds two entries. No redraw is requested
	 * here.
	 */
	public void setAccounts(ArrayList<LoginGuideInfo> accounts) {
		// extra empty entry shown as the last row
		accounts.add(new LoginGuideInfo());
		this.accounts = accounts;
	}

	@Override
	public int getItemCount() {
		return accounts.size();
	}
	
	public class LoginGuideViewHolder extends RecyclerView.ViewHolder {
		public ImageView icon;
		public TextView label;
		public ImageView status;

		public LoginGuideViewHolder(View itemView) {
			super(itemView);
			LinearLayout itemView2 = (LinearLayout) itemView.findViewById(IdRes.login_guide_item_layout);
			icon = (ImageView) itemView.findViewById(IdRes.login_guide_icon);
			label = (TextView) itemView.findViewById(IdRes.login_guide_email);
			status = (ImageView) itemView.findViewById(IdRes.login_guide_status);
		}
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			// For the add row, the listener receives the empty entry appended by setAccounts.
			listener.onItemClick(v, (LoginGuideInfo) v.getTag());
		}
	}
	
	public interface OnLoginGuideClickListener {
		void onItemClick(View view, LoginGuideInfo loginGuideInfo);
	}

	@Override
	public LoginGuideViewHolder onCreateViewHolder(ViewGroup parent, int i) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View itemLayoutView = inflater.inflate(LayoutIds.login_guide_item, parent, false);
		return new LoginGuideViewHolder(itemLayoutView);
	}
	
	/**
	 * Counts every entry, the trailing one included, which counts only if a fresh LoginGuideInfo
	 * reports isLogined true.
	 */
	public int getLoggedInCount(){
		int loggedInCount = 0;
		for (int i = 0; i < accounts.size(); i++) {
			if(accounts.get(i).isLogined){
				loggedInCount++;
			}
		}
		return loggedInCount;
	}

	public void setOnItemClickListener(OnLoginGuideClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onBindViewHolder(LoginGuideViewHolder viewHolder, final int position) {
		// The last position is always the add row; a list holding only the appended entry shows
		// just that row.
		if ((accounts.size()-1) == position) {

			viewHolder.icon.setImageResource(DrawableRes.login_guide_add_icon);
			viewHolder.label.setText(StringRes.login_guide_add_account);
			viewHolder.status.setVisibility(View.GONE);
		} else {
			viewHolder.icon.setImageResource(
					GalleryImageUtils.getProviderIconRes(accounts.get(position).email));
			viewHolder.label.setText(accounts.get(position).email);
			viewHolder.status.setVisibility(View.VISIBLE);
			if (accounts.get(position).isLogined) {
				// Logged-in accounts get full opacity, 255, and black text; the others use 125 of
				// 255, about half, with blue text.
				viewHolder.icon.setAlpha(255);
				viewHolder.status.setImageResource(DrawableRes.login_guide_logged_in);
				viewHolder.label.setTextColor(Color.parseColor("#000000"));
			} else {
				viewHolder.icon.setAlpha(125);
				viewHolder.status.setImageResource(DrawableRes.login_guide_not_logged_in);
				viewHolder.label.setTextColor(Color.parseColor("#1D85FF"));
			}
		}
		// The adapter itself is the one click listener for all rows; the tag set next is what
		// identifies the row when it is clicked.
		viewHolder.itemView.setOnClickListener(this);
		viewHolder.itemView.setTag(accounts.get(position));
	}
}
