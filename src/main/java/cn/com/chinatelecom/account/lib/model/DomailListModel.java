package cn.com.chinatelecom.account.lib.model;

import java.util.ArrayList;
import java.util.List;

/** Host names whose pages may use the one-step sign-in. */
public class DomailListModel {
    public final List<String> domains = new ArrayList<String>();
}
