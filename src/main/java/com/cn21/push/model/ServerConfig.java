package com.cn21.push.model;

/**
 * The MQTT server handed out by register: ip, port, user and password travel in the
 * appId, appKey, appSecret and packageName fields of RegisterAppInfo.
 */
public class ServerConfig {
    public static class RegisterAppInfo extends RegisterResponse.RegisterAppInfo {
    }
}
