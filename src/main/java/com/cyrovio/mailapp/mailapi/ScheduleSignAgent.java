/*
 * Asks a fixed activity URL whether an activity is online and parses the JSON reply into
 * ScheduleSignDetail, bypassing the gateway and the token step that the mail calls use.
 */
package com.cyrovio.mailapp.mailapi;

import com.cyrovio.mailapp.mailapi.data.ScheduleSignDetail;
import com.cyrovio.mailapp.mailapi.exception.MailApiException;

import app.http.request.RequestBuilder;

import java.io.IOException;
import java.util.concurrent.CancellationException;

import org.apache.http.HttpResponse;

public class ScheduleSignAgent extends BaseMailApiClient {
	
	/**
	 * A status outside 200–206, a missing entity or a null parse result all raise -5, with the
	 * status included in the message for the first case. Parse exceptions raise -4, and the
	 * response is released in every case.
	 */
	public ScheduleSignDetail getSignDetail() throws CancellationException, IOException {
		useGateway = false;
		RequestBuilder req = setupRequestParam(1, "https://activity.example/activities/common/hasActivityOnline");
		HttpResponse resp = null;
		try {
			resp = send(req);
			int code = getStatusCode(resp);
			if (code < 200 || code > 206) {
				throw new MailApiException(-5, "Status:" + code);
			}
	
			if(resp.getEntity() == null) {
				throw new MailApiException(-5);
			}
	
			ScheduleSignDetail detail = null;
			try {
				detail = parseObjectFromInputStreamByGson(resp, ScheduleSignDetail.class);
			} catch (Exception e) {
				throw new MailApiException(-4);
			}
			if (detail == null) {
				throw new MailApiException(-5);
			}
			return detail;
		} finally {
			releaseRequest(resp);
		}
	}
}
