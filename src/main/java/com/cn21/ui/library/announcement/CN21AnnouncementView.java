/*
 * Inflates the common_layout_announcement layout into itself, then fills its text, logo and
 * background from styled attributes. Each image or background is taken as a resource when one is
 * referenced and as a colour otherwise.
 */
package com.cn21.ui.library.announcement;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cn21.ui.library.R;
import com.cn21.ui.library.StyleableAttrs;

public class CN21AnnouncementView extends RelativeLayout {
    private View view;
    private TextView textView;
    private ImageView imageView;
    private String text;
    private int imageResId;
    private int imageColor;
    private int backgroundColor;
    private int background;
    public CN21AnnouncementView(Context context) {
        this(context, null);
    }

    public CN21AnnouncementView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public CN21AnnouncementView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.ANNOUNCEMENT_ATTRS, defStyleAttr, 0);
        text = a.getString(StyleableAttrs.CN21AnnouncementLayout_cn21Text);

        // -1 marks that cn21ImageSrc is not a resource reference, so it is read as a colour with
        // common_yellow as the default.
        imageResId = a.getResourceId(StyleableAttrs.CN21AnnouncementLayout_cn21ImageSrc, -1);
        if(imageResId == -1){
            imageColor = a.getColor(StyleableAttrs.CN21AnnouncementLayout_cn21ImageSrc, getResources().getColor(R.color.common_yellow));
        }

        // cn21Background follows the same rule: a drawable reference wins, otherwise a colour,
        // again defaulting to common_yellow.
        background = a.getResourceId(StyleableAttrs.CN21AnnouncementLayout_cn21Background, -1);
        if(background == -1){
            backgroundColor = a.getColor(StyleableAttrs.CN21AnnouncementLayout_cn21Background, getResources().getColor(R.color.common_yellow));
        }

        a.recycle();

        // With this as the root, the layout is attached here and inflate returns this view, so the
        // background calls below set this view's own background.
        view = LayoutInflater.from(context).inflate(R.layout.common_layout_announcement,this);
        // The layout must contain views with the ids text and logo, or these lookups return null.
        textView = (TextView)findViewById(R.id.text);
        imageView = (ImageView)findViewById(R.id.logo);

        textView.setText(text);

        if(imageResId != -1){
            imageView.setImageResource(imageResId);
        }else{
            imageView.setImageDrawable(new ColorDrawable(imageColor));
        }

        if(background != -1){
            view.setBackgroundResource(background);
        }else {
            view.setBackgroundColor(backgroundColor);
        }
    }

}
