package cn.com.chinatelecom.account.lib.model;

/** The sign-in result under the name the login screen uses; see the base entity. */
public class AuthResultModel extends cn.com.chinatelecom.account.lib.base.entities.AuthResultModel {
}
