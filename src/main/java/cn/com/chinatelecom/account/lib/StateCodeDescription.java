package cn.com.chinatelecom.account.lib;

/** Result codes and messages under the name the older login screen uses; see utils.StateCodeDescription. */
public class StateCodeDescription extends cn.com.chinatelecom.account.lib.utils.StateCodeDescription {
}
