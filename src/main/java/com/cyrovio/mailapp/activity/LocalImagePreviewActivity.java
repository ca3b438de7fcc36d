/*
 * Displays a list of image URIs as swipeable full-screen pages with a position counter. start()
 * packs the URIs into an intent extra, and initActivity reads them back. PreviewPagerAdapter
 * builds one page per URI and loads each image with Glide, while the page-change callback keeps
 * the counter in step with the pager.
 */
package com.cyrovio.mailapp.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.view.NavigationActionBar;

import java.util.ArrayList;

public class LocalImagePreviewActivity extends K9Activity implements ViewPager.OnPageChangeListener {


    private Context context;

    private LayoutInflater inflater;

    private NavigationActionBar navActionBar;

    /** 保存要预览的Image列表 */
    private ArrayList<Uri> imageUris;

    /** 图片数量 */
    private int imageCount = 0;

    /** 预览图片 */
    private ViewPager pager;

    /** 页面适配器 */
    private PreviewPagerAdapter pagerAdapter;

    /** 当前图片次序/总数 */
    private TextView pageCounter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.local_image_preview);

        initActivity();
    }

    private void initActivity() {
        context = this;
        inflater = LayoutInflater.from(context);

        navActionBar = (NavigationActionBar) findViewById(IdRes.navigation_bar);
        navActionBar.setTitle("");
        navActionBar.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Null when the extra is absent; imageCount then stays 0 and the adapter reports no pages.
        imageUris = (ArrayList<Uri>) getIntent().getSerializableExtra("image_previews_uri");
        if (imageUris != null) {
            imageCount = imageUris.size();
        }

        pager = (ViewPager) findViewById(IdRes.preview_pager);
        pagerAdapter = new PreviewPagerAdapter();
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(this);

        pageCounter = (TextView) findViewById(IdRes.page_counter);
        // The counter shows only for two or more images, starting at "1/n"; a single image or none
        // hides it.
        if (imageCount > 1) {
            pageCounter.setText("1/" + imageCount);
        } else {
            pageCounter.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Positions are zero-based, so the third of five pages shows "3/5".
        pageCounter.setText((position + 1) + "/" + imageCount);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    class PreviewPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return imageUris != null ? imageUris.size() : 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page inflates the item layout, has Glide load its URI into the image view, and
            // is added to the container; the view itself serves as the page key.
            View view = inflater.inflate(LayoutIds.local_image_preview_item, null, false);
            ImageView imageView = (ImageView) view.findViewById(IdRes.preview_image);
            Glide.with(context).load(imageUris.get(position)).into(imageView);
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // An identity check is enough because instantiateItem returns the page view itself as
            // the key.
            return view == object;
        }
    }


    /**
     * 预览图片
     */

    public static void start(Context context, ArrayList<Uri> images) {
        Intent intent = new Intent(context, LocalImagePreviewActivity.class);
        // Sent under the key initActivity reads; a null list leads to an empty pager.
        intent.putExtra("image_previews_uri", images);
        context.startActivity(intent);
    }


}
