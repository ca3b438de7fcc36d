// Adapter: the app's obfuscated name for Glide's request manager, written from its calls onto the
// served Glide 3.7.0: h.a(activity) / h.b(context) are Glide.with(...), and a(model) is load(model)
// for a url, a file or a resource id, giving the request d_2.
package com.bumptech.glide;

import android.app.Activity;
import android.content.Context;

import java.io.File;

public class h {
    private final RequestManager manager;

    private h(RequestManager manager) {
        this.manager = manager;
    }

    public static h a(Activity activity) {
        return new h(Glide.with(activity));
    }

    public static h b(Context context) {
        return new h(Glide.with(context));
    }

    public d_2 a(String url) {
        return new d_2(manager.load(url));
    }

    public d_2 a(File file) {
        return new d_2(manager.load(file));
    }

    public d_2 a(Integer resourceId) {
        return new d_2(manager.load(resourceId));
    }
}
