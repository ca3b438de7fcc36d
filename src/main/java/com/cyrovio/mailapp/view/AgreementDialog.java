/*
 * Shows a non-cancelable agreement dialog whose agree button can be used only after the user ticks
 * a checkbox image. onCreate inflates the layout and builds the agreement text with tappable
 * phrases. It then wires the checkbox and its label to the same toggle and sizes the window from
 * the screen metrics. The agree button's enabled flag is the only record of whether the box is
 * ticked, so both toggles read it. Either button dismisses first and then reports the choice to
 * the listener given through setListener, if one is set.
 */
package com.cyrovio.mailapp.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.WebPageActivity;

/**
 * 用户协议弹窗
 */
public class AgreementDialog extends Dialog {

    /**
     * Optional receiver for the agree/disagree choice; while it is null the buttons only dismiss.
     */
    private AgreementListener listener;
    /**
     * Context from the constructor, used for resources, screen metrics and starting the page
     * opened by the link spans.
     */
    private Context context;

    public AgreementDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.agreementDialog);
        // Must run after setContentView, because it looks up the content TextView in the inflated
        // layout.
        setupAgreementText();
        TextView title = (TextView) findViewById(IdRes.dialogTitle);
        title.setText(context.getResources().getString(StringRes.agreementDialogTitle));
        final Button agreeButton = (Button) findViewById(IdRes.dialogPositiveButton);
        final ImageView checkBox = (ImageView) findViewById(IdRes.agreementCheckBox);

        // Tapping the label runs the same toggle as tapping the checkbox image, so either target
        // flips the state.
        TextView agreementText = (TextView) findViewById(IdRes.agreementCheckText);
        agreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Enabled means ticked: this branch unticks the box and disables the button, and
                // the else branch does the reverse.
                if (agreeButton.isEnabled()) {
                    checkBox.setImageResource(DrawableRes.checkboxUnchecked);//设置为未选定选择框
                    agreeButton.setTextColor(context.getResources().getColor(ColorRes.buttonTextDisabled));
                    agreeButton.setEnabled(false);//设置按钮为不可点击
                } else {
                    checkBox.setImageResource(DrawableRes.checkboxChecked);//设置为已选择的选择框
                    agreeButton.setTextColor(context.getResources().getColor(ColorRes.buttonTextEnabled));
                    agreeButton.setEnabled(true);//设置按钮可以点击
                }
            }
        });

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (agreeButton.isEnabled()) {
                    checkBox.setImageResource(DrawableRes.checkboxUnchecked);//设置为未选定选择框
                    agreeButton.setTextColor(context.getResources().getColor(ColorRes.buttonTextDisabled));
                    agreeButton.setEnabled(false);//设置按钮为不可点击
                } else {
                    checkBox.setImageResource(DrawableRes.checkboxChecked);//设置为已选择的选择框
                    agreeButton.setTextColor(context.getResources().getColor(ColorRes.buttonTextEnabled));
                    agreeButton.setEnabled(true);//设置按钮可以点击
                }
            }

        });

        // Dismiss is requested before the listener is told, so the callback runs with the dialog
        // already closing.
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onAgree();
                }
            }
        });

        Button disagreeButton = (Button) findViewById(IdRes.dialogNegativeButton);
        disagreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onDisagree();
                }
            }
        });
        // Neither an outside touch nor the back key closes the dialog, so it ends only through one
        // of the two buttons.
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);

        //设置长宽
        DisplayMetrics dm = new DisplayMetrics();
        dm = context.getResources().getDisplayMetrics();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Example: a 1080 x 1920 screen gives a width of 1080 minus dpToPx(38) and a height of
        // 1920 minus dpToPx(150).
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        params.width = width - CommonUtils.dpToPx(context, 38);//设置宽度
        params.height = height - CommonUtils.dpToPx(context, 150);//设置高度
        // Changes to params take effect only once they are written back through setAttributes.
        getWindow().setAttributes(params);
    }

    public void setListener(AgreementListener listener) {
        this.listener = listener;
    }

    /**
     * Exactly one of these is called per button press, after dismiss has been requested.
     */
    public interface AgreementListener {
        public void onAgree();
        public void onDisagree();
    }

    //点击用户协议，跳转到协议展示页面
    public class ServiceLinkSpan extends ClickableSpan {
        @Override
        public void onClick(View widget) {
            WebPageActivity.startWithNavigationBar(context,"https://api.mailservice.example/mailApi/client/service-proto/list.html",true,false);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Replaces the default link styling: the phrase is drawn in the link color and without
            // an underline.
            ds.setColor(Color.parseColor("#007aff"));
            ds.setUnderlineText(false);
        }
    }

    //设置弹窗里的文字
    private void setupAgreementText() {
        TextView textView = (TextView)this.findViewById(IdRes.agreementContent);
        // The text is built from three string resources: the full agreement text and the two
        // phrases that become links, each located by its first occurrence through indexOf.
        try {
            String text = context.getResources().getString(StringRes.agreementText);
            String serviceProtocol = context.getResources().getString(StringRes.serviceProtocol);
            // If a phrase is absent, indexOf returns -1 and the setSpan calls below throw
            // IndexOutOfBoundsException, which lands in the catch and shows the text without
            // links.
            int indexOfServiceProtocol = text.indexOf(serviceProtocol);
            String privacyPolicy = context.getResources().getString(StringRes.privacyPolicy);
            int indexOfPrivacyPolicy = text.indexOf(privacyPolicy);
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            // Base style for the whole text: size 13 with dip set to true, so the unit is
            // density-independent pixels, then a gray color; each link range also gets its own
            // color span.
            builder.setSpan(new AbsoluteSizeSpan(13, true), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ForegroundColorSpan grayForegroundColorSpan = new ForegroundColorSpan(Color.parseColor("#525252"));
            builder.setSpan(grayForegroundColorSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ForegroundColorSpan blueForegroundColorSpan = new ForegroundColorSpan(Color.parseColor("#007aff"));
            // The range is [start, start + length) with exclusive flags; for example, a phrase at
            // index 10 with length 6 covers characters 10 to 15.
            builder.setSpan(blueForegroundColorSpan, indexOfServiceProtocol,
                    indexOfServiceProtocol + serviceProtocol.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(Color.parseColor("#007aff")), indexOfPrivacyPolicy,
                    indexOfPrivacyPolicy + privacyPolicy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Two separate span objects are needed because attaching one span instance a second
            // time moves it rather than adding another range.
            ServiceLinkSpan serviceLinkSpan = new ServiceLinkSpan();
            ServiceLinkSpan privacyLinkSpan = new ServiceLinkSpan();
            //设置点击超链接后的行为
            builder.setSpan(serviceLinkSpan,indexOfServiceProtocol,
                    indexOfServiceProtocol + serviceProtocol.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(privacyLinkSpan,indexOfPrivacyPolicy,indexOfPrivacyPolicy + privacyPolicy.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // LinkMovementMethod passes taps on the text to the ClickableSpans; without it the
            // phrases would not respond.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(builder);
        } catch (Exception e) {
            // Fallback for any failure above: the same text resource, without styling or links.
            textView.setText(context.getResources().getString(StringRes.agreementText));
        }
    }

}
