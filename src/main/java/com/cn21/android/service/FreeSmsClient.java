package com.cn21.android.service;

import com.cn21.sms.telecom.data.QuotaInfo;

import java.io.IOException;
import java.util.concurrent.CancellationException;

/**
 * The free-SMS calls of MailAPI: whether the account has opened the service, opening it, the
 * month's quota and balance, using quota for a send, and answering a verification challenge.
 */
public class FreeSmsClient extends MailServiceClient {

    /** The answer of every free-SMS call; code 0 is success. */
    public static class Answer extends MailServiceClient.Answer {
        public boolean enabled;
        public String accountType;
        public int quota;
        public int balance = -1;
        /** Set (with code 2) when the service asks for a verification code before sending. */
        public String secretData;

        public QuotaInfo toQuotaInfo() {
            QuotaInfo info = new QuotaInfo();
            info.mAccountType = accountType;
            info.mQuota = quota;
            info.mBalance = balance;
            return info;
        }
    }

    public FreeSmsClient(String account) {
        super(account);
    }

    public Answer isServiceEnabled() throws CancellationException, IOException {
        return call("/api/getFreeSmsService.do");
    }

    public Answer openService(String signature) throws CancellationException, IOException {
        return call("/api/openFreeSmsService.do", "signature", signature);
    }

    public QuotaInfo getQuota() throws CancellationException, IOException {
        Answer answer = call("/api/getFreeSmsQuota.do");
        if (answer.code != 0) {
            throw new IOException(answer.msg);
        }
        return answer.toQuotaInfo();
    }

    /** Takes count messages off the balance for a send to the receivers (numbers joined by ","). */
    public Answer useQuota(String receivers, int count) throws CancellationException, IOException {
        return call("/api/useFreeSms.do", "receivers", receivers, "count", count);
    }

    public Answer verify(String code, String secretData) throws CancellationException, IOException {
        return call("/api/verifyFreeSms.do", "verifyCode", code, "secretData", secretData);
    }

    private Answer call(String path, Object... params) throws CancellationException, IOException {
        return post(path, Answer.class, params);
    }
}
