/*
 * Builds a horizontal tab strip from layout attributes: titles, two text colors, paths to normal
 * and selected icons, and an optional center icon. The constructor decodes the icon paths into
 * bitmaps, creates one CN21TabBarItem per slot and adds each one as a child. With exactly five
 * slots and a center icon, slot 2 becomes a plain image that reports taps through onExtraClick
 * instead. Item taps return through an internal listener to selectTab, which marks one item
 * selected and passes the index to the outside TabListener. The items array shares indices with
 * the child views and holds null at the center slot, so every loop over it skips nulls.
 */
package com.cyrovio.mailapp.view.CN21.tabbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.StyleableIds;

public class CN21TabBar extends LinearLayout
{
    private final String TAG = CN21TabBar.class.getSimpleName();

    private CN21TabBarItem[] items;

    /**
     * Resource type names searched for in each path segment, in this order. The first segment that
     * starts with either one decides the type.
     */
    private final String[] iconTypes = { "mipmap", "drawable" };

    /**
     * Decoded once in the constructor and kept so updateTabs can fall back to them. An entry is
     * null where its path could not be resolved.
     */
    private Bitmap[] normalIcons;
    private Bitmap[] selectedIcons;

    /**
     * Read from attributes, with color resources as defaults. updateTabs falls back to them only
     * when both are non-zero.
     */
    private int normalColor;
    private int selectedColor;

    /**
     * Null until setTabListener is called, so the selectTab(0) call in the constructor notifies
     * nobody.
     */
    private TabListener listener;

    public CN21TabBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.items = null;

        // 0 is HORIZONTAL, and any other orientation is forced to horizontal.
        if (getOrientation() != 0)
            setOrientation(LinearLayout.HORIZONTAL);

        // Handed to every item. An item knows only its own index, and routing through selectTab
        // lets the bar deselect the others.
        TabListener itemListener = new TabListener()
        {
            public void onTabSelected(int index)
            {
                CN21TabBar.this.selectTab(index);
            }

            // Items never call this; the center image calls the outside listener directly.
            public void onExtraClick()
            {
            }
        };
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.CN21TabBar);

        int centerIconId = typedArray.getResourceId(StyleableIds.CN21TabBar_centerIcon, -1);
        CharSequence[] titles = typedArray.getTextArray(StyleableIds.CN21TabBar_titles);

        this.normalColor = typedArray.getColor(StyleableIds.CN21TabBar_normalTextColor, context.getResources().getColor(ColorRes.tabTextNormal));
        this.selectedColor = typedArray.getColor(StyleableIds.CN21TabBar_selectedTextColor, context.getResources().getColor(ColorRes.tabTextSelected));

        CharSequence[] normalIconPaths = typedArray.getTextArray(StyleableIds.CN21TabBar_normalIcons);

        CharSequence[] selectedIconPaths = typedArray.getTextArray(StyleableIds.CN21TabBar_selectedIcons);

        this.normalIcons = loadIcons(context, normalIconPaths);
        this.selectedIcons = loadIcons(context, selectedIconPaths);

        // The slot count is the longest of the three arrays, so missing titles or icons leave gaps
        // instead of dropping tabs. For example, 5 titles with 4 normal and 4 selected icons give
        // 5 slots, and the fifth has no icons. loadIcons never returns null, so reading these
        // lengths is safe.
        int count = Math.max(titles == null ? 0 : titles.length, Math.max(this.normalIcons.length, this.selectedIcons.length));

        this.items = new CN21TabBarItem[count];

        for (int k = 0; k < count; k++)
        {
            // With five tabs and a center icon, the middle slot is a plain image instead of a tab
            if ((centerIconId <= -1) || (count != 5) || (k != 2))
            {
                CN21TabBarItem item = new CN21TabBarItem(context, k);
                item.setTabListener(itemListener);
                if (titles != null)
                {
                    // A title array shorter than the slot count gives an empty label, and a null
                    // entry leaves the label unset.
                    CharSequence title = k < titles.length ? titles[k] : "";
                    if (title != null)
                        item.setLabel(title.toString());
                }
                item.setTextColors(this.normalColor, this.selectedColor);
                // Icons are set only when both bitmaps exist for this slot.
                if ((k < this.normalIcons.length) && (k < this.selectedIcons.length) && (this.normalIcons[k] != null) && (this.selectedIcons[k] != null))
                    item.setIcons(this.normalIcons[k], this.selectedIcons[k]);
                this.items[k] = item;

                // Views are added in slot order, so child position k matches items[k].
                addView(item);
            }
            else
            {
                // The center slot gets no items entry, so items[2] stays null. selectTab(2) then
                // deselects every tab, and clickTab(2) returns early.
                ImageView centerImage = new ImageView(context);
                centerImage.setImageResource(centerIconId);
                // The center image wraps its own size and is centered, instead of sharing the
                // width the way the items do.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
                layoutParams.gravity = Gravity.CENTER;
                centerImage.setLayoutParams(layoutParams);
                centerImage.setOnClickListener(new OnClickListener()
                {
                    public void onClick(View view)
                    {
                        if (CN21TabBar.this.listener != null)
                            CN21TabBar.this.listener.onExtraClick();
                    }
                });
                addView(centerImage);
            }
        }
        selectTab(0);
        // Recycled only after every attribute read, as TypedArray requires.
        typedArray.recycle();
    }

    /**
     * Each non-null item is selected if its index matches and deselected otherwise, so an
     * out-of-range index deselects them all. The outside listener hears the index in every case,
     * even when that tab was already selected.
     */
    public void selectTab(int index)
    {
        if (this.items != null)
        {
            for (int j = 0; j < this.items.length; j++)
            {
                CN21TabBarItem item = this.items[j];
                if (item != null)
                    item.setSelected(j == index);
            }
        }
        if (this.listener != null)
            this.listener.onTabSelected(index);
    }

    public void setTabListener(TabListener listener)
    {
        this.listener = listener;
    }

    /**
     * Only dismisses the badges on one item; it neither selects the tab nor notifies any listener.
     * Out-of-range indices and the center slot are ignored.
     */
    public void clickTab(int index)
    {
        if ((this.items == null) || (index < 0) || (index >= this.items.length))
            return;
        CN21TabBarItem item = this.items[index];
        if (item == null)
            return;
        item.dismissBadges();
    }

    // Resolves icon paths such as "drawable/name.png" to bitmaps from this package's resources
    private Bitmap[] loadIcons(Context context, CharSequence[] paths)
    {
        // A null path array gives an empty array rather than null, so callers can always read its
        // length.
        if (paths != null)
        {
            String packageName = context.getPackageName();

            Bitmap[] bitmaps = new Bitmap[paths.length];

            for (int i = 0; i < paths.length; i++)
            {
                String path = (String) paths[i];
                if (path != null)
                {
                    // For example, "res/drawable-xhdpi/tab_home.png" gives defType "drawable",
                    // because "drawable-xhdpi" starts with it. The name is "tab_home", the text
                    // before the first dot in the last segment that contains one.
                    String[] parts = path.split("/");
                    String defType = null;

                    for (String part : parts)
                    {
                        for (String type : iconTypes)
                        {
                            if (part.startsWith(type))
                            {
                                defType = type;
                                break;
                            }
                        }
                        if (defType != null)
                            break;
                    }

                    String name = null;
                    // Scanning from the end lets the file-name segment win over any earlier
                    // segment that also has a dot.
                    for (int k = parts.length - 1; k >= 0; k--)
                    {
                        String part = parts[k];
                        if (part != null)
                        {
                            int dotIndex = part.indexOf(".");
                            if (dotIndex != -1)
                            {
                                name = part.substring(0, dotIndex);
                                break;
                            }
                        }
                    }

                    Log.d(TAG, String.format("---- translateIconPathsToIconIds() name: %s, defType: %s, packageName: %s", name, defType, packageName));
                    if (name != null)
                    {
                        // getIdentifier returns 0 when no resource matches, and defType can still
                        // be null here when no segment named a known type.
                        int resId = context.getResources().getIdentifier(name, defType, packageName);
                        Log.d(TAG, String.format("===== translateIconPathsToIconIds() redId: %d", Integer.valueOf(resId)));
                        // The bitmap array's indices match the path array, not the tab slots.
                        bitmaps[i] = BitmapFactory.decodeResource(getResources(), resId);
                    }
                    else
                    {
                        Log.d(TAG, String.format("===== translateIconPathsToIconIds() redId: %d", Integer.valueOf(0)));
                        bitmaps[i] = null;
                    }
                }
                else
                {
                    Log.d(TAG, "***** translateIconPathsToIconIds() null path, resId: 0, path: " + path);
                    bitmaps[i] = null;
                }
            }
            return bitmaps;
        }
        return new Bitmap[0];
    }

    /**
     * The caller's arrays are used only when all four are non-null and each has one entry per
     * slot, the center slot included. Otherwise the stored icons and colors replace them, but only
     * if both stored icon arrays have one entry per slot and both stored colors are non-zero.
     */
    public void updateTabs(int selectedIndex, Bitmap[] normalBitmaps, Bitmap[] selectedBitmaps, int[] normalColors, int[] selectedColors)
    {
        if ((this.items == null) || (this.items.length <= 0))
            return;

        // Fall back to the icons and colors from the layout attributes when the given ones don't fit
        if ((normalBitmaps == null) || (selectedBitmaps == null) || (normalColors == null) || (selectedColors == null) || (normalBitmaps.length != this.items.length) || (selectedBitmaps.length != this.items.length) || (normalColors.length != this.items.length) || (selectedColors.length != this.items.length))
        {
            if ((this.normalIcons != null) && (this.selectedIcons != null) && (this.normalColor != 0) && (this.selectedColor != 0) && (this.normalIcons.length == this.items.length) && (this.selectedIcons.length == this.items.length))
            {
                normalColors = new int[this.items.length];
                selectedColors = new int[this.items.length];
                for (int i = 0; i < this.items.length; i++)
                {
                    normalColors[i] = this.normalColor;
                    selectedColors[i] = this.selectedColor;
                }
                normalBitmaps = this.normalIcons;
                selectedBitmaps = this.selectedIcons;
            }
        }
        for (int j = 0; j < this.items.length; j++)
        {
            CN21TabBarItem item = this.items[j];
            if (item == null)
                continue;
            // setTextColors and setIcons both reset the item to its normal look, whatever its
            // selected flag says.
            item.setTextColors(normalColors[j], selectedColors[j]);
            item.setIcons(normalBitmaps[j], selectedBitmaps[j]);
        }
        for (int k = 0; k < this.items.length; k++)
        {
            CN21TabBarItem item = this.items[k];
            if ((item != null) && (k == selectedIndex))
            {
                // Clearing the flag first makes setSelected see a change, so the selected icon and
                // color are applied again after the reset above. No listener is notified.
                if (item.selected)
                    item.selected = false;
                item.setSelected(true);
            }
        }
    }

    /**
     * onTabSelected receives the slot index, and onExtraClick fires for the center image.
     */
    public static abstract interface TabListener
    {
        public abstract void onExtraClick();

        public abstract void onTabSelected(int index);
    }
}
