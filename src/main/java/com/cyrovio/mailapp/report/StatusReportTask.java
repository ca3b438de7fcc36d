/*
 * Sends one queued USER_STATUS record. readBean decodes the StatusBean JSON kept in the record's
 * userId. doReport posts its fields as a form to ChangeCountStat.do under baseUrl, with the auth
 * header added.
 */
package com.cyrovio.mailapp.report;

import android.app.Application;

import com.cn21.android.utils.JsonUtils;

import app.http.request.RequestBuilder;
import app.task.Logger;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.concurrent.CancellationException;

/**
 * @Description: 报状态
 * 
 */
public class StatusReportTask extends BaseReportAction {
	
	public StatusReportTask(Application application) {
	    super(ReportManager.NETTYPE.USER_STATUS);
	}

	@Override
	protected Object readBean(com.cyrovio.mailapp.report2.ReportInfo info) {
		return JsonUtils.fromJson(info.userId, com.cyrovio.mailapp.report2.StatusBean.class);
	}

	@Override
	protected void doReport(com.cyrovio.mailapp.report2.ReportInfo info, Object object) throws IOException, CancellationException, Exception {
		com.cyrovio.mailapp.report2.StatusBean status = (com.cyrovio.mailapp.report2.StatusBean)object;
		// A null or invalid bean only logs a warning and sends nothing.
		if (status != null && status.isValid()) {
			RequestBuilder request = setupRequestParam(1, baseUrl + "/ChangeCountStat.do");
			addAuthHeader(request);

			addFormParam(request, "emailType", Integer.toString(status.emailType)); // 电邮类型
			addFormParam(request, "version", status.version); // 版本号
			addFormParam(request, "regist_type", status.registType); // 注册类型
			// This field is always sent as an empty string.
			addFormParam(request, "logonTime", ""); // 登录的时间
			addFormParam(request, "aliasName", status.aliasName); // 登录账号
			addFormParam(request, "emailName", status.emailName);
			addFormParam(request, "default_mail", status.defaultMail); // 默认邮箱
			addFormParam(request, "clientFlag", Integer.toString(status.clientFlag)); // 客户端用户标记
			// machineFlag is URL-encoded as UTF-8 before it is added, unlike the other fields. A
			// model name "A B" is therefore handed to addFormParam as "A+B".
			addFormParam(request, "machineFlag", URLEncoder.encode(status.machineFlag, "UTF-8")); // 机型
			addFormParam(request, "clientFrom", Integer.toString(status.clientFrom)); // 客户端来源信息

			sendReport(request, "ActiveUser", "活跃用户上报成功-----" + status.aliasName);
		} else {
			Logger.warn("AccountStatusReportAction------------->", "ReportStatusBean is no valid!");
		}
	}
}
