/*
 * Plain holder for a registration result: alias, token, region and code.
 */
package com.cn21.push.model;

/**
 * 注册结果
 */
public class RegisterResult {

    public String alias;
    public String token;
    public String region;
    public int code;
}
