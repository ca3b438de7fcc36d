/*
 * Builds a dialog with a title, a subtitle, a message and up to two buttons. Builder setters fill
 * this file's AlertParams. create() builds a CN21CustomDialog, lets apply inflate the layout and
 * bind text, visibility and button clicks, and then sets cancel behavior and listeners. show()
 * calls create(), shows the dialog and only then sets the window size. The layout gets content
 * only when a message is set.
 */
package com.cyrovio.mailapp.view.CN21.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrovio.mailapp.DimenRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.MiscRes;

/**
 * Builder.create() below returns a CN21CustomDialog, not an instance of this class.
 */
public class CustomIOSDialog extends Dialog
{
    public CustomIOSDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final AlertParams P;
        private Context context;
        public Builder(Context ctx) {
            P = new AlertParams(ctx);
            this.context = ctx;
        }

        public Builder setShowSubtitle(boolean show){
            P.showSubtitle = show;
            return this;
        }

        /**
         * Alternative spelling that delegates to setShowSubtitle.
         */
        public Builder setShowSubTitle(boolean show) {
            return setShowSubtitle(show);
        }

        /**
         * Alternative spelling that delegates to setSubtitle.
         */
        public Builder setSubTitle(CharSequence subtitle) {
            return setSubtitle(subtitle);
        }

        /**
         * Ignored when no title is set, since apply then forces showTitle off.
         */
        public Builder setShowTitle(boolean show) {
            P.showTitle = show;
            return this;
        }
        public Builder setTitle(CharSequence title) {
            P.title = title;
            return this;
        }
        /**
         * Required for any content, because apply inflates the layout only when the message is
         * non-null.
         */
        public Builder setMessage(CharSequence msg) {
            P.message = msg;
            return this;
        }
        public Builder setSubtitle(CharSequence subtitle) {
            P.subtitle = subtitle;
            return this;
        }
        /**
         * A negative click dismisses the dialog before calling the listener with BUTTON_NEGATIVE;
         * empty text leaves the button unconfigured.
         */
        public Builder setNegativeButton(CharSequence text,
                                         android.content.DialogInterface.OnClickListener listener) {
            P.negativeText = text;
            P.negativeListener = listener;
            return this;
        }
        /**
         * A positive click does not dismiss; the listener gets BUTTON_POSITIVE and must close the
         * dialog itself if wanted.
         */
        public Builder setPositiveButton(CharSequence text,
                                         android.content.DialogInterface.OnClickListener listener) {
            P.positiveText = text;
            P.positiveListener = listener;
            return this;
        }
        public Dialog create() {
            // The dialog class is CN21CustomDialog, but this file's AlertParams supplies the
            // content.
            final CN21CustomDialog dialog = new CN21CustomDialog(P.context, P.theme);
            P.apply(dialog);
            dialog.setCancelable(P.cancelable);
            // cancelable starts true, so Back and touches outside the window cancel the dialog by
            // default.
            if (P.cancelable) {
                dialog.setCanceledOnTouchOutside(true);
            }
            dialog.setOnCancelListener(P.cancelListener);
            dialog.setOnDismissListener(P.dismissListener);
            return dialog;
        }
        public Dialog show() {
            final Dialog dialog = create();
            dialog.show();
            applyWindowParams(dialog);
            return dialog;
        }
        /**
         * Sets the width from dialogWidth, wraps the height and zeroes the margins. It is called
         * from show() after the dialog is shown, so dialogs from create() alone keep the theme's
         * size.
         */
        private void applyWindowParams(Dialog dialog)
        {
            WindowManager.LayoutParams lp = dialog
                    .getWindow().getAttributes();
            lp.width = context.getResources().getDimensionPixelSize(DimenRes.dialogWidth);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.horizontalMargin = 0;
            lp.verticalMargin = 0;
            dialog.getWindow().setAttributes(lp);
        }
    }

    static class AlertParams {
        public final Context context;
        public final LayoutInflater inflater;
        public CharSequence title;
        public CharSequence subtitle;
        public CharSequence message;
        public CharSequence positiveText;
        public DialogInterface.OnClickListener positiveListener;
        public CharSequence negativeText;
        public DialogInterface.OnClickListener negativeListener;
        public boolean cancelable;
        public DialogInterface.OnCancelListener cancelListener;
        public DialogInterface.OnDismissListener dismissListener;
        /**
         * Boxed Booleans that default to true; apply sets each one to false when the matching text
         * is null.
         */
        public Boolean showTitle = true;
        public Boolean showSubtitle = true;
        public int theme = MiscRes.dialogTheme;

        private View view;


        /**
         * One bit per button; apply combines them and reads back only the negative bit.
         */
        int positiveFlag = 1;
        int negativeFlag = 1 << 1;

        public AlertParams(Context context){
            this.context = context;
            this.cancelable = true;
            this.inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Apply the arguments to the dialog
         * @param dialog
         */
        public void apply(final Dialog dialog)
        {
            // Only a message triggers inflation; without one, view stays null and the early return
            // leaves the dialog with no content view.
            if (message != null)
            {
                view = inflater.inflate(LayoutIds.iosDialog, null);
            } 
            if (view == null)
                return;
            dialog.setContentView(view);
            TextView tv_title = (TextView) view.findViewById(IdRes.dialogTitle);
            TextView tv_subtitle = (TextView) view.findViewById(IdRes.dialogSubtitle);
            // A null title or subtitle forces its show flag off, hiding that view even if showing
            // it was requested.
            if (title != null)
            {
                tv_title.setText(title);
            }else{
                showTitle = false;
            }
            

            if (showTitle)
            {
                tv_title.setVisibility(View.VISIBLE);
            } else
            {
                tv_title.setVisibility(View.GONE);
            }
            if (subtitle != null)
            {
                tv_subtitle.setText(subtitle);
            }else{
                showSubtitle = false;
            }
            

            if (showSubtitle)
            {
                tv_subtitle.setVisibility(View.VISIBLE);
            } else
            {
                tv_subtitle.setVisibility(View.GONE);
            }
            Button btn_tmp = (Button) view.findViewById(IdRes.positiveButton);
            // buttonlayoutflag records which buttons have text; it is read later to reset the
            // positive button's margins when there is no negative button.
            int buttonlayoutflag = 0;
            if (!TextUtils.isEmpty(positiveText))
            {
                measureButtonText(btn_tmp, positiveText);
                buttonlayoutflag |= positiveFlag;
            }

            if (!TextUtils.isEmpty(negativeText))
            {
                measureButtonText(btn_tmp, negativeText);
                buttonlayoutflag |= negativeFlag;
            }
            if (!TextUtils.isEmpty(positiveText))
            {
                Button btn_positive = (Button) view
                        .findViewById(IdRes.positiveButton);
                btn_positive.setText(positiveText);
                
                btn_positive.setVisibility(View.VISIBLE);
                btn_positive.setOnClickListener(new View.OnClickListener()
                {
                    
                    @Override
                    public void onClick(View v)
                    {
                        if (positiveListener != null)
                            positiveListener.onClick(dialog,
                                    DialogInterface.BUTTON_POSITIVE);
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
                Button btn_negtive = (Button) view
                        .findViewById(IdRes.negativeButton);
                btn_negtive.setText(negativeText);
                
                btn_negtive.setVisibility(View.VISIBLE);
                btn_negtive.setOnClickListener(new View.OnClickListener()
                {
                    
                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                        if (negativeListener != null)
                            negativeListener.onClick(dialog,
                                    DialogInterface.BUTTON_NEGATIVE);
                    }
                });
            }
            if (message != null)
            {
                TextView tv_message = (TextView) view
                        .findViewById(IdRes.dialogMessage);
                tv_message.setText(message);
                
            } 
        }
        /**
         * Returns the text width in pixels from the button's paint, or 0 for a missing button or
         * empty text.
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
    }

}
