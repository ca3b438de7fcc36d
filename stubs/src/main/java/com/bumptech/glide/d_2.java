// Adapter: the app's obfuscated name for a Glide image request, written from its calls onto the
// served Glide 3.7.0 (DrawableTypeRequest): a_8(res) is placeholder, c() centerCrop, e()
// dontAnimate and a(view) into(view).
package com.bumptech.glide;

import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.target.Target;

public class d_2 {
    private final DrawableTypeRequest<?> request;

    d_2(DrawableTypeRequest<?> request) {
        this.request = request;
    }

    public d_2 a_8(int placeholderResId) {
        request.placeholder(placeholderResId);
        return this;
    }

    public d_2 c() {
        request.centerCrop();
        return this;
    }

    public d_2 e() {
        request.dontAnimate();
        return this;
    }

    public Target<GlideDrawable> a(ImageView view) {
        return request.into(view);
    }
}
