/*
 * Holds a schedule-parsing response: a result code, a message, and a data object with extracted
 * start and end timestamps, a title and a boxed all-day flag. toString shows only the start time
 * and the title.
 */
package com.cn21.calendar.api.data;

/**
 * 智能解析 信息封装返回数据
 */
public class AnalyseScheduleReturnData {
	public  int result;
	public String msg;
	public AnalyseScheduleReturn data;
	/**
	 * 智能解析返回数据
	 *
	 */
	public class AnalyseScheduleReturn{
		public long extractTimeStamp;//抽取的时间
		public String extractTitle;//抽取的主题
		public Boolean isAllDayEvent;//全天事件flag
		public long extractEndTimeStamp;//抽取的结束时间
		
		@Override
		public String toString(){
			return new StringBuffer()
			.append("开始时间：")
			.append(extractTimeStamp).append(",抽取主题：").append(extractTitle).toString();
		}
	}
}
