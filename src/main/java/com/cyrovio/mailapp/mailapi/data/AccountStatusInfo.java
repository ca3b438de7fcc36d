package com.cyrovio.mailapp.mailapi.data;

public class AccountStatusInfo {
    /**
     * Same fields as AccountStatus, but this class is not final.
     */
    public String userAlias; //     账号
    public long ouId; //  该邮箱的ouid
    public int provinceId; // 归属省份id，-1未知
    public String provinceName; //归属省份名称
    public long userStatus; //用户状态 -1：未激活，0：用户可用，1：无效用户，2：用户不可用，3：用户销号，4：系统暂停，5：上行停机（远程管理），
    public String createTime; //邮箱创建时间
    public long quota;// 邮箱总容量
    public long quotaused;// 已使用邮箱容量
}
