/*
 * Avatar part of the local stand-in server (standin.StandInServer), written from the calls of
 * com.cyrovio.mailapp.mailapi.avatar.AvatarUploader; it is not the service. Calls are signed like
 * MailAPI's (checked through MailApiHandler.authenticatedAccount). Register it with
 * new AvatarHandler(server.mailApi).registerWith(server); state is in memory.
 *
 * /mailApi/api/getAvatarList.do answers {errorCode, message, avatars: [{name, url}]} for the
 * preset avatars, which GET /mailApi/avatar/<name> serves as 140 x 140 PNGs.
 * /mailApi/api/uploadAvatar.do stores the account's avatar (form field avatar: URL-safe Base64 of
 * a JPEG) and answers {errorCode, message}; errorCode 1 when it is not a JPEG.
 * GET /standin/avatar/state?account= answers {bytes: size of the stored avatar, 0 for none}.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

public class AvatarHandler {
    private static final int[] PRESET_COLORS = {0x3f8cd9, 0x16bcaa, 0xf5a623, 0xe8505b, 0x8e6cc9, 0x7ed321};

    private final MailApiHandler mailApi;
    private final Map<String, byte[]> uploaded = new HashMap<>();

    public AvatarHandler(MailApiHandler mailApi) {
        this.mailApi = mailApi;
    }

    public void registerWith(StandInServer server) {
        server.register("/mailApi/api/getAvatarList.do", this::list);
        server.register("/mailApi/api/uploadAvatar.do", this::upload);
        server.register("/mailApi/avatar/", this::image);
        server.register("/standin/avatar/state", this::state);
    }

    private static JsonObject result(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("errorCode", code);
        o.addProperty("message", message);
        return o;
    }

    private Response list(Request r) throws Exception {
        if (mailApi.authenticatedAccount(r) == null) {
            return Response.json(401, StandInServer.error(3, "access token or signature refused"));
        }
        JsonArray avatars = new JsonArray();
        for (int i = 1; i <= PRESET_COLORS.length; i++) {
            JsonObject a = new JsonObject();
            a.addProperty("name", "preset_" + i + ".png");
            a.addProperty("url", "https://" + r.host + "/mailApi/avatar/preset_" + i + ".png");
            avatars.add(a);
        }
        JsonObject answer = result(0, "");
        answer.add("avatars", avatars);
        return Response.json(200, answer);
    }

    private Response image(Request r) throws Exception {
        String name = r.path.substring("/mailApi/avatar/".length());
        if (!name.matches("preset_\\d+\\.png") || Integer.parseInt(name.replaceAll("\\D", "")) < 1
                || Integer.parseInt(name.replaceAll("\\D", "")) > PRESET_COLORS.length) {
            return Response.json(404, StandInServer.error(404, "no avatar " + name));
        }
        BufferedImage image = new BufferedImage(140, 140, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(PRESET_COLORS[Integer.parseInt(name.replaceAll("\\D", "")) - 1]));
        g.fillRect(0, 0, 140, 140);
        g.setColor(Color.WHITE);
        g.fillOval(45, 25, 50, 50);
        g.fillOval(25, 85, 90, 80);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new Response(200, "image/png", png.toByteArray());
    }

    private synchronized Response upload(Request r) throws Exception {
        String account = mailApi.authenticatedAccount(r);
        if (account == null) {
            return Response.json(401, StandInServer.error(3, "access token or signature refused"));
        }
        byte[] jpeg;
        try {
            jpeg = Base64.getUrlDecoder().decode(String.valueOf(r.param("avatar")));
        } catch (IllegalArgumentException e) {
            jpeg = new byte[0];
        }
        if (jpeg.length < 3 || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8) {
            return Response.json(200, result(1, "avatar is not a JPEG"));
        }
        uploaded.put(account.toLowerCase(), jpeg);
        return Response.json(200, result(0, ""));
    }

    private synchronized Response state(Request r) {
        byte[] avatar = uploaded.get(String.valueOf(r.param("account")).toLowerCase());
        JsonObject o = new JsonObject();
        o.addProperty("bytes", avatar == null ? 0 : avatar.length);
        return Response.json(200, o);
    }
}
