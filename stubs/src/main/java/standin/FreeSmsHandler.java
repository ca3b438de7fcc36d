/*
 * Free-SMS and feedback part of the local stand-in server (standin.StandInServer), written from the
 * calls of com.cn21.android.service.FreeSmsClient and MailServiceClient; it is not the service.
 * The calls are MailAPI calls (signed with the account's access token, checked through
 * MailApiHandler.authenticatedAccount):
 *  /mailApi/api/getFreeSmsService.do   -> {code:0, enabled}
 *  /mailApi/api/openFreeSmsService.do  -> the account agrees to the free-SMS terms; {code:0, enabled:true}
 *  /mailApi/api/getFreeSmsQuota.do     -> {code:0, accountType:"09", quota, balance} of this month
 *  /mailApi/api/useFreeSms.do (receivers = mobile numbers joined by ",", count = messages)
 *      -> code 0 and the balance left; 3 when the service is not open, 1 for a bad receiver or a
 *         count over the balance, 2 with secretData when a verification code is asked first
 *  /mailApi/api/verifyFreeSms.do (secretData, verifyCode) -> code 0 when the code is right
 *  /mailApi/api/submitFeedback.do (type, content, contact, ...) -> {code:0}; kept in feedback(account)
 * The monthly quota is DEFAULT_QUOTA unless setQuota() says otherwise; a verification is asked
 * only for accounts put under requireVerification() (the code that the service would text to the
 * user is given by verificationCode()). State lives in memory.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

public class FreeSmsHandler {
    public static final int DEFAULT_QUOTA = 10;
    public static final int MAX_BODY_MESSAGES = 5;

    private static final class State {
        boolean enabled;
        int quota = DEFAULT_QUOTA;
        String month = "";
        int used;
        boolean verifyRequired;
        String secretData, verifyCode;
        final List<String> sentTo = new ArrayList<>();
        final JsonArray feedback = new JsonArray();
    }

    private final MailApiHandler mailApi;
    private final Map<String, State> states = new HashMap<>();
    private final Random random = new Random();

    public FreeSmsHandler(MailApiHandler mailApi) {
        this.mailApi = mailApi;
    }

    void registerWith(StandInServer server) {
        for (String call : new String[] {"getFreeSmsService", "openFreeSmsService", "getFreeSmsQuota", "useFreeSms",
                "verifyFreeSms", "submitFeedback"}) {
            server.register("/mailApi/api/" + call + ".do", this::handle);
        }
    }

    public synchronized void setQuota(String account, int quota) {
        state(account).quota = quota;
    }

    public synchronized void enable(String account) {
        state(account).enabled = true;
    }

    public synchronized void requireVerification(String account) {
        state(account).verifyRequired = true;
    }

    public synchronized String verificationCode(String account) {
        return state(account).verifyCode;
    }

    /** The numbers this account's free SMS went to, in order. */
    public synchronized List<String> sentTo(String account) {
        return new ArrayList<>(state(account).sentTo);
    }

    public synchronized JsonArray feedback(String account) {
        return state(account).feedback.deepCopy();
    }

    private synchronized Response handle(Request r) throws Exception {
        String account = mailApi.authenticatedAccount(r);
        if (account == null) {
            return Response.json(401, StandInServer.error(3, "access token or signature refused"));
        }
        State s = state(account);
        String month = new SimpleDateFormat("yyyy-MM", Locale.US).format(new Date());
        if (!month.equals(s.month)) {
            s.month = month;
            s.used = 0;
        }
        String call = r.path.substring(r.path.lastIndexOf('/') + 1);
        switch (call) {
            case "getFreeSmsService.do":
                return answer(0, s.enabled ? "" : "free SMS is not open for this account", "enabled", s.enabled);
            case "openFreeSmsService.do":
                s.enabled = true;
                return answer(0, "", "enabled", true);
            case "getFreeSmsQuota.do":
                return answer(0, "", "accountType", "09", "quota", s.quota, "balance", s.quota - s.used);
            case "useFreeSms.do":
                return use(s, r);
            case "verifyFreeSms.do":
                if (s.secretData == null || !s.secretData.equals(r.param("secretData"))
                        || !String.valueOf(s.verifyCode).equals(r.param("verifyCode"))) {
                    return answer(1, "wrong verification code");
                }
                s.verifyRequired = false;
                s.secretData = null;
                return answer(0, "");
            case "submitFeedback.do":
                if (r.param("content") == null || r.param("content").trim().isEmpty()) {
                    return answer(1, "content is required");
                }
                s.feedback.add(MailApiHandler.obj("type", r.param("type"), "content", r.param("content"),
                        "contact", r.param("contact"), "clientVersion", r.param("clientVersion")));
                return answer(0, "");
            default:
                return Response.json(404, StandInServer.error(404, "unknown call " + call));
        }
    }

    private Response use(State s, Request r) {
        if (!s.enabled) {
            return answer(3, "free SMS is not open for this account");
        }
        String[] receivers = String.valueOf(r.param("receivers")).split(",");
        int count;
        try {
            count = Integer.parseInt(r.param("count"));
        } catch (NumberFormatException e) {
            return answer(1, "count is required");
        }
        for (String number : receivers) {
            if (!number.matches("1[3-9]\\d{9}")) {
                return answer(1, "not a mobile number: " + number);
            }
        }
        if (count < receivers.length || count > receivers.length * MAX_BODY_MESSAGES) {
            return answer(1, "message too long");
        }
        if (count > s.quota - s.used) {
            return answer(1, "free balance too low", "balance", s.quota - s.used);
        }
        if (s.verifyRequired) {
            if (s.secretData == null) {
                s.secretData = UUID.randomUUID().toString().replace("-", "");
            }
            s.verifyCode = String.format(Locale.US, "%06d", random.nextInt(1000000));
            return answer(2, "verification code sent", "secretData", s.secretData);
        }
        s.used += count;
        for (String number : receivers) {
            s.sentTo.add(number);
        }
        return answer(0, "", "balance", s.quota - s.used);
    }

    private static Response answer(int code, String msg, Object... more) {
        JsonObject o = MailApiHandler.obj(more);
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        return Response.json(200, o);
    }

    private State state(String account) {
        return states.computeIfAbsent(account.trim().toLowerCase(Locale.ROOT), k -> new State());
    }
}
