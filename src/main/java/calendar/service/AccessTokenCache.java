/*
 * Keeps one process-wide map from account email to calendar API access token, shared by every API
 * client so a token fetched once is reused. Reads and writes lock on the map itself.
 */
package calendar.service;

import com.cn21.calendar.api.data.CalendarApiAccessToken;

import java.util.HashMap;

/**
 * 访问令牌缓存
 */
public class AccessTokenCache {
    private HashMap<String, CalendarApiAccessToken> tokens = new HashMap<String, CalendarApiAccessToken>();
    
    private static AccessTokenCache instance;
    
    public static synchronized AccessTokenCache getInstance(){
        if(instance == null){
            instance = new AccessTokenCache();
        }
        return instance;
    }
    
    private AccessTokenCache(){
        
    }
    
    public CalendarApiAccessToken getToken(String account){
        synchronized(tokens){
            CalendarApiAccessToken token = tokens.get(account);
            // An expired token is removed and reported as absent, which sends the caller to log in
            // again.
            if(token != null && !token.isTokenAvailable()){
                tokens.remove(account);
                token = null;
            }
            return token;
        }
    }
    
    public void putToken(String account, CalendarApiAccessToken token){
        synchronized(tokens){
            tokens.put(account, token);
        }
    }
}
