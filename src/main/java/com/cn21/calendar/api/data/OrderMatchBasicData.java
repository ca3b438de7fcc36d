package com.cn21.calendar.api.data;

/**
 * 订阅 信息封装返回数据
 */
public class OrderMatchBasicData {
	/**
	 * result is a primitive and defaults to 0. The boxed Long fields in OrderMatchBasic stay null
	 * when not set.
	 */
	public int result;
	public String msg;
	public OrderMatchBasic data;
	/**
	 * 基本信息成功数据返回数据
	 *
	 */
	public class OrderMatchBasic{
		public String orderId ;//订阅流水号
		public String matchId ;//赛事id
		public String accountId ;//账号id
		public String ctag;//扩展字段
		public Long remindTimeAhead;//提醒提前量
		public Long createTime;//创建时间
		public Long lastUpdateTime;//更新时间
	}
	
}
