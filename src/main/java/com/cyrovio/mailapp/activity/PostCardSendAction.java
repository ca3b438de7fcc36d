/*
 * Bridge object exposed to the postcard page's JavaScript. When the page reports its card image
 * and content id, it passes a PostcardInfoCallback to the owning compose activity's
 * runIfFragmentActive.
 */
package com.cyrovio.mailapp.activity;

import android.webkit.JavascriptInterface;

import com.cyrovio.mailapp.activity.PostcardCompose.PostcardInfoCallback;

class PostCardSendAction {

    final PostcardCompose activity;
    
    PostCardSendAction(PostcardCompose activity) {
        this.activity = activity;
    }
    
    // 由明信片网页的JavaScript调用
    @JavascriptInterface
    public void getPostcardInfo(final String sourceUrl, final String contentId) {
        activity.runIfFragmentActive(null, new PostcardInfoCallback(this, sourceUrl, contentId));
    }
}
