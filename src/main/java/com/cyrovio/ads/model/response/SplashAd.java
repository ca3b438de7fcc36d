/*
 * Splash ad response: AdBase's id, type and result plus one Creative.
 */
package com.cyrovio.ads.model.response;

import com.cyrovio.ads.model.Creative;

public class SplashAd extends AdBase {

    public Creative creative;

}
