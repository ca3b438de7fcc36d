/*
 * Shows a list of strings, optionally with icons, in a dialog anchored near the bottom of the
 * screen and reports which row was tapped. Callers chain Builder setters and then call create() or
 * show(), which constructs the dialog and displays it at once. In that single pass the layout is
 * inflated, the Dialog is built with its title, adapter and listeners, and the window is sized,
 * placed and shown. Every setting is read from the builder during that pass. Several Builder
 * methods are alias names or listener adapters that end in the same fields.
 */
package com.cyrovio.mailapp.view.CN21.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.MiscRes;

import java.util.ArrayList;
import java.util.List;

public class CN21BottomListDialog {

    /**
     * Read throughout setup for items, icons, listeners, fullWidth and position.
     */
    private Builder builder;
    private ItemClickListener itemClickListener;
    /**
     * Reached only through the cancel callback, so it fires on a back press or an outside touch
     * but not when an item click dismisses the dialog.
     */
    private DismissListener dismissListener;

    /**
     * Null until initDialog runs; applyWindowParams and the row click handler both use it.
     */
    private Dialog dialog;

    private Context context;

    public interface ItemClickListener {
        void onItemClick2(int i);
    }

    public interface DismissListener {
        void onCancel();
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Rows read parallel lists, so a non-empty icon list must be at least as long as the item
     * list, or icons.get throws.
     */
    static class ListAdapter2 extends BaseAdapter {
        private List<String> items = new ArrayList<>();
        private List<Integer> icons = new ArrayList<>();
        private boolean hasIcons;
        private boolean customLayout = false;

        private Context context;

        public ListAdapter2(Context context, List<String> items, List<Integer> icons) {
            this.context = context;
            this.items = items;
            // A null or empty icon list hides the icon on every row.
            if (icons != null && !icons.isEmpty()) {
                this.hasIcons = true;
                this.icons = icons;
            } else {
                this.hasIcons = false;
            }
        }

        public void setCustomLayout(Boolean customLayout) {
            this.customLayout = customLayout;
        }

        @Override
        public int getCount() {
            // The builder's items must be set; a null list throws as soon as the ListView asks for
            // the count.
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so clicks are told apart by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            TextView tv;

            if (customLayout) {
                convertView = LayoutInflater.from(context).inflate(LayoutIds.popupListItem, null);
                tv = (TextView) convertView.findViewById(IdRes.popupItemText);
            } else {
                // Recycled rows keep the icon and divider visibility of their previous position,
                // which is why both are set again on each call.
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(LayoutIds.bottomListItem, null);
                }

                tv = (TextView) convertView.findViewById(IdRes.itemText);
                ImageView iv = (ImageView) convertView.findViewById(IdRes.itemIcon);
                View d = convertView.findViewById(IdRes.itemDivider);

                if(!hasIcons) {
                    iv.setVisibility(View.GONE);
                } else {
                    iv.setVisibility(View.VISIBLE);
                    iv.setImageResource(icons.get(position));
                }

                // The divider is shown first and hidden only for the last row, so a recycled
                // former last row gets its divider back; with 3 items, rows 0 and 1 show it.
                d.setVisibility(View.VISIBLE);
                if (position == getCount() - 1) {
                    d.setVisibility(View.GONE);
                }
            }

            tv.setText((String) getItem(position));

            return convertView;
        }
    }


    public static class Builder {

        /**
         * 1 is bottom-left, 2 is bottom-centre by default, and 3 is bottom-right;
         * applyWindowParams turns these into window gravity.
         */
        private int position = 2;
        private List<String> items;
        private List<Integer> icons;
        private ItemClickListener itemClickListener;
        private DismissListener dismissListener;
        private String title;
        private Context context;
        /**
         * When true, the dialog gets the popup theme, text-only popup rows, and a window 40% of
         * screen width offset from the edges instead of a full-width sheet.
         */
        private Boolean fullWidth = false;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder alignBottomLeft() {
            this.position = 1;
            return this;
        }

        public Builder alignBottom() {
            this.position = 2;
            return this;
        }

        public Builder alignBottomRight() {
            this.position = 3;
            return this;
        }

        /**
         * The returned dialog is already showing, so every setter must be called before this.
         */
        public CN21BottomListDialog create() {
            CN21BottomListDialog dialog = new CN21BottomListDialog(context, this);
            dialog.show();
            return dialog;
        }

        public Builder setIcons(List<Integer> icons) {
            this.icons = icons;
            return this;
        }

        public Builder setItems(List<String> items) {
            this.items = items;
            return this;
        }

        public Builder setItemClickListener(ItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
            return this;
        }

        public Builder setDismissListener(DismissListener dismissListener) {
            this.dismissListener = dismissListener;
            return this;
        }

        private DialogInterface.OnDismissListener onDismissListener;

        /** Called on every dismiss, after an item click too. */
        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            this.onDismissListener = listener;
            return this;
        }

        public Builder setFullWidth(Boolean fullWidth) {
            this.fullWidth = fullWidth;
            return this;
        }

        // The same settings under the names other screens use.
        public Builder alignLeft() {
            return alignBottomLeft();
        }

        public Builder alignCenter() {
            return alignBottom();
        }

        public Builder alignRight() {
            return alignBottomRight();
        }

        /** The dialog is always cancelable; the value is accepted for the callers' chains. */
        public Builder setCancelable(Boolean cancelable) {
            return this;
        }

        public Builder setOnItemClickListener(ItemClickListener itemClickListener) {
            return setItemClickListener(itemClickListener);
        }

        /**
         * Each overload stores into the one itemClickListener field, so the last call wins.
         */
        public Builder setOnItemClickListener(final OnItemClickListener listener) {
            return setItemClickListener(new ItemClickListener() {
                @Override
                public void onItemClick2(int i) {
                    listener.onItemClick(i);
                }
            });
        }

        /** Only the position is passed on; parent and view are null. */
        public Builder setOnItemClickListener(final android.widget.AdapterView.OnItemClickListener listener) {
            return setItemClickListener(new ItemClickListener() {
                @Override
                public void onItemClick2(int i) {
                    // The position is also passed as the id.
                    listener.onItemClick(null, null, i, i);
                }
            });
        }

        public CN21BottomListDialog show() {
            return create();
        }
    }

    /**
     * Only stores references; nothing is inflated until show().
     */
    private CN21BottomListDialog(Context context, Builder builder) {
        this.context = context;
        this.builder = builder;
    }


    /**
     * Returns null if inflation throws; the exception is printed, not rethrown.
     */
    private View inflateView() {

        View view = null;

        try {
            view = LayoutInflater.from(context).inflate(LayoutIds.bottomListDialog, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }


    /**
     * A null or zero-length title hides the whole title container.
     */
    private void bindTitle(View view) {
        LinearLayout titleContainer = (LinearLayout) view.findViewById(IdRes.titleLayout);
        TextView titleView = (TextView) view.findViewById(IdRes.titleText);

        if (!TextUtils.isEmpty(builder.title)) {
            titleContainer.setVisibility(View.VISIBLE);
            titleView.setText(builder.title);
        } else {
            titleContainer.setVisibility(View.GONE);
        }
    }

    /**
     * initDialog must come first because it creates the Dialog that applyWindowParams configures
     * and finally shows.
     */
    CN21BottomListDialog show() {
        View view = inflateView();
        initDialog(view);
        applyWindowParams();
        return this;
    }

    private void bindList(View view) {
        itemClickListener = builder.itemClickListener;
        ListView listView = (ListView) view.findViewById(IdRes.bottomList);
        ListAdapter2 listAdapter2 = new ListAdapter2(context, builder.items, builder.icons);

        // fullWidth also selects the popup row layout, matching the popup dialog theme chosen in
        // initDialog.
        if (builder.fullWidth) {
            listAdapter2.setCustomLayout(true);
        }

        listView.setAdapter(listAdapter2);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // With no listener set, a tap does nothing and the dialog stays open; otherwise
                // the callback runs before the dismiss.
                if (itemClickListener != null) {
                    itemClickListener.onItemClick2(position);
                    dialog.dismiss();
                }
            }
        });

    }

    private void initDialog(View view) {
        if (builder.fullWidth) {
            dialog = new Dialog(context, MiscRes.popupDialog);
        } else {
            dialog = new Dialog(context, MiscRes.bottomDialog);
        }
        dialog.setContentView(view);
        // Both ways to cancel are on: a back press and touches outside the window.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        bindTitle(view);
        bindList(view);
        // A cancel runs the cancel listener and then the dismiss listener; an item click's dismiss
        // runs only the dismiss listener.
        setDismissListener(builder.dismissListener);
        if (builder.onDismissListener != null) dialog.setOnDismissListener(builder.onDismissListener);
    }

    private void applyWindowParams() {

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

        if (builder.fullWidth) {
            // Example on a 1080 x 1920 display: width 432, y 144, x 43 (43.2 truncated); with
            // bottom gravity, y lifts the window above the bottom edge.
            lp.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.40);
            lp.y = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.075);
            lp.x = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.04);
        } else {
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        }
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Builder only ever sets 1, 2 or 3; START and END follow the layout direction.
        switch (builder.position) {
            case 1:
                lp.gravity = Gravity.BOTTOM | Gravity.START;
                break;
            case 2:
                lp.gravity = Gravity.BOTTOM;
                break;
            case 3:
                lp.gravity = Gravity.BOTTOM | Gravity.END;
                break;
        }

        // Attributes are written back before show() so the first display already has this size and
        // gravity.
        dialog.getWindow().setAttributes(lp);
        dialog.show();
    }

    /**
     * A null listener still installs a handler; it checks the field at cancel time and does
     * nothing.
     */
    private void setDismissListener(DismissListener listener) {
        dismissListener = listener;
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (dismissListener != null) {
                    dismissListener.onCancel();
                }
            }
        });
    }
}
