/*
 * Builds a title bar by inflating its own layout into this RelativeLayout and caching the child
 * views, then exposes setters for the title, subtitle, badge, left and right text buttons and icon
 * items. Icon items are ActionItem objects that createItemView turns into buttons. Each button
 * carries its item as its tag and routes clicks through this bar's onClick to the item.
 * setEditMode swaps the normal header for the edit header. Many public methods are alternate names
 * that forward to one underlying setter or return the same child view.
 */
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
	public static class IconActionItem extends ActionItem {
		int iconRes;
		public IconActionItem(Context context, int iconRes) {
			// The context is ignored; this class declares its own iconRes field, separate from the
			// one in ActionItem, and its getIconResource returns that one.
			this.iconRes = iconRes;
		}
		public int getIconResource() {
			return iconRes;
		}
		@Override
		public void onItemClick() {
			// nothing to do
		}
	}
	/**
	 * An icon button of the bar. A click reaches onClick(View), which by default calls
	 * onItemClick(); subclasses override either.
	 */
	public static abstract class ActionItem {
		protected int iconRes;
		/**
		 * Set only by the (int, int) constructor; the other constructors leave it at 0.
		 */
		protected int shadowRes;

		public ActionItem() {
		}

		public ActionItem(Context context, int iconRes) {
			this.iconRes = iconRes;
		}

		public ActionItem(int iconRes) {
			this.iconRes = iconRes;
		}

		public ActionItem(int iconRes, int shadowRes) {
			this.iconRes = iconRes;
			this.shadowRes = shadowRes;
		}

		public int getIconResource() {
			return iconRes;
		}

		/** Called when the item's button is clicked; the base does nothing. */
		public void onItemClick() {
		}

		/** The same click under the name some screens override; the base does nothing. */
		public void onClicked() {
		}

		/** The same click under the name the calendar overrides; the base does nothing. */
		public void onItemClick3() {
		}

		/**
		 * Runs all three hooks in this fixed order on every click, so a subclass that overrides
		 * more than one has each of them called.
		 */
		public void onClick(View view) {
			onItemClick();
			onClicked();
			onItemClick3();
		}
	}

	/** An item of the bar's right side. */
	public static abstract class ActionButton extends ActionItem {
		public ActionButton(Context context, int iconRes) {
			super(context, iconRes);
		}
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
		// Inflated with no parent, so the layout root's own layout_ attributes are dropped and
		// addView gives it default params from this RelativeLayout.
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

		// Drawables for setIconState, indexed from 0.
		icons = context.getResources().obtainTypedArray(ArrayIds.nav_icons);
		badgeCard = (CardView) rootView.findViewById(IdRes.badge_card);
		badgeText = (TextView) rootView.findViewById(IdRes.badge_text);
	}

	public View createItemView(ActionItem menuItem) {
		// attachToRoot is false, so the view gets the container's layout params but is not added;
		// addItem does the adding.
		View v = inflater.inflate(LayoutIds.navigation_action_item, itemContainer, false);
		View btn = v.findViewById(IdRes.item_button);
		ImageView img = (ImageView) v.findViewById(IdRes.item_icon);
		img.setImageResource(menuItem.getIconResource());
		// The tag is how onClick finds the item again; it is the only link from the button back to
		// its ActionItem.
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
		// In this class only item buttons get this listener; a view whose tag is not an ActionItem
		// is ignored.
		if (v != rootView) {
			Object item = v.getTag();
			if (item instanceof ActionItem) {
				((ActionItem) item).onClick(v);
			}
		}
	}

	public View getNormalTitleView() {
		return normalTitleView;
	}

	public void setBadgeCount(int count) {
		if (count > 0) {
			badgeCard.setVisibility(View.VISIBLE);
			// Counts over 9999 show as "9999+": for example, 12000 shows that text while 42 shows
			// "42".
			if (count > 9999) {
				badgeText.setText("9999+");
			} else {
				badgeText.setText(count + "");
			}
		} else {
			// Zero and negative counts both hide the badge and clear its text.
			badgeCard.setVisibility(View.GONE);
			badgeText.setText("");
		}
	}

	public void setEditMode(boolean editMode) {
		// Exactly one of the two headers is visible after each call.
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
		// Appending at the current child count places each new item after the existing ones, so
		// items appear in the order they were added.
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
		// Icon numbers are 1-based: 1 selects array entry 0 and 21 selects entry 20; any other
		// value keeps the current drawable but still applies the visibility.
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
		// The enabled flag goes on actionButton, while the matching colour goes on actionText.
		actionButton.setEnabled(enabled);
		int normalColor = getResources().getColor(ColorRes.action_text_normal);
		int unavailableColor = getResources().getColor(ColorRes.action_text_disabled);
		int titleColor = enabled ? normalColor : unavailableColor;
		actionText.setTextColor(titleColor);
	}

	public void setActionText(String title) {
		actionText.setText(title);
	}

	public void setItemSpacing(int spacing) {
	}

	public void addActionItem(ActionItem item) {
		addItem(item);
	}

	public void addAction(ActionItem item) {
		addItem(item);
	}

	public void addRightItem(ActionItem item) {
		addItem(item);
	}

	public void clearActions() {
		clearItems();
	}

	public void removeActionItems() {
		clearItems();
	}

	public void setTitleText(String title) {
		setTitle(title);
	}

	public void setFolderTitle(String title) {
		setTitle(title);
	}

	public TextView getTitleView() {
		return titleText;
	}

	/** The text button on the right. */
	public TextView getRightButton() {
		return actionText;
	}

	public void setRightButtonText(String text) {
		setActionText(text);
	}

	public void setRightText(String text) {
		setActionText(text);
	}

	public void setRightTextColor(int color) {
		setActionTextColor(color);
	}

	public void setRightButtonEnabled(boolean enabled) {
		setActionEnabled(enabled);
	}

	/** The clickable area on the right. */
	public View getRightView() {
		return actionButton;
	}

	public View getActionView() {
		return actionButton;
	}

	/** The text button on the left. */
	public TextView getLeftButton() {
		return menuText;
	}

	public void setLeftButtonVisible(boolean visible) {
		// GONE rather than INVISIBLE, so the hidden button gives up its space in the layout.
		menuText.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void showLeftButton(boolean visible) {
		setLeftButtonVisible(visible);
	}

	public View getBackView() {
		return backButton;
	}

	public void setBackVisible(boolean visible) {
		backButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setBackButtonVisible(boolean visible) {
		setBackVisible(visible);
	}

	public void showBackButton(boolean visible) {
		setBackVisible(visible);
	}

	public void showBackView(boolean visible) {
		setBackVisible(visible);
	}

	/** The label beside the back arrow (the left text). */
	public void setBackText(String text) {
		menuText.setText(text);
		// Setting the text also makes the left button visible, undoing an earlier
		// setLeftButtonVisible(false).
		menuText.setVisibility(View.VISIBLE);
	}

	public void setBadgeVisibility(int visibility) {
		badgeCard.setVisibility(visibility);
	}

	public void setRedpointVisibility(int visibility) {
		badgeCard.setVisibility(visibility);
	}

	/** Shows count on the badge (hidden for 0) and gives the badge the visibility. */
	public void setBadge(int count, int visibility) {
		// The explicit visibility is applied after setBadgeCount, so it wins: setBadge(0,
		// View.VISIBLE) shows the badge with empty text.
		setBadgeCount(count);
		badgeCard.setVisibility(visibility);
	}

	public void setAccountTip(int count, int visibility) {
		setBadge(count, visibility);
	}

	public View getNormalModeView() {
		return normalTitleView;
	}

	public View getEditModeView() {
		return editTitleView;
	}

	/** The right text button, which switches the list into edit mode. */
	public TextView getEditButton() {
		return actionText;
	}

	public void setEditButtonText(String text) {
		setActionText(text);
	}

	public void setEditActionText(String text) {
		setActionText(text);
	}

	public void setEditButtonHidden(boolean hidden) {
		// Only the text view is hidden; actionButton keeps its own visibility.
		actionText.setVisibility(hidden ? View.GONE : View.VISIBLE);
	}

	/** The left text button, which leaves edit mode. */
	public TextView getCancelButton() {
		return menuText;
	}

	/** The icon buttons, hidden while editing. */
	public View getExtraActionView() {
		// Returns the container itself, so hiding it hides every added icon item at once.
		return itemContainer;
	}
}
