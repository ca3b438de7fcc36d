/*
 * Represents one tab in CN21TabBar: an inflated icon and label whose look switches between normal
 * and selected bitmaps and text colors. A touch listener tracks each press and cancels it if the
 * finger leaves the view. On release it selects the tab and reports its index to the tab listener.
 * The parent supplies icons, colors, label and listener through package-private setters, and
 * dismissBadges hides the item's badges.
 */
package com.cyrovio.mailapp.view.CN21.tabbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.view.CN21.badge.CN21BadgeRelativeLayout;
import com.cyrovio.mailapp.view.CN21.elrario.badge.core.base.Badge;
import com.cyrovio.mailapp.view.CN21.elrario.badge.widget.BadgeDisplay;
import com.cyrovio.mailapp.view.CN21.elrario.badge.widget.BadgeListener;

public class CN21TabBarItem extends CN21BadgeRelativeLayout
{
    private int normalTextColor;
    private int selectedTextColor;
    private TextView label;
    private ImageView icon;
    /**
     * The index reported on a tap. It stays -1 when the one-argument constructor is used.
     */
    private int index = -1;

    private Bitmap normalIcon;
    private Bitmap selectedIcon;
    private CN21TabBar.TabListener tabListener;
    /**
     * Decides only whether a release counts as a tap; it changes no visuals.
     */
    private boolean pressed;
    protected boolean selected;
    private BadgeDisplay badgeDisplay;
    private BadgeListener badgeListener;

    /**
     * Inflates nothing and sets no touch handling, so icon and label stay null. The tab bar uses
     * the two-argument form.
     */
    public CN21TabBarItem(Context context)
    {
        super(context, null);
    }

    /**
     * Takes an equal share of a horizontal LinearLayout: zero width, weight 1 and full height. The
     * cast requires a LinearLayout parent.
     */
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)getLayoutParams();
        layoutParams.width = 0;
        layoutParams.height = -1;
        layoutParams.weight = 1.0F;
        setLayoutParams(layoutParams);
    }

    public void setSelected(boolean selected)
    {
        // XOR is true only when the state changes, so repeated calls with the same value leave the
        // views untouched.
        if (this.selected ^ selected)
        {
            if (selected)
            {
                this.icon.setImageBitmap(this.selectedIcon);
                this.label.setTextColor(this.selectedTextColor);
            }
            else
            {
                this.icon.setImageBitmap(this.normalIcon);
                this.label.setTextColor(this.normalTextColor);
            }
            this.selected = selected;
        }
    }

    void setPressedState(boolean pressed) {
        if (this.pressed ^ pressed)
        {
            this.pressed = pressed;
        }
    }

    public CN21TabBarItem(Context context, int index)
    {
        super(context, null);
        this.index = index;
        // Inflated into this view, so findViewById below finds the icon and label among its
        // children.
        LayoutInflater.from(context).inflate(LayoutIds.tabBarItem, this);
        this.icon = ((ImageView)findViewById(IdRes.tabIcon));
        this.label = ((TextView)findViewById(IdRes.tabLabel));

        setOnTouchListener(new View.OnTouchListener()
        {
            private boolean moved;
            // Reused for every gesture. It is set in local coordinates, which matches event.getX
            // and getY being relative to this view.
            private final Rect bounds = new Rect();

            public boolean onTouch(View view, MotionEvent event)
            {
                int action = event.getAction();

                switch (action)
                {
                    default:
                        break;
                    // 0, 1 and 2 are ACTION_DOWN, ACTION_UP and ACTION_MOVE.
                    case 0:
                        this.moved = false;
                        CN21TabBarItem.this.setPressedState(true);
                        this.bounds.set(0, 0, view.getWidth(), view.getHeight());
                        break;
                    case 1:
                        if (CN21TabBarItem.this.pressed)
                        {
                            CN21TabBarItem.this.setPressedState(false);
                            CN21TabBarItem.this.setSelected(true);
                            // 0 is SoundEffectConstants.CLICK.
                            view.playSoundEffect(0);
                            if (CN21TabBarItem.this.tabListener != null)
                                CN21TabBarItem.this.tabListener.onTabSelected(CN21TabBarItem.this.index);
                        }
                        break;
                    case 2:
                        // Leaving the item's bounds cancels the press
                        if (!this.moved)
                        {
                            // Once the finger has left the bounds, moved stays true for the rest
                            // of the gesture, so coming back inside does not restore the press.
                            this.moved = (!this.bounds.contains((int)event.getX(), (int)event.getY()));
                            CN21TabBarItem.this.setPressedState(!this.moved);
                        }
                        break;
                }
                // Consuming every event means no click listener on this view ever fires.
                return true;
            }
        });
    }

    /**
     * Each badge is dismissed only when it is present and showing.
     */
    public void dismissBadges()
    {
        Badge display = this.badgeDisplay;
        if (display != null && display.isShowing())
            this.badgeDisplay.dismiss();
        Badge listener = this.badgeListener;
        if (listener != null && listener.isShowing())
            this.badgeListener.dismiss();
    }

    /**
     * Shows the normal icon at once, even on a selected tab. CN21TabBar.updateTabs re-applies the
     * selected look afterwards.
     */
    void setIcons(Bitmap normalIcon, Bitmap selectedIcon)
    {
        this.normalIcon = normalIcon;
        this.selectedIcon = selectedIcon;
        this.icon.setImageBitmap(this.normalIcon);
    }

    /**
     * Like setIcons, this resets the label to the normal color.
     */
    void setTextColors(int normalTextColor, int selectedTextColor)
    {
        this.normalTextColor = normalTextColor;
        this.selectedTextColor = selectedTextColor;
        this.label.setTextColor(this.normalTextColor);
    }

    void setLabel(String text)
    {
        this.label.setText(text);
    }

    void setTabListener(CN21TabBar.TabListener tabListener)
    {
        this.tabListener = tabListener;
    }
}
