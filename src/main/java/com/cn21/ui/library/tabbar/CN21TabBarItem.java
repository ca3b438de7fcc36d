/*
 * A weighted tab cell with an icon and label that swaps both between a normal and a selected
 * resource when its selection changes. It tracks a touch highlight flag and holds an index and a
 * tab listener for the tab bar. Icons and text colors must be set before the first selection
 * change, or default zero values are applied.
 */
package com.cn21.ui.library.tabbar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn21.ui.library.R;
import com.cn21.ui.library.badge.CN21BadgeRelativeLayout;

public class CN21TabBarItem extends CN21BadgeRelativeLayout {

    private ImageView iconView;
    private TextView labelView;

    private int normalTextColor;
    private int selectedTextColor;
    private boolean selected;
    boolean highlighted;
    /**
     * Stays -1 for items made with the single-argument constructor.
     */
    int mIndex = -1;
    private int normalIcon;
    private int selectedIcon;
    CN21TabBar.TabListener tabListener;

    /**
     * Only the indexed constructor inflates the layout, so items made here have no icon or label,
     * and the setters below need the indexed form.
     */
    public CN21TabBarItem(Context context) {
        super(context, null);
    }

    public CN21TabBarItem(Context context, int index) {
        super(context, null);
        mIndex = index;

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.tab_bar_item_layout, this);

        iconView = (ImageView) findViewById(R.id.tab_item_icon);
        labelView = (TextView) findViewById(R.id.tab_item_label);
        // Tracks press state only; returning false lets the touch go on to click handling.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        setHighlighted(true);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        setHighlighted(false);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Needs a LinearLayout parent; width 0 with weight 1 shares space evenly, so four items
        // each take a quarter of the bar.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
        params.width = 0;
        params.height = LinearLayout.LayoutParams.MATCH_PARENT;
        params.weight = 1.0f;
        setLayoutParams(params);
    }

    @Override
    public void setSelected(boolean selected) {
        // XOR skips calls that don't change state: with selected already true, setSelected(true)
        // does nothing.
        if (this.selected ^ selected) {
            if (selected) {
                iconView.setImageResource(selectedIcon);
                labelView.setTextColor(selectedTextColor);
            } else {
                iconView.setImageResource(normalIcon);
                labelView.setTextColor(normalTextColor);
            }
            this.selected = selected;
        }
    }

    /**
     * Only records the flag; nothing here redraws the item.
     */
    final void setHighlighted(boolean highlighted) {
        if (this.highlighted ^ highlighted) {
            this.highlighted = highlighted;
        }
    }

    /**
     * Always shows the normal icon, even if the item is already selected, while the selected flag
     * stays unchanged.
     */
    final void setIcons(int normalIcon, int selectedIcon) {
        this.normalIcon = normalIcon;
        this.selectedIcon = selectedIcon;
        iconView.setImageResource(this.normalIcon);
    }

    /**
     * Applies the normal color at once, whatever the current selection.
     */
    final void setTextColors(int normalTextColor, int selectedTextColor) {
        this.normalTextColor = normalTextColor;
        this.selectedTextColor = selectedTextColor;
        labelView.setTextColor(this.normalTextColor);
    }

    final void setLabel(String label) {
        labelView.setText(label);
    }

    final void setTabListener(CN21TabBar.TabListener listener) {
        tabListener = listener;
    }

}
