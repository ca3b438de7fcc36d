/*
 * Holds a label list response: a result code, a message, and labels carrying id, name, icon,
 * numeric and text colour, and module type.
 */
package com.cn21.calendar.api.data;

import java.util.ArrayList;

/**
 *　订阅搜索列表数据
 */
public class UserLabelsData {
	public int result;
	public String msg;
	public  ArrayList<UserLabel> data;
	
	/**
	 * 　订阅搜索列表数据
	 *
	 */
	public class UserLabel{
		public String labelId;//标签的ID
		public String labelName;//标签名称
		public String labelIcon;//标签Icon
		public int labelColor;//标签颜色
		public byte labelType;//标签对应的模块类型
		public String color;
	}
}
