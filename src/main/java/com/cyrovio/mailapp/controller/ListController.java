package com.cyrovio.mailapp.controller;

import android.graphics.Bitmap;

import com.cyrovio.mailapp.avatar.AvatarLoader2;
import com.cyrovio.mailapp.avatar.ImageCache;

import java.io.File;

/**
 * Avatar loader of the contact lists: an AvatarLoader2 that reports each loaded avatar as the
 * path of its file in the avatar ImageCache. Results arrive on the loader's worker thread.
 */
public class ListController extends AvatarLoader2 {

    public interface Result {
        void getResultSuccess(String address, String path);

        void getResultFail();
    }

    public void setResultCallback(final Result result) {
        setListener(result == null ? null : new AvatarListener() {
            @Override
            public void onAvatarLoaded(String account, Bitmap avatar) {
                File file = ImageCache.getInstance().getFile(account);
                if (file != null) {
                    result.getResultSuccess(account, file.getAbsolutePath());
                } else {
                    result.getResultFail();
                }
            }

            @Override
            public void onAvatarFailed(String account, Throwable error) {
                result.getResultFail();
            }

            @Override
            public void onFinished() {
            }
        });
    }
}
