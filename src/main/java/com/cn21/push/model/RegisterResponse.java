/*
 * Adds a status and app credential details to BaseResponse; RegisterAppInfo also types
 * BindResponse.urlServer.
 */
package com.cn21.push.model;

public class RegisterResponse extends BaseResponse {
    public int status;
    public RegisterAppInfo extra;
    public static class RegisterAppInfo{
        public String appId;
        public String appKey;
        public String appSecret;
        public String packageName;
    }
}
