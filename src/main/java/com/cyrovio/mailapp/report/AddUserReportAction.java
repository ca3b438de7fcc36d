/*
 * Posts one queued added-account record to the statistics server. BaseReportAction.execute first
 * rejects a record whose type is not ADD_USER, then calls readBean and doReport in that order.
 * readBean turns the record's JSON into an AddUserBean, and doReport sends the bean's fields as
 * signed form parameters through sendReport. A null or invalid bean sends nothing, and a failed or
 * refused send throws out of execute.
 */
package com.cyrovio.mailapp.report;

import android.app.Application;

import com.cn21.android.utils.JsonUtils;
import com.cyrovio.mailapp.report2.AddUserBean;
import com.cyrovio.mailapp.report2.ReportInfo;

import app.http.request.RequestBuilder;
import app.task.Logger;

import java.io.IOException;
import java.util.concurrent.CancellationException;

/**
 * Sends queued added-account records (ReportManager.reportAddUser).
 */
public class AddUserReportAction extends BaseReportAction {

	/**
	 * Binds the action to ADD_USER, the only record type execute accepts.
	 */
	public AddUserReportAction(Application application) {
		super(ReportManager.NETTYPE.ADD_USER);
	}

	@Override
	protected AddUserBean readBean(ReportInfo info) {
		// The bean's JSON is kept in the record's userId field, not in a field of its own.
		return JsonUtils.fromJson(info.userId, AddUserBean.class);
	}

	@Override
	protected void doReport(ReportInfo info, Object object) throws IOException, CancellationException, Exception {
		AddUserBean user = (AddUserBean) object;
		if (user != null && user.isValid()) {
			RequestBuilder request = setupRequestParam(1, baseUrl + "/addUserStat.do");
			addAuthHeader(request);

			// The server's names differ from the bean's here: aliasName takes the added address
			// and channel takes versionCode.
			addFormParam(request, "aliasName", user.emailAddress);
			addFormParam(request, "emailName", user.emailName);
			addFormParam(request, "channel", user.versionCode);
			addFormParam(request, "regist_type", user.registType);
			addFormParam(request, "netType", Integer.toString(user.netType));
			addFormParam(request, "emailType", Integer.toString(user.emailType));
			addFormParam(request, "version", user.version);
			addFormParam(request, "clientFlag", Integer.toString(user.clientFlag));
			addFormParam(request, "machineFlag", user.machineFlag);
			addFormParam(request, "clientFrom", Integer.toString(user.clientFrom));

			sendReport(request, "AddUser", "added account reported: " + user.emailAddress);
		} else {
			// Logged only; returning normally lets the queue drop the record.
			Logger.warn("AddUserReportAction", "add user record is not valid");
		}
	}
}
