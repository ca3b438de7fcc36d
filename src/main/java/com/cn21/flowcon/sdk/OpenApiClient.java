/*
 * Client for a platform's auth and order-key endpoints. It holds the app credentials, builds
 * encrypted and signed request strings, sends them through AppUtil.requestJson, and records
 * session state (authorized flag, session key, callback URL). It also keeps two IP sets guarded by
 * the instance monitor. The trusted set is filled by resolving the order-key host before each
 * order query, and the DNS set is filled by callers. fetchOpenId encrypts a timestamp with a
 * random AES key, RSA-encrypts that key, and decrypts the reply with the same key.
 */
package com.cn21.flowcon.sdk;

import android.text.TextUtils;
import android.util.Base64;

import com.cn21.flowcon.utils.AppUtil;
import com.cn21.flowcon.utils.HashUtil;
import com.cn21.flowcon.utils.LogUtil;

import java.net.InetAddress;
import java.net.URL;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * 开放api的客户端
 * 
 */
public class OpenApiClient {

    /**
     * Wraps one JSON reply. Text that is null or fails to parse gives resCode -1. resCode 10000
     * means success and 10014 means token expired.
     */
    public static class ApiResponse {
        private JSONObject json;
        private boolean verified;
        private int resCode;
        private String resMsg;
        private String payloadData;
        private boolean fromCache = false;

        private String successPayload;

        public ApiResponse(String payloadJsonText) {
            try {
                if (payloadJsonText != null) {
                    json = new JSONObject(payloadJsonText);
                } else {
                    resCode = -1;
                }
            } catch (Exception ex) {
                LogUtil.e("", ex);
                resCode = -1;
            }
            if (json != null) {
                // optInt returns 0 when resCode is absent, so a reply without it counts as neither
                // success nor expired.
                resCode = json.optInt("resCode");
                resMsg = json.optString("resMsg");
            }

            // This must run after resCode is set; the raw text is kept as successPayload only for
            // a 10000 reply.
            if (isSuccess()) {
                successPayload = payloadJsonText;
            } else {
                successPayload = null;
            }
        }

        public JSONObject getJson() {
            return json;
        }

        public String getPayloadData() {
            return payloadData;
        }

        public boolean isSuccess() {
            return resCode == 10000;
        }

        public boolean isTokenExpired() {
            return resCode == 10014;
        }

        public boolean isVerified() {
            return verified;
        }

        public void setPayloadData(String payloadData) {
            this.payloadData = payloadData;
        }

        public void setVerified(boolean verified) {
            this.verified = verified;
        }

        public void setFromCache(boolean fromCache) {
            this.fromCache = fromCache;
        }
    }

    /** 可信的ip表 */
    private Map<String, String> trustedIps;

    /**
     * Values are only presence markers, as in trustedIps; membership is tested through isDnsIp.
     */
    private Map<String, String> dnsIps;

    private String callbackUrl;

    private boolean authorized;

    private String appId;

    private String appSecret;

    private String sessionKey;

    /**
     * Sent as a request field and also fed into the signature in buildRequestParams.
     */
    private String clientType = "2";

    private String format = "";

    // 是否使用测试环境
    private boolean useTestEnv = false;

    private boolean debugMode = false;

    private int apiVersion = 0;
    private int retryCount;
    /**
     * Created on the first fetchOpenId call and reused afterwards; the same key encrypts the
     * request and decrypts its reply.
     */
    private String randomKey;

    public OpenApiClient(String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;

        // 初始化ip地址
        trustedIps = new HashMap<String, String>(0);
        dnsIps = new HashMap<String, String>(0);
    }

    /**
     * Makes 16 draws from SecureRandom; a draw appends a letter or digit only when its type equals
     * "char" or "num", ignoring case.
     */
    private String generateRandomString() {
        StringBuilder sb = new StringBuilder("");
        Random rand = new SecureRandom();
        String type = "";
        for (int i = 0; i < 16; i++) {
            type = (rand.nextInt(2) % 2 == 0 ? "" : "");
            if (type.equalsIgnoreCase("char")) {
                sb.append((char) (rand.nextInt(26) + (rand.nextInt(2) % 2 == 0 ? 'A' : 'a')));
            } else if (type.equalsIgnoreCase("num")) {
                sb.append(String.valueOf(rand.nextInt(10)));
            }
        }
        return sb.toString();
    }

    public String getAppId() {
        return appId;
    }

    public boolean isUseTestEnv() {
        return useTestEnv;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public int getApiVersion() {
        return apiVersion;
    }

    /**
     * 用于获取openId
     * 
     * @return 如果openId获取失败，null
     */
    public String fetchOpenId() throws Exception {
        if (randomKey == null) {
            randomKey = generateRandomString();
        }

        // The current millisecond time is the only plaintext, encrypted with randomKey below.
        String secretSrc = "timeStamp=" + System.currentTimeMillis();
        String secretTxt = aesEncrypt(secretSrc, randomKey);
        String rsaPublicKey = useTestEnv ? ""
                : "";
        String rsaDataTxt = rsaEncrypt(randomKey, rsaPublicKey);

        String urlTxt = "";
        if (useTestEnv) {
            urlTxt = "http://203.0.113.10/openapi/auth/getOpenId.do";
        } else {
            urlTxt = "http://auth.example/openapi/auth/getOpenId.do";
        }

        // The signature covers format, the RSA-encrypted key and the AES-encrypted timestamp; both
        // encrypted values are sent again as paramKey and paramStr.
        String payloadTxt = "clientId=CLIENT_ID_PLACEHOLDER&clientType=3&" + "format=" + format
                + "&version=v1.5&sign="
                + com.cn21.flowcon.utils.SignUtil.encode(com.cn21.flowcon.utils.SignUtil.sign("" + format + rsaDataTxt + secretTxt + "", ""))
                + "&paramKey=" + rsaDataTxt + "&paramStr=" + secretTxt;
        LogUtil.d("" + urlTxt + "" + payloadTxt);
        String jsonTxt = AppUtil.requestJson(urlTxt, payloadTxt, 5000);
        JSONObject json = new JSONObject(jsonTxt);
        LogUtil.d("" + json);
        int result = json.optInt("result");
        String errMsg = json.optString("msg");
        // A result of 0 means success. Any other result, or data that fails to decrypt, ends in a
        // null return.
        if (result == 0) {
            // 获取data
            String encryptedData = json.optString("data");
            // 解密data
            String dataJsonTxt = aesDecrypt(encryptedData, randomKey);

            LogUtil.d("" + dataJsonTxt);

            // 获取openId
            if (dataJsonTxt != null) {
                // optString gives an empty string, not null, when openId is missing from the
                // decrypted data.
                return new JSONObject(dataJsonTxt).optString("openId");
            }
        } else {
            LogUtil.d("" + errMsg);
        }
        return null;
    }

    protected String getOrderKeyUrl() {
        String result = useTestEnv ? "http://203.0.113.20:8185/api/v1/0/getOrderKey.do"
                : "http://orders.example/api/v1/0/getOrderKey.do";
        return result;
    }

    public void setUseTestEnv(boolean useTestEnv) {
        this.useTestEnv = useTestEnv;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    /**
     * Encrypts paras with a ParamEncryptor keyed by the encoded appSecret. The signature hashes
     * appId, clientType, format, the ciphertext and appSecret in that order; appSecret itself is
     * never sent. Returns null on any failure.
     */
    protected String buildRequestParams(String paras) {
        try {
            com.cn21.flowcon.utils.ParamEncryptor coder = new com.cn21.flowcon.utils.ParamEncryptor();
            String encryptedPayParams = coder.encrypt(paras, "UTF-8",
                    HashUtil.encode(appSecret.getBytes("UTF-8")));
            // 把请求参数（encryptedPayParams）和 appSecret 算出签名（sign）
            String sign = HashUtil.hash(appId + clientType + format
                    + encryptedPayParams + appSecret);
            // payParamString: appId={appId}&clientType={clientType}&format={format}&paras={paras}&sign={sign}
            return "appId=" + appId + "&clientType=" + clientType + "&format="
                    + format + "&paras=" + encryptedPayParams + "&sign=" + sign;
        } catch (Exception ex) {
            LogUtil.e("", ex);
            return null;
        }
    }

    /**
     * 负责解析api域名的IP地址，并将它们添加到信任ip中
     */
    protected void resolveHostIps(String apiAddress) {
        try {
            // 解析所有API接口域名的IP地址
            URL apiURL = new URL(apiAddress);
            InetAddress[] allInetAddresses = InetAddress
                    .getAllByName(apiURL.getHost());
            if (allInetAddresses != null) {
                String[] allIps = new String[allInetAddresses.length];
                LogUtil.d("DNS解析出平台api的IP地址是：");
                for (int i = 0; i < allIps.length; i++) {
                    allIps[i] = allInetAddresses[i].getHostAddress();
                    LogUtil.d("->" + allIps[i]);
                }
                addTrustedIps(allIps);
            }
        } catch (Exception ex) {
            LogUtil.e("", ex);
        }
    }

    /**
     * Reverses aesEncrypt: HashUtil.decode undoes HashUtil.encode, and the AES/CBC/PKCS5 settings
     * and IV match. The key string's bytes form the AES key, so their count must be a valid AES
     * key length. Returns null on failure.
     */
    private String aesDecrypt(String s, String key) {
        try {
            String iv = "0000000000000000";
            IvParameterSpec zeroIv = new IvParameterSpec(iv.getBytes());
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, zeroIv);
            byte[] encryptedData = HashUtil.decode(s);
            byte[] encodingBytes = cipher.doFinal(encryptedData);

            String encodingTxt = new String(encodingBytes);
            return encodingTxt;
        } catch (Exception ex) {
            LogUtil.e("", ex);
            return null;
        }
    }

    /**
     * The argument is normalized through getHostAddress before lookup, so keys must be stored in
     * that form; a host name argument is resolved first. Any failure returns false. The method
     * shares the instance lock with the add methods.
     */
    public synchronized boolean isTrustedIp(String ip) {
        try {
            InetAddress addr = InetAddress.getByName(ip);
            String address = addr.getHostAddress();
            String result = trustedIps.get(address);

            return (result != null);
        } catch (Exception ex) {
            LogUtil.log(ex);
        }

        return false;
    }

    public synchronized boolean isDnsIp(String ip) {
        try {
            InetAddress addr = InetAddress.getByName(ip);
            String address = addr.getHostAddress();
            String result = dnsIps.get(address);

            return (result != null);
        } catch (Exception ex) {
            LogUtil.log(ex);
        }

        return false;
    }

    public void setSessionKey(String key) {
        sessionKey = key;
    }

    private String aesEncrypt(String source, String key) {
        try {
            String iv = "0000000000000000";
            IvParameterSpec zeroIv = new IvParameterSpec(iv.getBytes());

            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, zeroIv);
            byte[] sourceBytes = source.getBytes("UTF-8");

            byte[] encryptedBytes = cipher.doFinal(sourceBytes);

            String d = HashUtil.encode(encryptedBytes);

            return d;
        } catch (Exception ex) {
            LogUtil.e("", ex);
            return null;
        }
    }

    /**
     * Expects a Base64 X.509 public key and encrypts with PKCS#1 padding, so the source must fit
     * in one RSA block. The result is encoded with HashUtil.encode; returns null on failure.
     */
    private String rsaEncrypt(String source, String publicKey) {
        try {
            byte[] decoded = Base64.decode(publicKey, Base64.DEFAULT);
            RSAPublicKey pubKey = (RSAPublicKey) KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(decoded));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
            byte[] cipherTxt = cipher.doFinal(source.getBytes());

            String encryptedData = HashUtil.encode(cipherTxt);

            return encryptedData;
        } catch (Exception ex) {
            LogUtil.e("", ex);
            return null;
        }
    }

    /**
     * 增加可信的ip地址
     * 
     * @param ips
     *            ip地址
     */
    public synchronized void addTrustedIps(String... ips) {
        if (ips != null) {
            for (String address : ips) {
                trustedIps.put(address, "true");
            }
        }
    }

    /**
     * 增加dns的ip地址
     * 
     * @param ipArray
     *            ip地址
     */
    public synchronized void addDnsIps(String... ipArray) {
        if (ipArray != null) {
            for (String ip : ipArray) {
                dnsIps.put(ip, "true");
            }
        }
    }

    public void setApiVersion(int apiVersion) {
        this.apiVersion = apiVersion;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * 根据openId 和订单号 请求订单key
     * 
     * @param openId
     *            openId
     * @param orderId
     *            订单号
     */
    public String queryOrderByOpenId(String openId, String orderId)
            throws Exception {
        String url = getOrderKeyUrl();
        // The host is resolved before the request, so its current addresses are trusted by the
        // time the response arrives.
        resolveHostIps(url);

        String param = "openId=" + openId;
        if (!TextUtils.isEmpty(orderId)) {
            param = param + "&orderId=" + orderId;
        }
        LogUtil.d("请求平台地址" + url + "" + param + "\n");

        // Times out after 5000 ms; a null parameter string from buildRequestParams is passed
        // through as is.
        String result = AppUtil.requestJson(url,
                buildRequestParams(param), 1 * 5 * 1000);

        LogUtil.d("" + result);

        // Whatever the response says, this stores the openId through setCallbackUrl and marks the
        // client authorized.
        setCallbackUrl(openId);
        setAuthorized(true);

        return result;
    }

    /**
     * 根据用户access_token 和 订单号 请求订单key
     * 
     * @param accessToken
     *            用户access_token
     * @param orderId
     *            订单号
     */
    public String queryOrderByAccessToken(String accessToken, String orderId)
            throws Exception {
        String url = getOrderKeyUrl();
        resolveHostIps(url);

        String param = "accessToken=" + accessToken;
        if (!TextUtils.isEmpty(orderId)) {
            param = param + "&orderId=" + orderId;
        }
        // access token 不写入日志
        LogUtil.d("请求平台地址" + url + "\n");

        String result = AppUtil.requestJson(url,
                buildRequestParams(param), 1 * 5 * 1000);

        LogUtil.d("" + result);

        // Stores the access token as the session key and clears the authorized flag, unlike the
        // openId variant.
        setSessionKey(accessToken);
        setAuthorized(false);

        return result;
    }
}
