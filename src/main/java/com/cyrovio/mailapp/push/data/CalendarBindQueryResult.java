package com.cyrovio.mailapp.push.data;

/**
 * 查询当前手机绑定状态
 */

public class CalendarBindQueryResult {

	/**
	 * 更新提醒 的结果 1：开，0关闭
	 */
	public int ret;

	public String msg;

	/**
	 * PushTypeData is a non-static inner class, so creating one needs an enclosing
	 * CalendarBindQueryResult instance. It holds the three 0/1 switches found under "push_type".
	 */
	public class PushTypeData {
		/**
		 * 新邮件提醒，0关，1开
		 */
		public int newmail;
		
		/**
		 * 日程提醒， 关闭和开启的次数， 开启是1 ，关闭是0
		 */
        public int calendar;
        
        /**
         * 是否接收营销邮件的推送  0为否，1为是
         *  push_type:{
         *      newmail:1,             ---收到的 0 关，1开
         *      calendar:1,          ----推送的   0 关，1开
         *      promotion:0          ------营销邮件0关，1开
         *  }
         */
        public int promotion;
	}
	
	public PushTypeData push_type;
	
	
	/**
	 * 将绑定手机的情况返回给终端
     */
    public String version;
    
    /**
     * 绑定失效时间
     */
    public String end;
    
    /**
     * 是否激活的字段
     */
    public int activated;
    
    /**
     * token字段
     */
    public String token;
    
    /**
     * 邮箱账号
     */
    public String account;
    
    /**
     * 是否绑定，0：未绑定；1：已绑定
     */
    public int binded;
    
    /**
     * 手机的终端信息
     */
    public String terminal;
    
    /**
     * 绑定开始时间
     */
    public String beg;
}
