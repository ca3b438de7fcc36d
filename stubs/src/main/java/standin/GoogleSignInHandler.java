/*
 * Sign-in part of the local stand-in server (standin.StandInServer): a plain stand-in of Google's OAuth 2.0 sign-in
 * for installed apps, written from the app's calls (GmailAuthSetting, GmailAuthActivity); it is not the service.
 * Its hosts (accounts.google.com, oauth2.googleapis.com, www.googleapis.com) resolve here through stubs/server/hosts.
 *   GET  /o/oauth2/auth       the sign-in page: the address (login_hint filled in), "Allow" and "Deny"
 *   POST /o/oauth2/auth       302 to redirect_uri with code=..., or with error=access_denied for "Deny"
 *   POST /token               grant_type=authorization_code, code, client_id, client_secret, redirect_uri
 *                             -> {access_token, refresh_token, expires_in, token_type}, else 400 invalid_grant
 *   GET  /oauth2/v2/userinfo  Authorization: Bearer <access token> -> {email}, else 401
 * Nothing is canned: the code carries the address, client id and redirect URI it was asked with, the access token
 * the address (accessToken / emailOf, which XOAuth2MailGate checks). The client id and secret are the settings
 * gmail.client_id / gmail.client_secret (com.cn21.msclib.Helper). Register with registerWith(server).
 */
package standin;

import static standin.MailApiHandler.obj;

import com.cn21.msclib.Helper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

public class GoogleSignInHandler {

    void registerWith(StandInServer server) {
        server.register("/o/oauth2/auth", this::auth);
        server.register("/token", this::token);
        server.register("/oauth2/v2/userinfo", this::userInfo);
    }

    /** The access token issued for the address. */
    public static String accessToken(String email) {
        return "ya29." + b64(email);
    }

    /** The address an access token was issued for, null when it is none of ours. */
    public static String emailOf(String token) {
        try {
            return token != null && token.startsWith("ya29.") ? unb64(token.substring(5)) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private Response auth(Request r) throws Exception {
        String redirect = r.param("redirect_uri"), clientId = r.param("client_id");
        if (redirect == null || !Helper.value("gmail.client_id").equals(clientId)) {
            return Response.html(400, "<html><head><title>Error 400</title></head><body>invalid_client</body></html>");
        }
        if (r.method.equals("GET")) {
            String hint = r.param("login_hint") == null ? "" : r.param("login_hint");
            return Response.html(200, "<html><head><title>Sign in - Google Accounts</title></head><body>"
                    + "<form method=\"post\" action=\"/o/oauth2/auth\">"
                    + "<input type=\"hidden\" name=\"client_id\" value=\"" + esc(clientId) + "\">"
                    + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + esc(redirect) + "\">"
                    + "<p>Email <input type=\"email\" name=\"email\" value=\"" + esc(hint) + "\"></p>"
                    + "<p>Password <input type=\"password\" name=\"password\"></p>"
                    + "<button name=\"action\" value=\"allow\">Allow</button> "
                    + "<button name=\"action\" value=\"deny\">Deny</button></form></body></html>");
        }
        String email = r.param("email");
        String query = "allow".equals(r.param("action")) && email != null && email.contains("@")
                ? "code=" + URLEncoder.encode("4/" + b64(email + "\n" + clientId + "\n" + redirect), "UTF-8")
                : "error=access_denied";
        Response found = new Response(302, "text/html", new byte[0]);
        found.headers.put("Location", redirect + (redirect.contains("?") ? "&" : "/?") + query);
        return found;
    }

    private Response token(Request r) {
        String[] code;
        try {
            code = r.param("code") == null || !r.param("code").startsWith("4/") ? null : unb64(r.param("code").substring(2)).split("\n");
        } catch (IllegalArgumentException e) {
            code = null;
        }
        if (code == null || code.length != 3 || !"authorization_code".equals(r.param("grant_type"))
                || !code[1].equals(r.param("client_id")) || !code[2].equals(r.param("redirect_uri"))
                || !Helper.value("gmail.client_secret").equals(r.param("client_secret"))) {
            return Response.json(400, obj("error", "invalid_grant"));
        }
        return Response.json(200, obj("access_token", accessToken(code[0]), "refresh_token", "1//" + b64(code[0]),
                "expires_in", 3599, "token_type", "Bearer"));
    }

    private Response userInfo(Request r) {
        String auth = r.header("Authorization");
        String email = auth != null && auth.startsWith("Bearer ") ? emailOf(auth.substring(7)) : null;
        return email == null ? Response.json(401, obj("error", "invalid_token")) : Response.json(200, obj("email", email, "verified_email", true));
    }

    private static String b64(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String unb64(String s) {
        return new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
