/*
 * Implements CLogApi over HTTPS POST: normalUpload sends one log file as a multipart body, and
 * getLogConfig sends encrypted form parameters and returns a ClogStrategy. Both requests carry the
 * same signing headers: X-ak app key, X-sver version, X-ts millisecond timestamp, X-tik the native
 * AES encryption of appKey, version and timestamp joined by the separator, and X-k the stored
 * RSA-encrypted key. Any exception makes the request method return null, and a non-200 status
 * returns an empty string; either result goes to CLogResponseParser. X-sp/X-sc values from the
 * config reply are kept in public fields that last across calls on this instance.
 */
package com.cn21.cn21log;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;

public class LogHttpClient implements CLogApi {

    private String tag = LogHttpClient.class.getSimpleName() + "->>";
    /**
     * Joins the X-tik plaintext, e.g. app key K, version V and timestamp T become
     * "K|uxid|V|uxid|T" before encryption.
     */
    private static String separator = "|uxid|";
    private Context context;

    /**
     * Written only by requestLogConfig on a 200 reply that has the headers; otherwise the earlier
     * values stay, and getLogConfig copies whatever is held.
     */
    public String extentXSp, extentXSc;

    public LogHttpClient(Context context) {
        this.context = context;
    }

    /**
     * 文件上传接口
     *
     * @param urls    URI 地址
     * @param fName   日志文件名
     * @param logFile 文件对象
     * @param appKey  APPKEY
     * @param cv      客户端版本
     * @param pri     秘钥
     * @param extent0 扩展头
     * @param params  // 参数集
     */
    private String doUpload(String urls, String fName, File logFile, String appKey, String cv,
                            String pri, String extent0, Map<String, String> params) {
        // The body is framed as "--#\r\n", the part headers, a blank line, the raw file bytes,
        // then "\r\n--#--\r\n", matching the boundary declared in Content-Type.
        String boundary = "#";
        String prefix = "--";
        String lineEnd = "\r\n";
        StringBuilder result = new StringBuilder();
        HttpsURLConnection urlConnection = null;
        try {
            URL url = new URL(urls);
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setUseCaches(false);
            urlConnection.setInstanceFollowRedirects(true);

            // The same timestamp goes into X-ts and into the X-tik plaintext, so both headers must
            // use this one value.
            String date = String.valueOf(System.currentTimeMillis());
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Accept", "*/*");
            urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            urlConnection.setRequestProperty("Cache-Control", "no-cache");
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary="
                    + boundary);
            urlConnection.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9");

            // 定义参数（头信息）
            urlConnection.setRequestProperty("X-ak", appKey);
            urlConnection.setRequestProperty("X-sver", cv);
            urlConnection.setRequestProperty("X-ts", date);
            urlConnection.setRequestProperty("X-tik",
                    CLogJniHelper.clogpbaes(appKey + separator + cv + separator + date, pri));
            urlConnection.setRequestProperty("X-k", extent0);

            // 其他请求参数（头信息）
            urlConnection.setRequestProperty("appVersion", params.get("appVersion"));
            urlConnection.setRequestProperty("clientType", params.get("clientType"));
            urlConnection.setRequestProperty("channel", params.get("channel"));
            urlConnection.setRequestProperty("deviceId", params.get("machineId"));
            urlConnection.setRequestProperty("logDate", params.get("logCreateTime"));
            urlConnection.setRequestProperty("phone", params.get("phone"));
            urlConnection.setRequestProperty("osVersion", params.get("osVersion"));
            urlConnection.setRequestProperty("sdkVersion", params.get("sdkVersion"));
            urlConnection.setRequestProperty("uxid", params.get("uxId"));
            urlConnection.setRequestProperty("userId", params.get("userId"));

            // 建立链接
            urlConnection.connect();

            // 构建Multipart请求
            DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
            dos.writeBytes(prefix + boundary + lineEnd);// 规则定义 ： --#\r\n
            dos.writeBytes("Content-Disposition: form-data; name=\"logFile\"; filename=\"" + fName
                    + "\"" + lineEnd);// 规则定义 ： Content-Disposition:
            // form-data; name=\"logFile\";
            // filename=\"" + fName + "\"\n
            dos.writeBytes("Content-Type: application/octet-stream" + lineEnd);
            dos.writeBytes(lineEnd);
            // The file is opened after connect(), so a missing file raises an exception that the
            // catch turns into a null result.
            InputStream inputStream = new FileInputStream(logFile);// 从本地读取日志文件

            byte[] buff = new byte[1024];
            int len;
            while ((len = inputStream.read(buff)) != -1) {
                dos.write(buff, 0, len);
            }
            inputStream.close();

            dos.writeBytes(lineEnd);// 规则定义 ： \r\n
            dos.writeBytes(prefix + boundary + prefix + lineEnd);// 规则定义 ： --#--\r\n

            dos.flush();

            // 验证服务器响应，并选择性打印
            int res = urlConnection.getResponseCode();
            // Any other status leaves result empty, so the method returns "" rather than null.
            if (200 == res) {
                InputStream input = urlConnection.getInputStream();
                String encoding = urlConnection.getContentEncoding();
                // Because Accept-Encoding is set by hand, the reply body is decompressed here
                // according to Content-Encoding.
                if ("gzip".equalsIgnoreCase(encoding)) {
                    input = new GZIPInputStream(input);
                } else if ("deflate".equalsIgnoreCase(encoding)) {
                    input = new InflaterInputStream(input);
                }
                InputStreamReader isr = new InputStreamReader(input);
                BufferedReader bufferedReader = new BufferedReader(isr);
                String inputLine;
                while ((inputLine = bufferedReader.readLine()) != null) {
                    result.append(inputLine);
                }
                bufferedReader.close();
                isr.close();
                input.close();
            }

            if (ClogManager.debug) {
                Log.d("CLOG_DEBUG", tag + "doUpload | " + result);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (ClogManager.debug) {
                Log.d("CLOG_DEBUG", tag + "doUpload | " + e.getMessage());
            }
            // null means a network or I/O failure; the finally block still disconnects.
            return null;
        } finally {
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result.toString();
    }

    @Override
    public CLogBaseResponse normalUpload(String fName, File logFile, String appKey,
                                         String phone, String userId, String appVer, String sdkVer, String osVer,
                                         String channel, String logDate, String machine, String uxId) {

        if (ClogManager.debug) {
            Log.d("CLOG_DEBUG", tag + "normalUpload>>>");
        }

        // Both values come from the prefs written by the ClogManager constructor: the RSA copy for
        // X-k and the plain key used to encrypt X-tik and the phone.
        String extent0 = CLogPrefs.getEncryptedKey(context);
        String pri = CLogPrefs.getKey(context);

        //封装请求参数
        String urls = "https://collect.example/collect/normal/normalUpload";
        Map<String, String> params = new HashMap<String, String>();
        params.put("logCreateTime", logDate);
        params.put("appVersion", appVer);
        params.put("osVersion", osVer);
        params.put("sdkVersion", sdkVer);
        params.put("channel", channel);
        params.put("clientType", "0");
        params.put("machineId", machine);
        params.put("uxId", uxId);
        params.put("phone", CLogJniHelper.clogpbaes(phone, pri));//手机号做AES加密
        params.put("userId", userId);

        // sdkVer is passed as cv, so X-sver carries the SDK version.
        String result = doUpload(urls, fName, logFile, appKey, sdkVer, pri, extent0, params);
        return CLogResponseParser.parseResponse(result);
    }

    /**
     * Sends "params=" followed by the URL-encoded AES ciphertext of CLogPrefs.buildParams(params),
     * and only when the map is non-empty. Unlike doUpload, it sets no Accept-Encoding and reads
     * the reply body without decompressing it.
     */
    private String requestLogConfig(String urls, String appKey, String cv, String pri, String extent0, Map<String, String> params) {
        HttpsURLConnection urlConnection = null;
        // Starts as "", so a non-200 reply returns an empty string.
        String result = "";
        try {
            URL url = new URL(urls);
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            urlConnection.setUseCaches(false);
            urlConnection.setInstanceFollowRedirects(true);

            String date = String.valueOf(System.currentTimeMillis());
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            // 定义参数（头信息）
            urlConnection.setRequestProperty("X-ak", appKey);
            urlConnection.setRequestProperty("X-sver", cv);
            urlConnection.setRequestProperty("X-ts", date);
            urlConnection.setRequestProperty("X-tik", CLogJniHelper.clogpbaes(appKey + separator + cv + separator + date, pri));
            urlConnection.setRequestProperty("X-k", extent0);

            // 建立链接
            urlConnection.connect();

            if (params.size() > 0) {
                //=========================封装请求参数===============================
                DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
                out.writeBytes("params=" + URLEncoder.encode(CLogJniHelper.clogpbaes(CLogPrefs.buildParams(params), pri), "UTF-8"));
                out.flush();
                out.close();
            }

            int res = urlConnection.getResponseCode();
            if (200 == res) {
                InputStream input = urlConnection.getInputStream();
                InputStreamReader isr = new InputStreamReader(input);
                BufferedReader bufferedReader = new BufferedReader(isr);
                String inputLine;
                while ((inputLine = bufferedReader.readLine()) != null) {
                    result += inputLine;
                }

                // Only the first value of each header is kept; a header missing from this reply
                // leaves the earlier field value in place.
                Map<String, List<String>> mp = urlConnection.getHeaderFields();
                if (null != mp && !mp.isEmpty()) {
                    for (int i = 0; i < mp.keySet().size(); i++) {
                        List<String> spList = mp.get("X-sp");
                        if (null != spList && !spList.isEmpty()) {
                            extentXSp = spList.get(0);
                        }

                        List<String> scList = mp.get("X-sc");
                        if (null != scList && !scList.isEmpty()) {
                            extentXSc = scList.get(0);
                        }
                    }
                }

                bufferedReader.close();
                isr.close();
                input.close();
            }

            if (ClogManager.debug)
                Log.d("CLOG_DEBUG", tag + "getLogConfig | " + result);
        } catch (Exception e) {
            e.printStackTrace();
            if (ClogManager.debug)
                Log.d("CLOG_DEBUG", tag + "getLogConfig | " + e.getMessage());
            // Any exception yields null, so the parser receives null.
            return null;
        } finally {
            if (urlConnection != null)
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
        return result;
    }

    @Override
    public ClogStrategy getLogConfig(String appKey, String phone, String userId,
                                     String appVer, String sdkVer, String osVer, String channel, String logDates) {
        if (ClogManager.debug) {
            Log.d("CLOG_DEBUG", tag + "getLogConfig>>>");
        }

        //封装请求参数
        String urls = "https://collect.example/collect/normal/normalLogConfig/getLogConfig";
        String extent0 = CLogPrefs.getEncryptedKey(context);
        String pri = CLogPrefs.getKey(context);
        Map<String, String> params = new HashMap<String, String>();
        params.put("appKey", appKey);
        params.put("phone", CLogJniHelper.clogpbaes(phone, pri));//手机号做AES加密
        params.put("userId", userId);
        params.put("appVersion", appVer);
        params.put("sdkVersion", sdkVer);
        params.put("osVersion", osVer);
        params.put("channel", channel);
        params.put("clientType", "0");
        // Cuts at the last comma: "A,B," becomes "A,B", which matches the trailing comma
        // checkAndHandleLog always adds.
        params.put("logDates", logDates.lastIndexOf(",") != -1 ? logDates.substring(0, logDates.lastIndexOf(",")) : logDates);

        String result = requestLogConfig(urls, appKey, sdkVer, pri, extent0, params);
        ClogStrategy response = CLogResponseParser.parseUploadResponse(result);
        // Header values replace the parsed fields only when non-empty, and they can come from an
        // earlier reply.
        if (!TextUtils.isEmpty(extentXSp))
            response.extentXSp = extentXSp;
        if (!TextUtils.isEmpty(extentXSc))
            response.extentXSc = extentXSc;

        return response;
    }

}
