/*
 * Holds a user's balance query result: result and service codes, output parameters, total
 * available balance, a message and per-item details of total, available, used and reserved amounts
 * with their unit type.
 */
package com.cyrovio.mailapp.integratedapi.data;

import java.util.ArrayList;

public class CTUserCurrentBalanceInfo {

	/** 返回结果码 */
	public int result;

	/** 服务返回码 */
	public int serviceResultCode;

	/** 返回操作输出参数 */
	public String paraFieldResult;

	/** 告诉目前可用余量 */
	public int totalBalanceAvailable;

	/**
	 * The detail class below is non-static, so each instance needs an enclosing
	 * CTUserCurrentBalanceInfo.
	 */
	public String msg;

	/** 余量详细信息 */
	public ArrayList<BalanceItemDetail> items;

	/**
	 * 余量详细信息
	 * */
	public class BalanceItemDetail {

		/** 余量项信息 */
		public String balanceItemTypeDetail;
		/** 总额 */
		public int balanceAmount;

		/** 可用 */
		public int balanceAvailable;

		/** 已用 */
		public int balanceUsed;

		/** 限制 */
		public int balanceReserved;

		/** 单位类型 */
		public int unitTypeId;
	}
}
