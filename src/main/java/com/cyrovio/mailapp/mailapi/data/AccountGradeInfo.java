/*
 * Wraps an error code and message around a nested record that holds an int level and a long score.
 */
package com.cyrovio.mailapp.mailapi.data;

/**
 * 获取邮箱等级信息bean
 */

public class AccountGradeInfo {

    /**
     * 最外层的返回值
     */
    public int errorCode;   // 0成功
    public String message;
    public LevelInfo data;

    public static class LevelInfo {

        public int level;
        public long score;

    }
}
