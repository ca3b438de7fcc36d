/*
 * Builds the signed form for a user-info request. The constructor fixes clientType, format and
 * version. preparePostMap then derives paras from the business fields and key, signs the system
 * fields together with paras, and returns a map with all of them.
 */
package cn.com.chinatelecom.account.lib.apk;

import cn.com.chinatelecom.account.mulutils.ParamSigner;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class QueryUserInfoRequestParam implements Serializable {
    private static final long serialVersionUID = 6882891686934747309L;

    // system
    public String appId;
    public String clientType;
    public String paras;
    public String version;
    public String sign;
    public String format;

    // business
    public String accessToken;
    public String clientIp;
    public String clientAgent;
    /**
     * Sent as the string "false" unless a caller sets it before preparePostMap runs.
     */
    public String needThirdAccountList="false";

    // private
    public String key;

    public QueryUserInfoRequestParam(String accessToken, String appId, String key, String clientIp, String clientAgent) {
        this.accessToken = accessToken;
        this.appId = appId;
        this.clientAgent = clientAgent;
        this.clientIp = clientIp;

        // These three are fixed for every instance and feed straight into the signature.
        this.clientType = "30020";
        this.format = "json";
        this.version = "v1.3";

        this.key = key;
    }

    /**
     * Calling this again recomputes paras and sign from the current field values. key feeds only
     * the two ParamSigner calls and is never put into the returned map, which holds the four
     * business entries as well as the six system ones.
     */
    public Map preparePostMap() {
        Map<String, String> params = new HashMap<String, String>();

        // step 1
        // business para
        params.put("accessToken", accessToken);
        params.put("clientIp", clientIp);
        params.put("clientAgent", clientAgent);
        params.put("needThirdAccountList", needThirdAccountList);
        // At this point the map holds only the four business entries, so paras is built from them
        // alone; moving the system puts above this call would change paras.
        paras = ParamSigner.buildParas(params, key);

        // step 2
        sign = ParamSigner.buildSign(appId, clientType, format, version, paras, key);

        // others params
        params.put("appId", appId);
        params.put("clientType", clientType);
        params.put("format", format);
        params.put("version", version);
        params.put("paras", paras);
        params.put("sign", sign);

        return params;
    }
}
