package com.cyrovio.mailapp.mailapi.data;

/**
 * 新注册 引导登录 返回bean
 */

public class LoginGuideInfo {

    public String email;
    public boolean isLogined;
}
