/*
 * Static table from sender domain to drawable id that AvatarUtils.getIconForAddress uses as its
 * last fallback, after its fixed-address checks. A key matches only when it equals, character for
 * character, the whole text after the first '@' of an address. Subdomains, parent domains and
 * letter case never match one another, so each sending host needs its own key. Values are boxed
 * drawable resource ids.
 */
package com.cn21.android.utils;

import com.cyrovio.mailapp.DrawableRes;

import java.util.HashMap;
import java.util.Map;

public class DomainIconMap {

    /**
     * Filled by double-brace initialization: an anonymous HashMap subclass whose instance block
     * runs these puts once, when the class initializes the field. Callers in this code only read
     * it through containsKey and get.
     */
    public static Map<String, Integer> domainIcons = new HashMap<String, Integer>() {
        {
            put("insideicloud.icloud.com", DrawableRes.avatar_cloud);
            // getIconForEmail does not consult this table; only getIconForAddress does.
            put("chinatelecom.com.cn", DrawableRes.avatar_carrier);

            put("51fapiao.cn", DrawableRes.avatar_51fapiao);
            put("noreply@tonghuashun.cn", DrawableRes.avatar_tonghuashun);
            put("epicc@picc.com.cn", DrawableRes.avatar_picc);

            put("music@tencent.com", DrawableRes.avatar_qq_music);
            put("service.netease.com", DrawableRes.avatar_netease);
            put("sysmail.dajie.com", DrawableRes.avatar_dajie);
            put("eamil.lagou.com", DrawableRes.avatar_lagou);
            put("ecn.linkeding.com", DrawableRes.avatar_linkedin);
            put("delivery.meihua.info", DrawableRes.avatar_meihua);

            put("wunderlist.com", DrawableRes.avatar_wunderlist);
            put("yinxiang.com", DrawableRes.avatar_yinxiang);

            put("service.weibo.com", DrawableRes.avatar_weibo);
            put("kaixin001.com.cn", DrawableRes.avatar_kaixin);

            // Both dianping hosts are listed because each exact host needs its own key. Several
            // icons below are likewise repeated across hosts.
            put("mailer.dianping.com", DrawableRes.avatar_dianping);
            put("tmail.dianping.com", DrawableRes.avatar_dianping);

            put("id.apple.com", DrawableRes.avatar_apple);
            put("email.apple.com", DrawableRes.avatar_apple);
            put("itunes.com", DrawableRes.avatar_apple);
            // apple.com covers only addresses whose domain is exactly apple.com; the subdomain
            // rows above are separate matches.
            put("apple.com", DrawableRes.avatar_apple);
            put("email.apple.com", DrawableRes.avatar_apple);

            put("58.com", DrawableRes.avatar_58);
            put("facebookmail.com", DrawableRes.avatar_facebook);
            put("xiaomi.com", DrawableRes.avatar_xiaomi);
            put("pinterest.com", DrawableRes.avatar_pinterest);
            put("newsletter2.zhihu.com", DrawableRes.avatar_zhihu);
            put("twitter.com", DrawableRes.avatar_twitter);
            put("highpin.cn", DrawableRes.avatar_highpin);
            put("e1.starbucks.com.cn", DrawableRes.avatar_starbucks);

            put("rails.com.cn", DrawableRes.avatar_railway);
            put("lists4.ctrip.com", DrawableRes.avatar_ctrip);
            put("marketing.csair.com", DrawableRes.avatar_csair_marketing);
            // csair.com and marketing.csair.com map to different icons, so the exact host decides
            // which one is shown.
            put("csair.com", DrawableRes.avatar_csair);
            put("airbnb.com", DrawableRes.avatar_airbnb);
            put("enewsletter.airchina.com.cn", DrawableRes.avatar_airchina);
            put("vip.hainanairlines.com", DrawableRes.avatar_hainan_airlines);

            put("mailgate.xiaojukeji.com", DrawableRes.avatar_xiaoju);
            put("yhdmail.yihaodian.com", DrawableRes.avatar_yihaodian);
            put("service.alibaba.com", DrawableRes.avatar_alibaba);
            put("huawei.com", DrawableRes.avatar_huawei);
            put("nuomi.com", DrawableRes.avatar_nuomi);
            put("jd.com", DrawableRes.avatar_jd);
            // Four taobao sending hosts, all with the same icon.
            put("smtp.mail.taobao.com", DrawableRes.avatar_taobao);
            put("mc.mail.taobao.com", DrawableRes.avatar_taobao);
            put("new.mail.taobao.com", DrawableRes.avatar_taobao);
            put("news.mail.taobao.com", DrawableRes.avatar_taobao);
            put("mail.alipay.com", DrawableRes.avatar_alipay);
            // amazon.cn and amazon.com are separate keys, and only bounces.amazon.com is listed
            // for the latter.
            put("amazon.cn", DrawableRes.avatar_amazon);
            put("promotions.amazon.cn", DrawableRes.avatar_amazon);
            put("cs.amazon.cn", DrawableRes.avatar_amazon);
            put("transactions.amazon.cn", DrawableRes.avatar_amazon);
            put("bounces.amazon.com", DrawableRes.avatar_amazon);
            put("sendmail.dangdang.com", DrawableRes.avatar_dangdang);
            put("lashou.com", DrawableRes.avatar_lashou);
            put("mail.suning.com", DrawableRes.avatar_suning);
            put("trigger.vip.com", DrawableRes.avatar_vip);
            put("ikea.com", DrawableRes.avatar_ikea);

            // Bank section. As with every key, a bank's .com and .com.cn forms are distinct, hence
            // both icbc.com.cn and icbc.com.
            put("cgbchina", DrawableRes.avatar_cgb);
            put("icbc.com.cn", DrawableRes.avatar_icbc);
            put("icbc.com", DrawableRes.avatar_icbc);
            put("message.cmbchina.com", DrawableRes.avatar_cmb);
            put("ccb.com", DrawableRes.avatar_ccb);
            put("vip.ccb.com", DrawableRes.avatar_ccb);
            put("abchina.com", DrawableRes.avatar_abc);
            put("cebbank.com", DrawableRes.avatar_ceb);
            put("bankcomm.com", DrawableRes.avatar_bankcomm);
            put("bocomcc.com", DrawableRes.avatar_bankcomm);
            put("cmbc.com.cn", DrawableRes.avatar_cmbc);
            put("citiccard.com", DrawableRes.avatar_citic);
            put("boc.cn", DrawableRes.avatar_boc);
            put("bank-of-china.com", DrawableRes.avatar_boc);
            put("wor.spdb-vip.com", DrawableRes.avatar_spdb);
            put("eb.spdbccc.com.cn", DrawableRes.avatar_spdb);
            put("center.xingye.com", DrawableRes.avatar_cib);
            put("message.cib.com.cn", DrawableRes.avatar_cib);

            put("service.pingan.com", DrawableRes.avatar_pingan);
            put("ervice.bankofshanghai.com", DrawableRes.avatar_bank_of_shanghai);
            put("cardmail.psbc.com", DrawableRes.avatar_psbc);
            put("aia.com", DrawableRes.avatar_aia);

            put("guan.weibility.com", DrawableRes.avatar_weibility);
            put("notice.aliyun.com", DrawableRes.avatar_aliyun);
            put("gdfapiao.com", DrawableRes.avatar_gdfapiao);
            // google.com and accounts.google.com each need a row to show the Google icon.
            put("google.com", DrawableRes.avatar_google);
            put("accounts.google.com", DrawableRes.avatar_google);
            put("baidu.com", DrawableRes.avatar_baidu);
            put("icloud.gadata.com.cn", DrawableRes.avatar_gadata);
            put("sf-express.com", DrawableRes.avatar_sf_express);
            put("yto.net.cn", DrawableRes.avatar_yto);
            put("ems.com.cn", DrawableRes.avatar_ems);
            put("zto.cn", DrawableRes.avatar_zto);
            put("sto.cn", DrawableRes.avatar_sto);
            put("adobe.com", DrawableRes.avatar_adobe);
            put("e-mail.microsoft.com", DrawableRes.avatar_microsoft);
            put("tmail.nvidia.com", DrawableRes.avatar_nvidia);


        }
    };
}
