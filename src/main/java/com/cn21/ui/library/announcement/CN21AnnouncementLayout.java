/*
 * Builds an announcement banner in code: a yellow-tinted strip with a close button pinned right, a
 * rounded icon on the left and two lines of text between them. The text, the icon image or colour,
 * and whether the icon shows come from styled attributes read once in the constructor. Clicking
 * the close button hides the whole banner.
 */
package com.cn21.ui.library.announcement;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cloudapm.agent.android.instrumentation.UiEventCollector;
import com.cn21.ui.library.R;
import com.cn21.ui.library.StyleableAttrs;

public class CN21AnnouncementLayout extends RelativeLayout implements View.OnClickListener{

    private TextView textView;
    private ImageView imageView;
    private String text;
    private int imageResId;
    private int imageColor;
    private boolean showImage;
    public CN21AnnouncementLayout(Context context) {
        this(context,null);
    }

    public CN21AnnouncementLayout(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public CN21AnnouncementLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // When cn21ImageSrc is not a resource reference, getResourceId returns -1 and the same
        // attribute is read as a colour, defaulting to common_yellow. A drawable reference is used
        // as the image instead.
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.ANNOUNCEMENT_ATTRS, defStyleAttr,0);
        text = a.getString(StyleableAttrs.CN21AnnouncementLayout_cn21Text);
        imageResId = a.getResourceId(StyleableAttrs.CN21AnnouncementLayout_cn21ImageSrc, -1);
        // The icon shows unless cn21HasIV is set to false.
        showImage = a.getBoolean(StyleableAttrs.CN21AnnouncementLayout_cn21HasIV,true);
        if(imageResId == -1){
            imageColor = a.getColor(StyleableAttrs.CN21AnnouncementLayout_cn21ImageSrc, getResources().getColor(R.color.common_yellow));
        }
        // Recycled only after every attribute has been read, since the array cannot be used
        // afterwards.
        a.recycle();

        this.setBackgroundColor(getResources().getColor(R.color.common_yellow80));

        ImageView close = new ImageView(getContext());
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(getResources().getDimensionPixelOffset(R.dimen.common_announcement_close),
                getResources().getDimensionPixelOffset(R.dimen.common_announcement_close));
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeParams.leftMargin = getResources().getDimensionPixelOffset(R.dimen.common_announcement_close_left_margin);
        // Top and right margins share one dimension; the left margin separates the button from the
        // text.
        closeParams.topMargin = closeParams.rightMargin = getResources().getDimensionPixelOffset(R.dimen.common_announcement_close_top_right_margin);

        close.setLayoutParams(closeParams);
        close.setImageResource(R.drawable.common_photo_close);
        // The id lets the text's LEFT_OF rule and onClick find this button.
        close.setId(R.id.common_announcement_close);
        close.setOnClickListener(this);
        close.setScaleType(ImageView.ScaleType.FIT_CENTER);

        RoundCornerImageView iv = new RoundCornerImageView(getContext());
        RelativeLayout.LayoutParams ivParams = new RelativeLayout.LayoutParams(
                getResources().getDimensionPixelOffset(R.dimen.common_announcement_icon_width_height),
                getResources().getDimensionPixelOffset(R.dimen.common_announcement_icon_width_height));
        int margin = getResources().getDimensionPixelOffset(R.dimen.common_announcement_icon_margin);
        // The icon gets no right margin; the text's own left margin provides that gap.
        ivParams.bottomMargin = ivParams.topMargin = ivParams.leftMargin = margin;
        iv.setLayoutParams(ivParams);

        if(imageResId != -1){
            iv.setImageResource(imageResId);
        }else {
            iv.setImageDrawable(new ColorDrawable(imageColor));
        }
        // The text's RIGHT_OF rule anchors to this id.
        iv.setId(R.id.common_announcement_icon);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView = iv;
        if(!showImage){
            // A GONE icon stays in the view tree but takes no space.
            imageView.setVisibility(View.GONE);
        }

        TextView tv = new TextView(getContext());
        RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The text matches the parent but is bounded by these rules, so it spans the space between
        // the icon and the close button.
        tvParams.addRule(RelativeLayout.LEFT_OF,R.id.common_announcement_close);
        tvParams.addRule(RelativeLayout.RIGHT_OF,R.id.common_announcement_icon);
        tvParams.leftMargin = getResources().getDimensionPixelOffset(R.dimen.common_announcement_text_left_margin);
        tv.setLayoutParams(tvParams);
        tv.setTextColor(getResources().getColor(R.color.common_pale_red));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.common_announcement_text_size));
        tv.setGravity(Gravity.CENTER_VERTICAL);
        // Two fixed lines with an ellipsis at the end, so longer text is cut off rather than
        // growing the banner.
        tv.setLines(2);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setText(text);
        textView = tv;

        this.addView(close);
        if(imageView != null){
            this.addView(imageView);
        }
        this.addView(textView);
    }

    @Override
    public void onClick(View v) {
        // The clicked view is passed to UiEventCollector before it is handled here.
        UiEventCollector.callOnClick(v);
        if(v.getId() == R.id.common_announcement_close){
            // Hides the whole banner, not just the button, and frees its space.
            this.setVisibility(View.GONE);
        }
    }
}
