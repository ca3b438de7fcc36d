package com.cn21.ued.apm.util;

import com.cn21.ued.apm.config.AgentSettings;

/**
 * APM监控开关
 * 对外提供打开及关闭接口
 * 
 */
public final class TheDoor {
	
	/**
	 * 是否开启
	 * 
	 * @return 是否开启
	 */
	public static boolean isOpen() {
		// Reads the shared flag in AgentSettings, so every caller sees the same state.
		return AgentSettings.open;
	}
	
	/**
	 * 设置是否开启
	 * 
	 * @param isOpen
	 */
	public static void setOpen(boolean isOpen) {
		AgentSettings.open = isOpen;
	}
	

	/**
	 * 设置数据上报保存方式
	 * 
	 * @param dataUploadMode 数据保存方式
	 */
	public static void setDataUploadMode(int dataUploadMode) {

		// Stored as given; no range check is made here.
		AgentSettings.dataUploadMode = dataUploadMode;
	}

}
