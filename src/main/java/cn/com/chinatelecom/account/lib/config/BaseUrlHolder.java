package cn.com.chinatelecom.account.lib.config;

/** The server addresses under the name the fingerprint pages use; see UrlConfig. */
public class BaseUrlHolder extends UrlConfig {
}
