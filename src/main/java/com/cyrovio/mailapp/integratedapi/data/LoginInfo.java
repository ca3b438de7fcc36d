package com.cyrovio.mailapp.integratedapi.data;

//登录后返回的信息
public class LoginInfo
{
	public int     result;      // 结果码
	public String  accessToken; // 授权码
	/**
	 * Same name as AccessToken.expiresIn, which that class treats as seconds.
	 */
	public long    expiresIn;   // 授权码过期时间
	public long    userId;      // 用户ID

}
