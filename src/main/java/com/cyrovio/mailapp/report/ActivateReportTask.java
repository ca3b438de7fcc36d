/*
 * Sends one queued ADD_ACTIVE record to the report server. readBean turns the JSON that
 * ReportManager.reportAddActive stored in the record's userId back into an ActivateBean. doReport
 * posts that bean's fields as a form to activeBehaviourStat.do under baseUrl, with the auth header
 * added.
 */
package com.cyrovio.mailapp.report;

import com.cn21.android.utils.JsonUtils;

import app.http.request.RequestBuilder;
import app.task.Logger;

import java.io.IOException;
import java.util.concurrent.CancellationException;

public class ActivateReportTask extends BaseReportAction {

	public ActivateReportTask() {
		// Binds this action to the ADD_ACTIVE code that ReportManager.createTask dispatches on.
		super(ReportManager.NETTYPE.ADD_ACTIVE);
	}

	@Override
	protected com.cyrovio.mailapp.report2.ActivateBean readBean(com.cyrovio.mailapp.report2.ReportInfo reportInfo) {	    
		return JsonUtils.fromJson(reportInfo.userId, com.cyrovio.mailapp.report2.ActivateBean.class);
	}

	@Override
	protected void doReport(com.cyrovio.mailapp.report2.ReportInfo reportInfo, Object object) throws IOException, CancellationException, Exception {
		com.cyrovio.mailapp.report2.ActivateBean activate = (com.cyrovio.mailapp.report2.ActivateBean) object;
		// A null or invalid bean only logs a warning and returns without throwing, so nothing is
		// sent.
		if (activate != null && activate.isValid()) {
			RequestBuilder request = setupRequestParam(1, baseUrl + "/activeBehaviourStat.do");
			addAuthHeader(request);

			addFormParam(request, "version", activate.version); // 版本号
			addFormParam(request, "regist_type", activate.registType);
			addFormParam(request, "emailName", activate.emailName);
			addFormParam(request, "aliasName", activate.aliasName); // 登录账号
			addFormParam(request, "default_mail", activate.defaultMail); // 默认邮箱
			// Integer fields are sent as their decimal text, so an emailType of -1 goes out as
			// "-1".
			addFormParam(request, "emailType", "" + activate.emailType); // 电邮类型
			addFormParam(request, "clientFlag", "" + activate.clientFlag); // 客户端用户标记
			addFormParam(request, "machineFlag", activate.machineFlag); // 机型
			addFormParam(request, "netType", activate.netType); // 网络类型
			addFormParam(request, "clientFrom", "" + activate.clientFrom); // 客户端来源信息
			addFormParam(request, "code", activate.code);

			sendReport(request, "Activate", "活跃行为上报成功-----" + activate.emailName);
		} else {
            Logger.warn("AddActivateClientFuncAction------------->", "ReportAddActivateToClientBean is no valid!");
        }
	}
}
