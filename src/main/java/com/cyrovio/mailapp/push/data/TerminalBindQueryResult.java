package com.cyrovio.mailapp.push.data;

/**
 * 用户查看关联账号列表
 * 
 */

public class TerminalBindQueryResult {

    /**
     * 1 成功
     * 0 失败
     * 返回码
     */
    public int ret;
    
    /**
     * accs is one raw string, not a parsed list.
     */
    public String msg;
    
    /**
     * 绑定的账号信息
     */
    public String accs;
    
}
