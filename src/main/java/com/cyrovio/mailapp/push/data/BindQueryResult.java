package com.cyrovio.mailapp.push.data;

/**
 * 查询当前手机绑定状态
 * 
 */

public class BindQueryResult {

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
