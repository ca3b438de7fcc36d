/*
 * Builds styled alert dialogs. Builder setters record text, colors, listeners and list data in an
 * AlertParams, and create() turns them into a CN21CustomDialog by letting AlertParams.apply
 * inflate either a message layout or a list layout, fill in the title and lay out up to three
 * buttons. Button text widths are measured against the dialog width to choose between the default
 * button bar and an alternative bar held in a ViewStub. When no message is set and items exist,
 * setupListView attaches either a multi-choice adapter or the radio-button SingleChoiceAdapter.
 * show() calls create(), shows the dialog and only then resizes its window.
 */
package com.cyrovio.mailapp.view.CN21.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrovio.mailapp.DimenRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.MiscRes;

/**
 * 自定义Dialog
 */
public class CN21CustomDialog extends Dialog
{

    /**
     * Protected, so code outside this package and its subclasses gets instances through
     * Builder.create(), which passes AlertParams.theme.
     */
    protected CN21CustomDialog(Context context, int theme)
    {
        super(context, theme);
    }

    public static class Builder
    {
        /**
         * Holds every setting until create(); each create() call applies this same params object
         * again.
         */
        private final AlertParams P;
        /**
         * Used by applyWindowParams to read the dialog width dimension; it is the same context
         * handed to AlertParams.
         */
        private Context context;

        public Builder(Context ctx)
        {
            P = new AlertParams(ctx);
            this.context = ctx;
        }

        /**
         * A color of 0 counts as unset in apply, which then keeps the layout's title color.
         */
        public Builder setTitleWithColor(CharSequence s, int color){
            P.title = s;
            P.titleColor = color;
            return this;
        }

        /**
         * A null title makes apply hide the title view whatever setShowTitle asked for.
         */
        public Builder setTitle(CharSequence s)
        {
            P.title = s;
            return this;
        }

        /**
         * A positive click does not dismiss the dialog: the listener receives the dialog and
         * BUTTON_POSITIVE and must dismiss it itself if needed. Null or empty text keeps the
         * button out of the width calculation, and a color of 0 keeps the layout's text color.
         */
        public Builder setPositiveButton(CharSequence text, int color, OnClickListener listener)
        {
            P.positiveText = text;
            P.positiveListener = listener;
            P.positiveColor = color;
            return this;
        }

        /**
         * A neutral click dismisses the dialog first and then calls the listener with
         * BUTTON_NEUTRAL; empty text leaves the button unconfigured, and a color of 0 keeps the
         * default text color.
         */
        public Builder setNeutralButton(CharSequence text, int color, OnClickListener listener)
        {
            P.neutralText = text;
            P.neutralListener = listener;
            P.neutralColor = color;
            return this;
        }

        /**
         * Only takes effect when a title is set, because apply forces this flag to false for a
         * null title.
         */
        public Builder setShowTitle(boolean isShow)
        {
            P.showTitle = isShow;
            return this;
        }

        /**
         * A non-null message selects the message layout in apply and takes precedence over items,
         * so list items are not shown while a message is set.
         */
        public Builder setMessage(CharSequence s)
        {
            P.message = s;
            return this;
        }

        /**
         * 独立设置一个negative按钮
         * @param text	文字，如果为空,则程序会将这个按钮隐藏
         * @param color	字体颜色
         * @param listener	处理事件，在dialog关闭后调用
         */
        public Builder setNegativeButton(CharSequence text, int color, OnClickListener listener)
        {
            P.negativeText = text;
            P.negativeListener = listener;
            // A color of 0 leaves the layout's text color unchanged.
            P.negativeColor = color;
            return this;
        }

        /**
         * Unlike create(), this also resizes the window: applyWindowParams runs after
         * dialog.show(), while dialogs built with create() alone keep the theme's window size.
         */
        public Dialog show() {
            final Dialog dialog = create();
            dialog.show();
            applyWindowParams(dialog);
            return dialog;
        }

        /**
         * If checkedItems is null or shorter than items, it is replaced by a fresh all-false array
         * sized to items. For example, three items with a two-element array give new boolean[3],
         * and the passed values are dropped. Otherwise the caller's array itself is stored, and
         * clicks toggle entries in it, so the caller can read the current checks from it. When
         * items is null, checkedItems is stored as passed.
         */
        public Builder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems,
                                           CheckedItemClickListener listener)
        {
            P.items = items;
            P.checkedItemListener = listener;
            P.checkedItems = checkedItems;
            if (P.items != null && (P.checkedItems == null
                    || P.checkedItems.length < P.items.length))
                P.checkedItems = new boolean[P.items.length];
            P.multiChoice = true;
            return this;
        }

        /**
         * Creates a {@link Dialog} with the arguments supplied to this builder. It does not
         * {@link Dialog#show()} the Dialog. This allows the user to do any extra processing
         * before displaying the Dialog. Use {@link #show()} if you don't have any other processing
         * to do and want this to be created and displayed.
         */
        public Dialog create()
        {
            final CN21CustomDialog dialog = new CN21CustomDialog(P.context, P.theme);
            P.apply(dialog);
            // cancelable starts true in AlertParams, so by default both Back and a touch outside
            // the window cancel the dialog.
            dialog.setCancelable(P.cancelable);
            if (P.cancelable) {
                dialog.setCanceledOnTouchOutside(true);
            }
            dialog.setOnCancelListener(P.cancelListener);
            dialog.setOnDismissListener(P.dismissListener);
            if (P.keyListener != null) {
                dialog.setOnKeyListener(P.keyListener);
            }
            return dialog;
        }

        /**
         * Replaces the theme's window size with a fixed width taken in pixels from the dialogWidth
         * dimension, a height that wraps the content, and zero margins.
         */
        private void applyWindowParams(Dialog dialog) {
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.width = context.getResources().getDimensionPixelSize(DimenRes.dialogWidth); // 设置宽度
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.horizontalMargin = 0;
            lp.verticalMargin = 0;
            dialog.getWindow().setAttributes(lp);

        }
    }

    /**
     * Called after the clicked row's checked state has been toggled, so isChecked is the new
     * state; the dialog stays open.
     */
    public interface CheckedItemClickListener
    {
        void onCheckedItemClick(AdapterView<?> adapter, View view,
                                int position, long id, boolean isChecked, Dialog dialog);
    }

    /**
     * Called before the dialog is dismissed, or before the position is recorded when
     * keepOpenOnClick is set, so the listener can still use the dialog.
     */
    public interface ItemClickListener
    {
        void onItemClick4(AdapterView<?> adapter, View view, int position,
                          long id, Dialog dialog);
    }

    /**
     * Holds the builder settings together with the inflated content view and list adapter, which
     * apply and setupListView create and share.
     */
    static class AlertParams
    {
        public final Context context;
        public final LayoutInflater inflater;

        public CharSequence title;
        public int titleColor;
        public CharSequence message;
        public CharSequence positiveText;
        public OnClickListener positiveListener;
        public int positiveColor;
        public CharSequence negativeText;
        public OnClickListener negativeListener;
        public int negativeColor;
        public CharSequence neutralText;
        public OnClickListener neutralListener;
        public int neutralColor;
        public boolean cancelable;
        public OnCancelListener cancelListener;
        public OnDismissListener dismissListener;
        public OnKeyListener keyListener;
        public boolean showTitle = true;
        public CharSequence[] items;
        /**
         * Index of the item checked at start; -1 means none.
         */
        public int checkedItem = -1;
        /**
         * Row whose radio button SingleChoiceAdapter shows as checked. It starts from checkedItem
         * and follows clicks while the dialog stays open.
         */
        public int selectedItem = -1;
        public boolean[] checkedItems;
        public boolean multiChoice;
        public boolean keepOpenOnClick;
        public CheckedItemClickListener checkedItemListener;
        public ItemClickListener itemClickListener;
        public AdapterView.OnItemSelectedListener itemSelectedListener;
        /**
         * One distinct bit per button, OR-ed into buttonlayoutflag in apply and decoded again by
         * countButtons.
         */
        int positiveFlag = 1;
        int negativeFlag = 1 << 1;
        int neutralFlag = 1 << 2;

        public int theme = MiscRes.dialogTheme;

        /**
         * Created by setupListView and also used by its click handlers to redraw the rows.
         */
        private ListAdapter listAdapter;
        private View contentView;

        public AlertParams(Context context)
        {
            this.context = context;
            this.cancelable = true;
            this.inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Depends on contentView from apply, so it can only run after the list layout is inflated.
         * If the list view is missing, the adapter and the listeners are skipped.
         */
        private void setupListView(final Dialog dialog)
        {
            final ListView listView = (ListView) contentView
                    .findViewById(IdRes.dialogList);
            if (multiChoice)
            {
                // Rows are recycled, so getView sets the checkbox on every bind, checked or
                // unchecked, from checkedItems instead of keeping what the reused row showed.
                listAdapter = new ArrayAdapter<CharSequence>(context,
                        LayoutIds.multiChoiceItem, IdRes.itemText, items)
                {
                    @Override
                    public View getView(int position, View convertView,
                                        ViewGroup parent)
                    {
                        View view = super.getView(position, convertView,
                                parent);
                        CheckBox cb_item = (CheckBox) view
                                .findViewById(IdRes.itemCheckBox);
                        if (checkedItems[position])
                        {
                            // Checked rows are also pushed into the ListView's own checked state;
                            // unchecked rows leave that state as it was.
                            listView.setItemChecked(position, true);
                            cb_item.setChecked(true);
                        }
                        else
                        {
                            cb_item.setChecked(false);
                        }
                        return view;
                    }
                };

            }
            else
            {
                int id = LayoutIds.singleChoiceItem;
                if (keepOpenOnClick)
                {// 设置点击时状态保持， 有一个自己的布局， 不用系统默认的。
                    id = LayoutIds.singleChoiceItemKeepOpen;
                }
                // The adapter reads selectedItem from this params object on every row bind, so
                // changing selectedItem and notifying the adapter moves the radio check.
                listAdapter = new SingleChoiceAdapter(context, id, IdRes.itemText,
                        items, this);
            }
            if (listView != null && listAdapter != null)
            {
                listView.setAdapter(listAdapter);
                listView.setEnabled(true);
                // selectedItem starts at checkedItem so the radio state matches the ListView's
                // checked row. For example, checkedItem 2 checks the third row and scrolls to it,
                // while -1 leaves every row unchecked.
                selectedItem = checkedItem;
                if (checkedItem > -1)
                {
                    listView.setItemChecked(checkedItem, true);
                    listView.setSelection(checkedItem);
                }

            }
            // Only one click path is installed: when both are set, the item click listener wins
            // over the checked-item listener.
            if (listView != null && itemClickListener != null)
            {// 设置item的点击事件
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id)
                    {
                        // The listener runs first; then the dialog is either dismissed or the
                        // position is recorded as selected, and notifyDataSetChanged redraws the
                        // rows so the radio buttons follow selectedItem.
                        itemClickListener.onItemClick4(parent,
                                view, position, id, dialog);
                        if (!keepOpenOnClick)
                        {
                            dialog.dismiss();
                        } else
                        {
                            selectedItem = position;
                        }
                        ((ArrayAdapter) listAdapter)
                                .notifyDataSetChanged();

                    }
                });
            } else if (listView != null && checkedItemListener != null)
            {
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {

                    @Override
                    public void onItemClick(AdapterView<?> parent,
                                            View view, int position, long id)
                    {
                        // The entry is toggled before the listener is called, so an unchecked row
                        // becomes true and the listener receives true.
                        checkedItems[position] = !checkedItems[position];
                        checkedItemListener.onCheckedItemClick(parent,
                                view, position, id, checkedItems[position], dialog);
                        ((ArrayAdapter) listAdapter)
                                .notifyDataSetChanged();

                    }
                });
            }
            if (listView != null && itemSelectedListener != null)
            {
                listView
                        .setOnItemSelectedListener(itemSelectedListener);
            }
        }

        /**
         * Apply the arguments to the dialog
         * @param dialog
         */
        public void apply(final Dialog dialog)
        {
            // A non-null message picks the message layout; otherwise the list layout is used, even
            // when there are no items.
            if (message != null)
            {
                contentView = inflater.inflate(LayoutIds.messageDialog, null);
            } else
            {
                contentView = inflater.inflate(LayoutIds.listDialog, null);
            }
            // If inflation yields null, the dialog is left without content and none of the
            // settings below are applied.
            if (contentView == null)
                return;
            dialog.setContentView(contentView);
            TextView tv_title = (TextView) contentView.findViewById(IdRes.dialogTitle);
            // A null title forces showTitle off, which overrides setShowTitle(true).
            if (title != null)
            {
                tv_title.setText(title);
            }else{
                showTitle = false;
            }
            if(titleColor != 0){
                tv_title.setTextColor(titleColor);
            }
            if (showTitle)
            {
                tv_title.setVisibility(View.VISIBLE);
            } else
            {
                tv_title.setVisibility(View.GONE);
            }

            // mWidthTotal adds up the text widths of the non-empty buttons, all measured with the
            // positive button's paint, and buttonlayoutflag records which buttons exist. For
            // example, positive plus neutral give 1 | 4 = 5.
            float mWidthTotal = 0;
            Button btn_tmp = (Button) contentView.findViewById(IdRes.positiveButton);
            int buttonlayoutflag = 0;
            if (!TextUtils.isEmpty(positiveText))
            {
                mWidthTotal += measureButtonText(btn_tmp,
                        positiveText);
                buttonlayoutflag |= positiveFlag;

            }

            if (!TextUtils.isEmpty(negativeText))
            {
                mWidthTotal += measureButtonText(btn_tmp,
                        negativeText);
                buttonlayoutflag |= negativeFlag;
            }

            if (!TextUtils.isEmpty(neutralText))
            {
                mWidthTotal += measureButtonText(btn_tmp,
                        neutralText);
                buttonlayoutflag |= neutralFlag;
            }
            // With no buttons, both bars go away: the default bar is hidden and the stub is
            // removed.
            if (buttonlayoutflag == 0)
            {
                contentView.findViewById(IdRes.buttonBar).setVisibility(View.GONE);
                View v = contentView.findViewById(IdRes.buttonBarStub);
                ((ViewGroup) contentView).removeView(v);
            } else
            {

                if (fitsButtons(buttonlayoutflag, mWidthTotal))
                {// 按钮太宽： 删除默认的按钮栏，改用stub里的布局
                    View v = contentView.findViewById(IdRes.buttonBar);
                    ((ViewGroup) contentView).removeView(v);
                    v = contentView.findViewById(IdRes.buttonBarStub);
                    if (v instanceof ViewStub)
                    {
                        ((ViewStub) v).inflate();
                    }
                } else
                {
                    // There is room, so the default bar stays and the unused stub is removed.
                    View v = contentView.findViewById(IdRes.buttonBarStub);
                    ((ViewGroup) contentView).removeView(v);
                }

            }
            // The button lookups from here on run after the bar choice, so they find the buttons
            // by ID in whichever bar is left in the view tree.
            if (!TextUtils.isEmpty(positiveText))
            {
                Button btn_positive = (Button) contentView
                        .findViewById(IdRes.positiveButton);
                btn_positive.setText(positiveText);
                if (positiveColor != 0)
                    btn_positive.setTextColor(positiveColor);
                btn_positive.setVisibility(View.VISIBLE);
                btn_positive.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        // No dismiss here; closing the dialog is left to the listener.
                        if (positiveListener != null)
                            positiveListener.onClick(dialog, BUTTON_POSITIVE);
                    }
                });

                if ((buttonlayoutflag & negativeFlag) == 0)
                {// 如果没有右边的按钮需要重新设置。
                    RelativeLayout.LayoutParams btnlayoutparams = (RelativeLayout.LayoutParams) btn_positive
                            .getLayoutParams();
                    btnlayoutparams.setMargins(0, 0, 0, 0);
                    btn_positive.setLayoutParams(btnlayoutparams);
                }

            }
            if (!TextUtils.isEmpty(negativeText))
            {
                Button btn_negtive = (Button) contentView
                        .findViewById(IdRes.negativeButton);
                btn_negtive.setText(negativeText);
                if (negativeColor != 0)
                    btn_negtive.setTextColor(negativeColor);
                btn_negtive.setVisibility(View.VISIBLE);
                btn_negtive.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        // Dismissal comes before the listener, so the listener runs on a dialog
                        // that is already dismissed.
                        dialog.dismiss();
                        if (negativeListener != null)
                            negativeListener.onClick(dialog, BUTTON_NEGATIVE);
                    }
                });
            }
            if (!TextUtils.isEmpty(neutralText))
            {
                Button btn_neutral = (Button) contentView
                        .findViewById(IdRes.neutralButton);
                btn_neutral.setText(neutralText);
                if (neutralColor != 0)
                    btn_neutral.setTextColor(neutralColor);
                btn_neutral.setVisibility(View.VISIBLE);
                btn_neutral.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                        if (neutralListener != null)
                            neutralListener.onClick(dialog, BUTTON_NEUTRAL);
                    }
                });
                if ((buttonlayoutflag & (negativeFlag | positiveFlag)) == 0)
                {// 如果没有右边和左边的按钮需要重新设置。
                    RelativeLayout.LayoutParams btnlayoutparams = (RelativeLayout.LayoutParams) btn_neutral
                            .getLayoutParams();
                    btnlayoutparams.setMargins(0, 0, 0, 0);
                    btn_neutral.setLayoutParams(btnlayoutparams);
                }
            }
            // Message and list never appear together: items are set up only when message is null.
            if (message != null)
            {
                TextView tv_message = (TextView) contentView
                        .findViewById(IdRes.dialogMessage);
                tv_message.setText(message);

            } else if (items != null)
            {
                setupListView(dialog);
            }
        }

        /**
         * Returns the text width in pixels from the button's paint, or 0 for a missing button or
         * empty text, so absent buttons add nothing to the total.
         */
        private float measureButtonText(Button btn, CharSequence text)
        {
            if (btn == null)
                return 0;
            if (TextUtils.isEmpty(text))
                return 0;
            TextPaint paint = btn.getPaint();
            return paint.measureText(text.toString());
        }

        // true when two or more buttons are too wide to share the default button bar
        private boolean fitsButtons(int buttonflags, float textlength)
        {
            // The needed width is a side margin on both sides of each button, a center margin
            // between neighbours, plus the text widths. It is compared with the dialog width minus
            // both paddings and 60 more pixels.
            int count = countButtons(buttonflags);
            if (count < 2)
            {// fewer than 2 buttons keep the default bar
                return false;
            }
            // caculate the margin
            float rightmargin = context.getResources().getDimension(
                    DimenRes.buttonSideMargin);
            float totallength = rightmargin * 2 * count;

            // ok,caculate the center margin
            float centermargin = context.getResources().getDimension(
                    DimenRes.buttonCenterMargin);
            // Example with side 10, center 20, dialogWidth 600, padding 24 and 300 of text for two
            // buttons: 10*2*2 + 1*20 + 300 = 360 against 600 - 48 - 60 = 492, so the result is
            // false and the default bar is kept.
            totallength += (count - 1) * centermargin;

            if (totallength + textlength >= context.getResources()
                    .getDimensionPixelSize(DimenRes.dialogWidth)
                    - context.getResources().getDimensionPixelSize(
                    DimenRes.dialogPadding) * 2 - 60)
            {
                return true;
            }
            return false;

        }

        private int countButtons(int flag)
        {
            // Each flag bit is shifted down to 0 or 1 and the results are summed; for example,
            // flag 5 (positive and neutral) gives 1 + 0 + 1 = 2.
            int count = flag & positiveFlag;
            count += (flag & negativeFlag) >> 1;
            count += (flag & neutralFlag) >> 2;
            return count;
        }
    }

    /**
     * 带√的选择列表
     */
    private static class SingleChoiceAdapter extends ArrayAdapter<CharSequence>
    {
        /**
         * Shared with AlertParams, whose selectedItem decides which row shows a checked radio
         * button.
         */
        AlertParams params;

        public SingleChoiceAdapter(Context context, int layoutid, int spareid,
                                   CharSequence[] items, AlertParams param)
        {
            super(context, layoutid, spareid, items);
            params = param;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Every bound row gets its radio button set from params.selectedItem, checked or
            // unchecked, so recycled rows never keep a stale check; rows without a radio button
            // are left alone.
            View view = super.getView(position, convertView, parent);
            View v = view.findViewById(IdRes.itemRadioButton);
            if (v != null)
            {
                if (params.selectedItem == (position))
                    ((RadioButton) v).setChecked(true);
                else
                    ((RadioButton) v).setChecked(false);
            }
            return view;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public boolean hasStableIds()
        {
            return true;
        }
    }
}
