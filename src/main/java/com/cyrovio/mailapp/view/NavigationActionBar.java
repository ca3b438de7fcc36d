package com.cyrovio.mailapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrovio.mailapp.ArrayIds;
import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;

/**
 * 导航栏
 * 
 */
public class NavigationActionBar extends RelativeLayout implements View.OnClickListener {
	public static class IconActionItem implements ActionItem {
		int iconRes;
		public IconActionItem(Context context, int iconRes) {
			this.iconRes = iconRes;
		}
		public int getIconResource() {
			return iconRes;
		}
		/**
		 * Does nothing, so clicks on plain icon items have no effect.
		 */
		@Override
		public void onItemClick() {
			// nothing to do
		}
	}
	public static interface ActionItem {
		public int getIconResource();
		public void onItemClick();
	}

	LinearLayout itemContainer;
	View backButton;
	View normalTitleView;//正常的导航栏

	ImageView leftIcon;

	View editTitleView;//编辑状态下头部View
	View searchButton;
	TextView actionText;
	View actionButton;
	TextView menuText;
	TextView titleText;
	TextView subtitleText;
	ImageView iconView;
	LayoutInflater inflater;
	View rootView;

	TypedArray icons;
	CardView badgeCard;
	TextView badgeText;

	public NavigationActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public void initViews(Context context) {
		inflater = LayoutInflater.from(context);
		// With a null parent the root's layout_ attributes are dropped, so rootView gets default
		// params from addView.
		rootView = inflater.inflate(LayoutIds.navigation_action_bar, null);
		addView(rootView);
		itemContainer = (LinearLayout) rootView.findViewById(IdRes.item_container);
		backButton = rootView.findViewById(IdRes.back_button);
		normalTitleView = rootView.findViewById(IdRes.normal_title_view);
		leftIcon = (ImageView) rootView.findViewById(IdRes.left_icon);
		editTitleView = rootView.findViewById(IdRes.edit_title_view);
		searchButton = rootView.findViewById(IdRes.search_button);
		titleText = (TextView) rootView.findViewById(IdRes.title_text);
		subtitleText = (TextView) rootView.findViewById(IdRes.subtitle_text);
		iconView = (ImageView) rootView.findViewById(IdRes.icon_view);
		actionButton = rootView.findViewById(IdRes.action_button);
		actionText = (TextView) rootView.findViewById(IdRes.action_text);
		menuText = (TextView) rootView.findViewById(IdRes.menu_text);
		
		ImageView login = (ImageView) rootView.findViewById(IdRes.login_icon);

		// Kept for the view's lifetime so setIconState can read drawables from it.
		icons = context.getResources().obtainTypedArray(ArrayIds.nav_icons);
		badgeCard = (CardView) rootView.findViewById(IdRes.badge_card);
		badgeText = (TextView) rootView.findViewById(IdRes.badge_text);
	}

	public View createItemView(ActionItem menuItem) {
		// Inflated against the container for its layout params but not attached; addItem adds it.
		View v = inflater.inflate(LayoutIds.navigation_action_item, itemContainer, false);
		View btn = v.findViewById(IdRes.item_button);
		ImageView img = (ImageView) v.findViewById(IdRes.item_icon);
		img.setImageResource(menuItem.getIconResource());
		// The tag is how onClick finds the item; only the button gets the listener, not the whole
		// row.
		btn.setTag(menuItem);
		btn.setOnClickListener(this);
		return v;
	}

	public void setActionTextColor(int color) {
		actionText.setTextColor(color);
	}

	public View getBackButton() { return backButton; }
	public View getActionButton() { return actionButton; }
	
	public TextView getMenuText(){
		return menuText;
	}
	
	public View getSearchButton() { return searchButton; }

	public LinearLayout getItemContainer() { return itemContainer; }

	@Override
	public void onClick(View v) {
		// Views without an ActionItem tag are ignored.
		if (v != rootView) {
			Object item = v.getTag();
			if (item instanceof ActionItem) {
				((ActionItem) item).onItemClick();
			}
		}
	}

	public View getNormalTitleView() {
		return normalTitleView;
	}

	public void setBadgeCount(int count) {
		// Zero or negative hides the badge. Above 9999, for example 10000, it shows "9999+".
		if (count > 0) {
			badgeCard.setVisibility(View.VISIBLE);
			if (count > 9999) {
				badgeText.setText("9999+");
			} else {
				badgeText.setText(count + "");
			}
		} else {
			badgeCard.setVisibility(View.GONE);
			badgeText.setText("");
		}
	}

	public void setEditMode(boolean editMode) {
		// Exactly one of the two title views is visible at a time.
		if (editMode) {
			normalTitleView.setVisibility(View.GONE);
			editTitleView.setVisibility(View.VISIBLE);
		} else {
			normalTitleView.setVisibility(View.VISIBLE);
			editTitleView.setVisibility(View.GONE);
		}
	}

	public void setTitle(String title) {
		titleText.setText(title);
	}

	public View getEditTitleView() {
		return editTitleView;
	}

	public void setLeftIconResource(int iconRes) {
		leftIcon.setImageResource(iconRes);
	}

	public void addItem(ActionItem menuItem) {
		// The index equals the child count, so items are appended in call order.
		int index = itemContainer.getChildCount();
		View v = createItemView(menuItem);
		itemContainer.addView(v, index);
	}

	public void clearItems() {
		itemContainer.removeAllViews();
	}

	public View getItemView(int index) {
		return itemContainer.getChildAt(index);
	}

	public void setIconState(int icon, int vis) {
		// icon is 1-based: 1 maps to entry 0 and 21 to entry 20. Out of range keeps the current
		// drawable but still applies vis.
		if (icon > 0 && icon <= 21) {
			iconView.setImageDrawable(icons.getDrawable(icon - 1));
		}
		iconView.setVisibility(vis);
	}

	public void setSubtitle(int vis, String title) {
		subtitleText.setText(title);
		subtitleText.setVisibility(vis);
	}

	public void setActionEnabled(boolean enabled) {
		actionButton.setEnabled(enabled);
		int normalColor = getResources().getColor(ColorRes.action_text_normal);
		int unavailableColor = getResources().getColor(ColorRes.action_text_disabled);
		// Overrides any color set earlier by setActionTextColor.
		int titleColor = enabled ? normalColor : unavailableColor;
		actionText.setTextColor(titleColor);
	}

	public void setActionText(String title) {
		actionText.setText(title);
	}

	public void setItemSpacing(int spacing) {
	}
}
