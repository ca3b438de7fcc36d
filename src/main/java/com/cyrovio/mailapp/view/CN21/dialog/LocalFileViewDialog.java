/*
 * Builds and shows a dialog anchored at the bottom of the screen that describes one local file: an
 * optional title, the file's name, icon and formatted size, and a list of tappable actions.
 * Callers fill a Builder, and then build() or show() constructs the dialog. Construction at once
 * inflates the layout, wraps it in a Dialog, binds the title, file info and list from the
 * Builder's fields, attaches the dismiss callback and shows the window. Builder fields are read
 * only during that setup, so setting them again later does not rebind the visible views. Tapping
 * an item reports its row position and closes the dialog.
 */
package com.cyrovio.mailapp.view.CN21.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cn21.android.utils.FileIconHelper;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.StyleRes;
import com.fsck.k9.helper.SizeFormatter;

import java.util.List;

public class LocalFileViewDialog
{
    private ItemClickListener itemClickListener;
    private CancelListener cancelListener;
    private Context context;
    /**
     * Created in setupDialog. Later steps need it (the dismiss listener, the window attributes and
     * dismissing on a tap), so setupDialog must run before them.
     */
    private Dialog dialog;
    private Builder builder;

    /**
     * Only stores the arguments. Nothing is shown until create() runs, and Builder.build calls it.
     */
    protected LocalFileViewDialog(Context context, Builder builder)
    {
        this.context = context;
        this.builder = builder;
    }

    /**
     * Shows the title row with the Builder's title, or hides it with GONE so it takes no space
     * when the title is null or empty.
     */
    private void bindTitle(View view)
    {
        LinearLayout titleLayout = (LinearLayout)view.findViewById(IdRes.dialogTitleLayout);
        TextView titleText = (TextView)view.findViewById(IdRes.dialogTitle);
        if (!TextUtils.isEmpty(this.builder.title))
        {
            titleLayout.setVisibility(View.VISIBLE);
            titleText.setText(this.builder.title);
        }
        else
        {
            titleLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates with no parent, so the Dialog becomes the view's parent through setContentView. If
     * inflation throws, the trace is printed and null is returned.
     */
    private View inflateContentView()
    {
        View view = null;
        try
        {
        	view = LayoutInflater.from(context).inflate(LayoutIds.localFileViewDialog, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return view;
        }
        return view;
    }

    /**
     * The subtitle serves as the file name. When it is empty the whole info block is hidden, but
     * the icon, name and size are still written into the hidden views. The title row gets the same
     * rule as in bindTitle.
     */
    private void bindContent(View view)
    {
        LinearLayout titleLayout = (LinearLayout)view.findViewById(IdRes.dialogTitleLayout);
        TextView titleText = (TextView)view.findViewById(IdRes.dialogTitle);
        LinearLayout fileInfoLayout = (LinearLayout)view.findViewById(IdRes.fileInfoLayout);
        fileInfoLayout.setVisibility(TextUtils.isEmpty(this.builder.subtitle) ? View.GONE : View.VISIBLE);
        ImageView fileIcon = (ImageView)view.findViewById(IdRes.fileIcon);
        TextView fileNameText = (TextView)view.findViewById(IdRes.fileName);
        TextView fileSizeText = (TextView)view.findViewById(IdRes.fileSize);

        if (!TextUtils.isEmpty(this.builder.title))
        {
            titleLayout.setVisibility(View.VISIBLE);
            titleText.setText(this.builder.title);
        }
        else
        {
            titleLayout.setVisibility(View.GONE);
        }
        // The icon is chosen from the name string passed here, not from the file's contents.
        FileIconHelper.setFileIcon(fileIcon, this.builder.subtitle);
        fileNameText.setText(this.builder.subtitle);
        // fileSize is a long byte count and stays 0 if the Builder never set it.
        fileSizeText.setText(SizeFormatter.formatSize(this.context, this.builder.fileSize));
    }

    /**
     * The order matters: setupDialog creates the Dialog that showAtBottom then sizes and shows.
     * The dialog is therefore visible as soon as this method returns.
     */
    LocalFileViewDialog create()
    {
        setupDialog(inflateContentView());
        showAtBottom();
        return this;
    }

    private void bindList(View view)
    {
        this.itemClickListener = this.builder.itemClickListener;
        ListView listView = (ListView)view.findViewById(IdRes.dialogList);
        // The adapter gets the Builder's item and icon lists as they were set, without copies.
        listView.setAdapter(new CN21BottomListDialog.ListAdapter2(this.context, this.builder.items, this.builder.itemIcons));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id)
            {
                // With no listener, a tap does nothing and the dialog stays open.
                if (LocalFileViewDialog.this.itemClickListener != null)
                {
                    LocalFileViewDialog.this.itemClickListener.onItemSelected(position);
                    // Dismissing also fires the dismiss listener installed in setCancelListener.
                    // After a selection, CancelListener.onCancel therefore runs too, after
                    // onItemSelected.
                    LocalFileViewDialog.this.dialog.dismiss();
                }
            }
        });
    }

    protected void setupDialog(View view)
    {
        this.dialog = new Dialog(this.context, StyleRes.bottomDialogTheme);
        this.dialog.setContentView(view);
        // Tapping outside the dialog or pressing back also closes it, and both paths end in the
        // same dismiss listener.
        this.dialog.setCanceledOnTouchOutside(true);
        this.dialog.setCancelable(true);
        bindTitle(view);
        bindContent(view);
        bindList(view);
        setCancelListener(this.builder.cancelListener);
    }

    /**
     * The callback is attached as a dismiss listener rather than a cancel listener, so onCancel
     * runs on every close: back, an outside tap, or an item selection.
     */
    private void setCancelListener(CancelListener cancelListener)
    {
        this.cancelListener = cancelListener;
        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            public void onDismiss(DialogInterface dialogInterface)
            {
                if (LocalFileViewDialog.this.cancelListener != null)
                    LocalFileViewDialog.this.cancelListener.onCancel();
            }
        });
    }

    private void showAtBottom()
    {
        // The window attributes are available only once the Dialog exists, so this must follow
        // setupDialog.
        WindowManager.LayoutParams layoutParams = this.dialog.getWindow().getAttributes();
        // -2 is WRAP_CONTENT, -1 is MATCH_PARENT and 80 is Gravity.BOTTOM. The result is a
        // full-width sheet at the screen bottom, as tall as its content.
        layoutParams.height = -2;
        layoutParams.width = -1;
        layoutParams.gravity = 80;
        this.dialog.getWindow().setAttributes(layoutParams);
        this.dialog.show();
    }

    /**
     * Collects display values and callbacks, and each setter returns the Builder for chaining.
     * Anything left unset keeps its default: null strings, lists and listeners, and a size of 0.
     */
    public static class Builder
    {
        private String subtitle;
        private String title;
        private long fileSize;
        private List<Integer> itemIcons;
        private List<String> items;
        private Context context;
        private LocalFileViewDialog.ItemClickListener itemClickListener;
        private LocalFileViewDialog.CancelListener cancelListener;

        public Builder(Context context)
        {
            this.context = context;
        }

        public Builder setSubtitle(String subtitle)
        {
            this.subtitle = subtitle;
            return this;
        }

        public Builder setTitle(String title)
        {
            this.title = title;
            return this;
        }

        public Builder setFileSize(long fileSize)
        {
            this.fileSize = fileSize;
            return this;
        }

        public Builder setItems(List<String> items)
        {
            this.items = items;
            return this;
        }

        public Builder setItemIcons(List<Integer> itemIcons)
        {
            this.itemIcons = itemIcons;
            return this;
        }

        public Builder setItemClickListener(LocalFileViewDialog.ItemClickListener itemClickListener)
        {
            this.itemClickListener = itemClickListener;
            return this;
        }

        public Builder setCancelListener(LocalFileViewDialog.CancelListener cancelListener)
        {
            this.cancelListener = cancelListener;
            return this;
        }

        // The same settings under the names the reading screens use.
        public Builder setFileName(String fileName)
        {
            return setSubtitle(fileName);
        }

        public Builder setIcons(List<Integer> itemIcons)
        {
            return setItemIcons(itemIcons);
        }

        public Builder setOnItemClickListener(LocalFileViewDialog.ItemClickListener itemClickListener)
        {
            return setItemClickListener(itemClickListener);
        }

        /**
         * Wraps the single-method OnItemClickListener as an ItemClickListener, so both forms end
         * in the same stored callback.
         */
        public Builder setOnItemClickListener(final LocalFileViewDialog.OnItemClickListener listener)
        {
            return setItemClickListener(new LocalFileViewDialog.ItemClickListener()
            {
                @Override
                public void onItemSelected(int position)
                {
                    listener.onItemClick(position);
                }
            });
        }

        public Builder setOnCancelListener(LocalFileViewDialog.CancelListener cancelListener)
        {
            return setCancelListener(cancelListener);
        }

        /**
         * Same as build(), because constructing the dialog already shows it.
         */
        public LocalFileViewDialog show()
        {
            return build();
        }

        public LocalFileViewDialog build()
        {
            // The dialog keeps this Builder and reads its fields during create().
            LocalFileViewDialog dialog = new LocalFileViewDialog(this.context, this);
            dialog.create();
            return dialog;
        }
    }

    /**
     * Receives the zero-based position of the tapped row.
     */
    public static abstract interface ItemClickListener
    {
        public abstract void onItemSelected(int position);
    }

    public static interface OnItemClickListener
    {
        void onItemClick(int position);
    }

    public static abstract interface CancelListener
    {
        public abstract void onCancel();
    }
}
