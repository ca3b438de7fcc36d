package com.cn21.calendar.api.data;

import java.util.ArrayList;

/**
 *匹配 信息封装返回数据
 */
public class MatchReturnData {
	/**
	 * result and msg carry the response status; data holds the match list.
	 */
	public int result;
	public String msg;
	public  ArrayList<MatchReturn> data;
	
	/**
	 * 赛况数据返回数据
	 */
	public class MatchReturn{
		/**
		 * The fields are boxed, so any of them can be null when not set; check before unboxing.
		 */
		public Long matchTime;//比赛时间
		public String title;//标题
		public String id;//流水号
		public Byte status;//比赛状态
		public String homeTeam;//主队名称
		public String visitTeam;//客队名称
		public String homeIcon;//主队图标地址
		public String visitIcon;//客队图标地址
		public Integer homeScore;//主队得分
		public Integer visitiScore;//客队得分
		public String matchTypeName;//赛事类型名称
		public String matchTypeIcon;//赛事icon
		public String liveURL;//直播地址
		public String liveSource;//视频来源
		public Integer visitColor;//客队颜色
		public Integer homeColor;//主队颜色
		public Long remindTimeAhead;//提醒提前量
	}
}
