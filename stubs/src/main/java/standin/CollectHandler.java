/*
 * Log-collect part of the local stand-in server (standin.StandInServer), written from the calls of
 * the app's log SDK (com.cn21.cn21log.LogHttpClient); it is not the service. Register it with
 * registerWith(server); state lives in memory.
 *
 *   POST /collect/normal/normalLogConfig/getLogConfig (headers X-ak, X-ts …, form field params,
 *     encrypted by the app) -> the upload strategy {code:0, msg:"success", result:{isUpload,
 *     logDates, uploadDate}}: isUpload "1" with the days (comma separated, yyyy-MM-dd or day starts
 *     in ms) set by strategy(true, days), otherwise isUpload "0" and no days.
 *   POST /collect/normal/normalUpload (multipart, file field logFile named by its day, headers
 *     logDate, userId …) -> keeps the file, {code:0, msg:"success"}; without a file {code:-1}.
 */
package standin;

import static standin.MailApiHandler.obj;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInServer.Request;
import standin.StandInServer.Response;
import standin.StandInServer.Upload;

public class CollectHandler {
    private volatile boolean upload;
    private volatile String days = "";
    public final AtomicInteger strategyRequests = new AtomicInteger();
    public final List<Upload> uploads = Collections.synchronizedList(new ArrayList<>());

    public void registerWith(StandInServer server) {
        server.register("/collect/normal/normalLogConfig/getLogConfig", this::strategy);
        server.register("/collect/normal/normalUpload", this::upload);
    }

    /** What the next strategy requests answer: upload the given days, or nothing. */
    public void strategy(boolean upload, String days) {
        this.days = upload ? days : "";
        this.upload = upload;
    }

    private Response strategy(Request r) {
        if (r.param("params") == null) {
            return Response.json(200, result(-1, "params missing"));
        }
        strategyRequests.incrementAndGet();
        return Response.json(200, obj("code", 0, "msg", "success", "result", obj("isUpload", upload ? "1" : "0",
                "logDates", days, "uploadDate", String.valueOf(System.currentTimeMillis()))));
    }

    private Response upload(Request r) {
        Upload file = r.files.get("logFile");
        if (file == null) {
            return Response.json(200, result(-1, "logFile missing"));
        }
        uploads.add(file);
        return Response.json(200, result(0, "success"));
    }

    private static JsonObject result(int code, String msg) {
        return obj("code", code, "msg", msg);
    }
}
