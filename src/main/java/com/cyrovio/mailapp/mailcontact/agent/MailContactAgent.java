/*
 * Wraps the contact and contact-group web API for one mail account on top of HttpAgent. Each API
 * operation first calls ensureAccessToken, which requests and caches a token when isTokenAvailable
 * reports none. The operation then builds a request to baseUrl plus an operation path and signs it
 * with buildSignature, using the same GMT date string it puts in the Date header, before sending
 * form parameters. Responses with status 200 to 206 are parsed from JSON by parseResponse into a
 * return-data class, and other statuses go to checkResponse, which turns the body into a
 * MailContactException. Every request is followed by releaseConnection in a finally block, and
 * static helpers at the end convert between ContactInfo and LinkManData in both directions.
 */
package com.cyrovio.mailapp.mailcontact.agent;

import com.cn21.android.network.http.HttpAgent;
import com.cn21.android.network.http.HttpRequest;
import com.cn21.android.utils.MailNotifier;
import com.cn21.android.utils.JsonUtils;
import com.cn21.android.utils.AccountUtils;
import com.cyrovio.mailapp.mailcontact.ContactGroup;
import com.cyrovio.mailapp.mailcontact.ContactInfo;
import com.cyrovio.mailapp.mailcontact.exception.MailContactException;
import com.cyrovio.mailapp.mailcontact.agent.data.ContactAgentBaseReturnData;
import com.cyrovio.mailapp.mailcontact.agent.data.EgroupIdList;
import com.cyrovio.mailapp.mailcontact.agent.data.ElinkManIdList;
import com.cyrovio.mailapp.mailcontact.agent.data.LinkManData;
import com.cyrovio.mailapp.mailcontact.agent.data.RecentLinkManListData;
import com.fsck.k9.Account;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CancellationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * 通讯录Agent,提供调用通信录相关WEB-API接口
 */
public final class MailContactAgent extends HttpAgent {

    /**
     * 主机，路径，固定参数常量
     */
    private static String baseUrl = "https://contacts-api.example/mailApi",
                apiPrefix = "/mailApi",
                appKey = "",
                appSecret = "";
    
    /**
     * Each operation path is appended to baseUrl to form the request URL and to apiPrefix to form
     * the RequestURI that is signed. apiPrefix equals the path part of baseUrl, so for
     * /api/addContact.do both the URL path and the signed value are /mailApi/api/addContact.do.
     * Changing one of the two without the other would make the signed path differ from the
     * requested one.
     */
    private static String accessTokenPath = "/api/getAccessToken.do",
            addContactPath = "/api/addContact.do",
            modifyContactPath = "/api/modifyContact.do",
            deleteContactPath = "/api/deleteContact.do",
            searchContactPath = "/api/searchContact.do",
            deleteGroupPath = "/api/deleteGroup.do",
            setGroupPath = "/api/setGroup.do",
            createGroupPath = "/api/createGroup.do",
            modifyGroupPath = "/api/modifyGroup.do",
            listGroupPath = "/api/listGroup.do",
            contactDetailPath = "/api/getContactDetail.do",
            addContactBatchPath = "/api/addContactBatch.do",
            recentContactPath = "/api/getRecentContact.do";

    /**
     * 调用接口的令牌、有效期(毫秒)及获取时间
     */
    private String accessToken = null;
    /**
     * Token lifetime in milliseconds, converted from the seconds the server returns. Zero means no
     * token is held and makes isTokenAvailable return false.
     */
    private long accessTokenExpiresIn = 0;
    /**
     * Wall-clock time in milliseconds, taken from the Date created just before the token request
     * was sent. Zero also makes isTokenAvailable return false.
     */
    private long accessTokenTime = 0;
    
    /**
     * 账号名称和账号Key
     */
    private String accountName = null;
    /**
     * Value from AccountUtils for this account. ensureAccessToken encrypts it into the password
     * form field, so it must be set before a token is requested.
     */
    private String accountKey = null;
    
    /**
     * 根据操作类型，请求路径、日期时间构建签名
     * 
     * @param operType
     *            操作类型，如 POST 或者 GET
     * @param requestPath
     *            请求URI:path部分. API前缀 + 二级目录
     * @param httpDateStr
     *            符合HTTP RFC 2616或者RFC 1123的Date字段规范
     *            的日期标准字符串。请务必确保与传入的HTTP Header的Date字段值一致。
     * @return 请求的签名
     */
    private String buildSignature(String accessToken, String operType, String requestPath, String httpDateStr) {
        // Stays empty when the token, path or date is missing, so the caller then sends an empty
        // Signature header rather than failing here. operType is not checked.
        String signature = "";
        if (accessToken != null && requestPath != null && httpDateStr != null) {
            StringBuffer signKeysBuf = new StringBuffer();
            // The full path under apiPrefix is signed: /mailApi plus /api/listGroup.do gives
            // /mailApi/api/listGroup.do.
            String requestURI = apiPrefix + requestPath;
            // Canonical string with the keys in a fixed order, such as
            // AccessToken=<token>&Operate=POST&RequestURI=/mailApi/api/listGroup.do&Date=<http
            // date>. Reordering or re-spelling any key changes the HMAC. The Date part must be the
            // exact string the caller also sends in the Date header.
            signKeysBuf.append("AccessToken=").append(accessToken)
                    .append("&")
                    .append("Operate=").append(operType)
                    .append("&")
                    .append("RequestURI=").append(requestURI)
                    .append("&")
                    .append("Date=").append(httpDateStr);
            
            // 利用HMAC SHA1和app_sercret生成secret hash
            String appSecretHash = appSecret;
            signature = MailNotifier.hmacsha1(signKeysBuf.toString(), appSecretHash);
        }
        return signature;
    }
    
    /**
     * 构造通讯录Agent
     */
    protected MailContactAgent() {
    }
    
    /**
     * 根据所提供的Account为产生对应的MailContactAgent  
     * @param account - com.fsck.k9.Account
     * @return com.cyrovio.mailapp.mailcontact.agent.MailContactAgent
     */
    public static MailContactAgent forAccount(Account account) {
        // A new agent holds no token, so the first API call made on it triggers a token request.
        MailContactAgent mailContactAgent = new MailContactAgent();
        
        String accountName = account.getEmail();
        if(accountName.contains("@")) {
        	accountName = accountName.substring(0, accountName.indexOf("@"));
        }
        
        mailContactAgent.accountName = accountName;
        mailContactAgent.accountKey = AccountUtils.getAccountKey(account);
        
        // Clears the token fields to the same values a fresh instance has, so isTokenAvailable
        // returns false until ensureAccessToken stores a token.
        mailContactAgent.accessToken = null;
        mailContactAgent.accessTokenExpiresIn = 0;
        mailContactAgent.accessTokenTime = 0;
        
        return mailContactAgent;
    }
    
    /**
     * 判断AccessToken是否失效 
     * @return true 未失效/false 失效或不存在
     */
    private boolean isTokenAvailable() {
        // The validity window is the smaller of five minutes and the server lifetime. Example:
        // expiresIn 7200 s gives 7,200,000 ms, which is capped to 300,000, so a token fetched at
        // time t is reused up to t+299,999 ms and refetched from t+300,000. With expiresIn 120 s
        // the window is 120,000 ms.
        long expiredTime = 300000;	// 5min
    	// A missing token or a zero lifetime counts as unavailable without looking at the clock.
    	if (accessToken != null && accessTokenExpiresIn != 0) {
        	try {
				if (accessTokenTime != 0) {
			    	long escapeTime = (accessTokenExpiresIn > expiredTime) ? expiredTime : accessTokenExpiresIn;
			    	
					// Elapsed milliseconds since the fetch. If the device clock moves backwards
					// the delta becomes negative, and the comparison below still reports the token
					// as valid.
					long timeDelta = (new Date().getTime() - accessTokenTime);
					
					// The comparison is strict, so at exactly the window length the token already
					// counts as expired.
					if (escapeTime > timeDelta)
						return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	return false;
    }

    /**
     * 获取 Access Token 
     * @throws MailContactException
     * @throws IOException
     * @throws CancellationException
     */
    private void ensureAccessToken() throws MailContactException, CancellationException, IOException {
        // Does nothing while the cached token is valid. Otherwise it requests a new token, and
        // that request finishes and releases its connection before the calling operation builds
        // its own request.
        if (!isTokenAvailable()) {
        	// Without an account name no token can be requested. Code -2 is the same one the
        	// callers use for missing input.
        	if(this.accountName == null)
    			throw new MailContactException(-2);
        	HttpRequest request = null;
            try {
                // The token endpoint receives no AccessToken, Date or Signature header. It is
                // authenticated only by the appSignature form field built below.
                request = new HttpRequest(1, baseUrl + accessTokenPath);
                
                /*
                 * 生成获取 access_token接口的签名
                 */
                Date date = new Date();
                // The signed string is appKey=<appKey>&timestamp=<ms>. The timestamp form field is
                // read from the same Date object, so the server sees exactly the signed
                // millisecond value.
                StringBuilder signString = new StringBuilder();
                signString.append("appKey=").append(appKey)
        			.append("&timestamp=").append(date.getTime());
                long timestamp = date.getTime();
                String signature = MailNotifier.hmacsha1(signString.toString(), MailContactAgent.appSecret);
                
                request.addHeader("appKey", appKey);
                
                request.addFormParam("appKey", appKey);
                request.addFormParam("appSignature", signature);
                request.addFormParam("timestamp", timestamp+"");
                request.addFormParam("accountName", this.accountName);
                request.addFormParam("tag", "1");
                // 以appSecret的前24个字符作为密钥加密账号Key
                String encrPassword = MailNotifier.encode(MailNotifier.encrypt(MailContactAgent.appSecret.substring(0, MailContactAgent.appSecret.length() > 24 ? 24
                        : MailContactAgent.appSecret.length()).getBytes(), accountKey.getBytes()));
				// Adds to the comment above: a secret of 40 characters contributes its first 24 as
				// key bytes, and a shorter secret is used whole. The encrypted bytes are then
				// encoded by MailNotifier.encode. getBytes uses the platform default charset for
				// both the key and the account key.
				request.addFormParam("password", encrPassword);
                
                HttpResponse response = execute(request);

                int statusCode = getStatusCode(response);                
                // Statuses 200 through 206 inclusive count as success. Any other status goes to
                // checkResponse, which throws when it can read the body. If it returns instead,
                // this method ends with the token fields unchanged, and the caller's null check on
                // accessToken throws -2.
                if (statusCode < 200 || statusCode > 206) {
                    checkResponse(response);
                } else {
                    if (response.getEntity() != null) {
                        GetAccessTokenReturnData apiReturnData = null;
                        try {
                            // Any failure while parsing, including malformed JSON, becomes code
                            // -4.
                            apiReturnData = parseResponse(response, GetAccessTokenReturnData.class);
                        } catch (Exception e) {
                            throw new MailContactException(-4);
                        }
                        if (apiReturnData == null) {
                            throw new MailContactException(-4);
                        } else {
                            // Only a positive errorCode is an error; zero or a negative value is
                            // treated as success.
                            if (apiReturnData.getErrorCode() > 0) {
                                throw new MailContactException(apiReturnData.getErrorCode(), "" + apiReturnData.getMessage());
                            }
                            accessToken = apiReturnData.getAccessToken();
                            // The server lifetime is in seconds and is stored in milliseconds so
                            // it can be compared with Date.getTime differences; 7200 becomes
                            // 7,200,000.
                            accessTokenExpiresIn = apiReturnData.getExpiresIn() * 1000;	// s to ms
                            // The fetch time is the moment before the request was sent, so the
                            // validity window starts before the network round trip and never later
                            // than the server's own clock start.
                            accessTokenTime = date.getTime();
                            return;
                        }
                    } else {
                    	// A success status with no entity is code -5, the same code checkResponse
                    	// uses for a null response.
                    	throw new MailContactException(-5);
                    }
                }
            } finally {
                // Runs whether the token was stored or an exception was thrown above.
                releaseConnection();
            }
        }
    }
    
    /**
     * 获取AccessToken的返回数据，出错时查看其中的错误码和返回信息
     */
    static class GetAccessTokenReturnData extends ContactAgentBaseReturnData {
        /**
         * Gson fills these fields by name from the token response JSON. errorCode and message come
         * from ContactAgentBaseReturnData.
         */
        private String accessToken;
        /**
         * Lifetime in seconds; ensureAccessToken multiplies it by 1000 before storing it.
         */
        private int expiresIn;
        
        public String getAccessToken() {
            return accessToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        public int getExpiresIn() {
            return expiresIn;
        }

        public void setExpiresIn(int expiresIn) {
            this.expiresIn = expiresIn;
        }
    }
    
    /**
     * 添加联系人
     * @param contact 联系人信息
     * @return 联系人ID
     * @throws MailContactException
     * @throws IOException
     * @throws CancellationException
     */
    public final long addContact(ContactInfo contact) throws MailContactException,
            IOException, CancellationException {
        // Refreshes the token first. The null check on accessToken that follows catches a refresh
        // that returned without storing a token, and the same check rejects a null contact with -2
        // before any request is built.
        ensureAccessToken();
        if (contact == null || this.accountName == null || accessToken == null) {
            throw new MailContactException(-2);
        }
        HttpRequest request = null;
        try {
            request = new HttpRequest(1, baseUrl + addContactPath);
            
            // 获取 http date，同时用来创建签名
            final String httpData = getHttpDate();
            
            // The same httpData string goes into both the signature and the Date header. Computing
            // the date twice could give two different seconds, which breaks the match that
            // buildSignature requires.
            String signature = buildSignature(accessToken, "POST", addContactPath, httpData);
            
            // 添加op需要的header参数
            request.addHeader("AccessToken", accessToken);
            request.addHeader("Date", httpData);
            request.addHeader("Signature", signature);
            request.addHeader("appKey", appKey);
            
            String requestBody = "";
            StringBuffer sb = new StringBuffer();
            // Converted through toLinkManDataList using a one-element list; contact is non-null
            // here, so the result is non-null.
            LinkManData linkmanData = toLinkManData(contact);
            try {
                // A serialization failure becomes code -1 before any network call is made.
                sb.append(JsonUtils.toJson(linkmanData));
            } catch (Exception e) {
                throw new MailContactException(-1);
            }
            requestBody = sb.toString();
            request.addFormParam("accountName", accountName.trim());
            request.addFormParam("tag", "1");
            // The contact JSON is sent as a single form parameter with an empty name rather than
            // under a named field.
            request.addFormParam("", requestBody);

            HttpResponse response = execute(request);

            int statusCode = getStatusCode(response);
            // On a non-success status checkResponse normally throws. If it returns instead,
            // control falls through to return -1.
            if (statusCode < 200 || statusCode > 206) {
                checkResponse(response);
            } else {
                LinkManIdData apiReturnData = null;
                if (response.getEntity() != null) {
                    try {
                        // LinkManIdData starts linkManId at -1, so a response that omits the field
                        // yields -1 rather than 0.
                        apiReturnData = parseResponse(response, LinkManIdData.class);
                    } catch (Exception e) {
                        throw new MailContactException(-4);
                    }
                } else {
                	throw new MailContactException(-5);
                }
                if (apiReturnData == null) {
                    throw new MailContactException(-4);
                }
                // A positive server errorCode is rethrown with the server message. Concatenating
                // with an empty string turns a null message into the text null.
                if (apiReturnData.getErrorCode() > 0) {
                    throw new MailContactException(apiReturnData.getErrorCode(), "" + apiReturnData.getMessage());
                }

                return apiReturnData.getLinkManId();
            }
            // Reached only when checkResponse returned without throwing for a non-success status.
            return -1;
        } finally {
            // Released on every path, including the throws after the request was sent.
            releaseConnection();
        }
    }
    
    /**
     * 联系人ID返回值，出错时查看其中的错误码和返回信息
     */
    public static class LinkManIdData extends ContactAgentBaseReturnData {
        /**
         * The -1 default survives when the JSON omits linkManId, because Gson uses the no-argument
         * constructor and so keeps field initializers.
         */
        private long linkManId = -1;

        public long getLinkManId() {
            return linkManId;
        }

        public void setLinkManId(long linkManId) {
            this.linkManId = linkManId;
        }
    }
    
    /**
     * 修改联系人信息
     * @param contact - com.cyrovio.mailapp.mailcontact.ContactInfo
     * @return 修改后的联系人id
     * @throws MailContactException
     * @throws IOException
     * @throws CancellationException
     */
    public final long modifyContact(ContactInfo contact) throws MailContactException, IOException, CancellationException {
        // Follows the same flow as addContact: token, signed headers, the contact JSON under an
        // empty form name, and the server's id returned, or -1 if checkResponse returns quietly.
        ensureAccessToken();
        if (contact == null || this.accountName == null || accessToken == null) {
            throw new MailContactException(-2);
        }
        HttpRequest request = null;
        try {
            request = new HttpRequest(1, baseUrl + modifyContactPath);
            
            // 获取 http date，同时用来创建签名
            final String httpData = getHttpDate();
            
            // Signs modifyContactPath, so the signed RequestURI matches the URL built from the
            // same path.
            String signature = buildSignature(accessToken, "POST", modifyContactPath, httpData);
            
            // 添加op需要的header参数
            request.addHeader("AccessToken", accessToken);
            request.addHeader("Date", httpData);
            request.addHeader("Signature", signature);
            request.addHeader("appKey", appKey);
            
            String requestBody = "";
            StringBuffer sb = new StringBuffer();
            LinkManData linkmanData = toLinkManData(contact);
            try {
                sb.append(JsonUtils.toJson(linkmanData));
            } catch (Exception e) {
                throw new MailContactException(-1);
            }
            requestBody = sb.toString();
            request.addFormParam("accountName", accountName.trim());
            request.addFormParam("tag", "1");
            request.addFormParam("", requestBody);

            HttpResponse response = execute(request);

            int statusCode = getStatusCode(response);
            if (statusCode < 200 || statusCode > 206) {
                checkResponse(response);
            } else {
                LinkManIdData apiReturnData = null;
                if (response.getEntity() != null) {
                    try {
                        apiReturnData = parseResponse(response, LinkManIdData.class);
                    } catch (Exception e) {
                        throw new MailContactException(-4);
                    }
                } else {
                	throw new MailContactException(-5);
                }
                if (apiReturnData == null) {
                    throw new MailContactException(-4);
                }
                if (apiReturnData.getErrorCode() > 0) {
                    throw new MailContactException(apiReturnData.getErrorCode(), "" + apiReturnData.getMessage());
                }

                return apiReturnData.getLinkManId();
            }
            return -1;
        } finally {
            releaseConnection();
        }        
    }
    
    /**
     * 删除联系人(s)操作
     * @param linkManIdList - 需要删除的联系人列表
     * @return List<Long>
     * @throws MailContactException
     * @throws IOException
     * @throws CancellationException
     */
    public final List<Long> deleteContacts(List<Long> linkManIdList) throws MailContactException, IOException, CancellationException {
        // The returned list stays null unless a success response with a positive count is parsed,
        // so a quiet return from checkResponse yields null.
        ensureAccessToken();
        List<Long> list = null;
        // An empty id list passes this check and is sent as a JSON empty array.
        if (linkManIdList == null || this.accountName == null || accessToken == null) {
            throw new MailContactException(-2);
        }
        HttpRequest request = null;
        try {
            request = new HttpRequest(1, baseUrl + deleteContactPath);
            
            // 获取 http date，同时用来创建签名
            final String httpData = getHttpDate();
            
            String signature = buildSignature(accessToken, "POST", deleteContactPath, httpData);
            
            // 添加op需要的header参数
            request.addHeader("AccessToken", accessToken);
            request.addHeader("Date", httpData);
            request.addHeader("Signature", signature);
            request.addHeader("appKey", appKey);
            
            String requestBody = "";
            StringBuffer sb = new StringBuffer();
            try {
                // The ids are sent as one JSON array string under linkManIdList, for example
                // [101,102].
                sb.append(JsonUtils.toJson(linkManIdList));
            } catch (Exception e) {
                throw new MailContactException(-1);
            }
            requestBody = sb.toString();
            request.addFormParam("accountName", accountName.trim());
            request.addFormParam("tag", "1");
            request.addFormParam("linkManIdList", requestBody);

            HttpResponse response = execute(request);

            int statusCode = getStatusCode(response);
            if (statusCode < 200 || statusCode > 206) {
                checkResponse(response);
            } else {
                ElinkManIdList apiReturnData = null;
                if (response.getEntity() != null) {
                    try {
                        apiReturnData = parseResponse(response, ElinkManIdList.class);
                    } catch (Exception e) {
                        throw new MailContactException(-4);
                    }
                } else {
                	throw new MailContactException(-5);
                }
                if (apiReturnData == null) {
                    throw new MailContactException(-4);
                }
                if (apiReturnData != null) {
                    if (apiReturnData.getErrorCode() > 0) {
                        throw new MailContactException(apiReturnData.getErrorCode(), "" + apiReturnData.getMessage());
                    }
                    // A zero count is code -3 even when the server reports no error. Otherwise the
                    // server's id list is returned, not the input list.
                    if (apiReturnData.getCount() > 0) {
                        list = apiReturnData.getLinkManIdList();
                    } else {
                        throw new MailContactException(-3, "");
                    }

                }
            }
        } finally {
            releaseConnection();
        }        
        return list;        
    }   
    
    /**
     * 批量添加联系人(s)操作
     * @param contactList - 联系人信息列表
     * @return List<Long>
     * @throws MailContactException
     * @throws IOException
     * @throws CancellationException
     */
    public final List<Long> addContactsBatch(List<ContactInfo> contactList, boolean autoRename) throws MailContactException, IOException, CancellationException {
        // list starts as an empty ArrayList, so a quiet checkResponse return yields an empty list
        // instead of null.
        ensureAccessToken();
        List<Long> list = new ArrayList<Long>();
        // Only the account name and token are checked here. A null or empty contactList makes
        // toLinkManDataList return null before serialization.
        if (this.accountName == null || accessToken == null) {
            throw new MailContactException(-2);
        }
        HttpRequest request = null;
        try {
            request = new HttpRequest(1, baseUrl + addContactBatchPath);
            
            // 获取 http date，同时用来创建签名
            final String httpData = getHttpDate();
            
            String signature = buildSignature(accessToken, "POST", addContactBatchPath, httpData);
            
            // 添加op需要的header参数
            request.addHeader("AccessToken", accessToken);
            request.addHeader("Date", httpData);
            request.addHeader("Signature", signature);
            request.addHeader("appKey", appKey);
            
            String requestBody = "";
            StringBuffer sb = new StringBuffer();
            List<LinkManData> linkmanDataList = toLinkManDataList(contactList);
            sb.append(JsonUtils.toJson(linkmanDataList));
            try {
                requestBody = sb.toString();
            } catch (Exception e) {
                throw new MailContactException(-1);
            }
            request.addFormParam("accountName", accountName.trim());
            request.addFormParam("tag", "1");
            // All contacts are sent as one JSON array under linkManList.
            request.addFormParam("linkManList", requestBody);
            // The cover field carries autoRename as the text true or false.
            request.addFormParam("cover", String.valueOf(autoRename));


            HttpResponse response = execute(request);

            int statusCode = getStatusCode(response);
            if (statusCode < 200 || statusCode > 206) {
                checkResponse(response);
            } else {
                ElinkManIdList apiReturnData = null;
                if (response.getEntity() != null) {
                    try {
                        apiReturnData = parseResponse(response, ElinkManIdList.class);
                    } catch (Exception e) {
                        throw new MailContactException(-4);
                    }
                } else {
                	throw new MailContactException(-5);
                }
                if (apiReturnData == null) {
                    throw new MailContactException(-4);
                }
                if (apiReturnData != null) {
                    if (apiReturnData.getErrorCode() > 0) {
                        // Here the server message is passed without the empty-string prefix used
                        // elsewhere, so a null message stays null.
                        throw new MailContactException(apiReturnData.getErrorCode(), apiReturnData.getMessage());
                    }
                    // Unlike deleteContacts there is no count check: an empty or absent id list
                    // from the server is returned as it is.
                    list = apiReturnData .getLinkManIdList();
                }
            }
        } finally {
            releaseConnection();
        }        
        return list;        
    } 
    
    /**
     * 搜索联系人
     * @param page 页码
     * @param linkmanGroupId 根据联系人组
     * @return 联系人List 
     * @throws CancellationException
     * @throws MailContactException
     * @throws IOException
     */
	public final List<ContactInfo> listContactsByGroup(final long linkmanGroupId, final Integer page, final Integer count) throws CancellationException, MailContactException, IOException {
		// Delegates with only the group, page and count set. The other five criteria are passed as
		// null, and searchContact does not send them.
		SearchContactReturnData searchContactResult = searchContact(page, count, linkmanGroupId, null, null, null, null, null);
		// Returns null when the server gives no linkManList. Otherwise it returns the converted
		// list, which is empty when the page is empty.
		if(searchContactResult != null && searchContactResult.getLinkManList() != null)
			return toContactInfoList(searchContactResult.getLinkManList());
		else
			return null;
	}
    
    /**
     * 搜索联系人，只发送页码、条数和分组三个条件
     * @param page
     *          页码
     * @param groupId
     *          按分组查询用户
     * @return
     * @throws MailContactException
     * @throws IOException
     * @throws CancellationException
     */
    private SearchContactReturnData searchContact(final Integer page, final Integer count, final Long groupId, final String key, final Boolean hasSendMails,
            final Integer searchItem, final String sortType, final String sortAsc) throws MailContactException, IOException,
            CancellationException {
    	// Only page, count and groupId reach the request. key, hasSendMails, searchItem, sortType
    	// and sortAsc are accepted but never read.
    	ensureAccessToken();
        // This empty result is returned when checkResponse returns quietly on a non-success
        // status, and callers then see a null linkManList.
        final SearchContactReturnData result = new SearchContactReturnData();
        if (this.accountName == null || accessToken == null) {
            throw new MailContactException(-2);
        }

        HttpRequest request = null;
        try {
            request = new HttpRequest(1, baseUrl + searchContactPath);
            // 获取 http date，同时用来创建签名
            final String httpData = getHttpDate();
            final String signature = buildSignature(accessToken, "POST", searchContactPath, httpData);
            
            // 添加需要的header参数
            request.addHeader("AccessToken", accessToken);
            request.addHeader("Date", httpData);
            request.addHeader("Signature", signature);
            request.addHeader("appKey", appKey);
            
            // Each paging or group field is sent only when it is non-null. Page 2 with count 50
            // sends page=2 and count=50, while a null groupId sends no linkManGroupId field.
            if (page != null)
                request.addFormParam("page", new StringBuffer().append(page).toString());
            
            if (count != null)
                request.addFormParam("count", new StringBuffer().append(count).toString());
            
            if (groupId != null)
                request.addFormParam("linkManGroupId", new StringBuffer().append(groupId).toString());
            
            request.addFormParam("accountName", accountName.trim());
            request.addFormParam("tag", "1");

            final HttpResponse response = execute(request);

            final int statusCode = getStatusCode(response);
            if (statusCode < 200 || statusCode > 206) {
                checkResponse(response);
            } else {
                SearchContactReturnData apiReturnData = null;
                if (response.getEntity() != null) {
                    try {
                        apiReturnData = parseResponse(response, SearchContactReturnData.class);
                    } catch (Exception e) {
                        throw new MailContactException(-4);
                    }
                } else {
                	throw new MailContactException(-5);
                }
                if (apiReturnData == null) {
                    throw new MailContactException(-4);
                }
                if (apiReturnData.getErrorCode() > 0) {
                    throw new MailContactException(apiReturnData.getErrorCode(), "" + apiReturnData.getMessage());
                }

                // The parsed object is returned directly, with count and linkManList exactly as
                // the server sent them.
                return apiReturnData;
            }

        } finally {
            releaseConnection();
        }
        return result;
    }
    
    /**
     * 搜索联系人的返回数据，出错时查看其中的错误码和返回信息
     */
    public static class SearchContactReturnData extends ContactAgentBaseReturnData {
        /**
         * Gson fills these fields from the search response. linkManList holds raw LinkManData,
         * which toContactInfoList converts for listContactsByGroup.
         */
        private int count;
        private List<LinkManData> linkManList;

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public List<LinkManData> getLinkManList() {
            return linkManList;
        }

        public void setLinkManList(List<LinkManData> linkManList) {
            this.linkManList = linkManList;
        }
    }
    
    /**
     * 将联系人加入到联系人分组中
     * @param linkmanIdList 
     *           联系人id列表
     * @param groupId 
     *           加入到联系人分组中
     * @return linkman_id_list	- 成功设置分组信息的linkman_id
     * @throws MailContactException
     * @throws IOException
     * @throws CancellationException
     */
    public final List<Long> setContactGroup(List<Long> linkmanIdList, long groupId) throws MailContactException, IOException, CancellationException {
        // The returned list stays null unless the server confirms a positive count.
        ensureAccessToken();List<Long> list = null;
        if (linkmanIdList == null || this.accountName == null || accessToken == null) {
            throw new MailContactException(-2);
        }
        HttpRequest request = null;
        try {
            request = new HttpRequest(1, baseUrl + setGroupPath);
            
            // 获取 http date，同时用来创建签名
            final String httpData = getHttpDate();
            
            String signature = buildSignature(accessToken, "POST", setGroupPath, httpData);
            
            // 添加op需要的header参数
            request.addHeader("AccessToken", accessToken);
            request.addHeader("Date", httpData);
            request.addHeader("Signature", signature);
            request.addHeader("appKey", appKey);
            
            String linkmanGroupId = new StringBuffer().append(groupId).toString(); 
            String requestBody = "";
            StringBuffer sb = new StringBuffer();
            try {
                sb.append(JsonUtils.toJson(linkmanIdList));
            } catch (Exception e) {
                throw new MailContactException(-1);
            }
            requestBody = sb.toString();
            
            request.addFormParam("linkManGroupId", linkmanGroupId);
            // The contact ids are sent as a JSON array under linkManIdList, together with the
            // single target group id as decimal text.
            request.addFormParam("linkManIdList", requestBody);
            request.addFormParam("accountName", accountName.trim());
            request.addFormParam("tag", "1");

            HttpResponse response = execute(request);

            int statusCode = getStatusCode(response);
            if (statusCode < 200 || statusCode > 206) {
                checkResponse(response);
            } else {
            	ModifyGroupReturnData apiReturnData = null;
                if (response.getEntity() != null) {
                    try {
                        // The response is parsed as ModifyGroupReturnData, whose linkManIdList
                        // carries the ids the server reports as assigned.
                        apiReturnData = parseResponse(response, ModifyGroupReturnData.class);
                    } catch (Exception e) {
                        throw new MailContactException(-4);
                    }
                } else {
                	throw new MailContactException(-5);
                }
                if (apiReturnData == null) {
                    throw new MailContactException(-4);
                }
                if (apiReturnData != null) {
                	if (apiReturnData.getErrorCode() > 0) {
                        throw new MailContactException(apiReturnData.getErrorCode(), "" + apiReturnData.getMessage());
                    }
                    // Zero assigned contacts is code -3. Otherwise the server's list is returned,
                    // not the input list.
                    if (apiReturnData.getCount() > 0) {
                        list = apiReturnData.getLinkManIdList();
                    } else {
                        throw new MailContactException(-3, "");
                    }

                }
            }
        } finally {
            releaseConnection();
        }        
        return list;        
    }    
    
    /**
     * @see ContactAgentBaseReturnData
     * 设置分组的返回数据，出错时查看其中的错误码和返回信息
     */
    public static class ModifyGroupReturnData extends ContactAgentBaseReturnData {
    	/**
    	 * Holds the target group id, the number of contacts set and their ids, as parsed from the
    	 * setGroup response.
    	 */
    	private long linkManGroupId;
        private int count;
        private List<Long> linkManIdList;

    	public long getLinkManGroupId() {
			return linkManGroupId;
		}

		public void setLinkManGroupId(long linkManGroupId) {
			this.linkManGroupId = linkManGroupId;
		}

		public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public List<Long> getLinkManIdList() {
            return linkManIdList;
        }

        public void setLinkManIdList(List<Long> linkManIdList) {
            this.linkManIdList = linkManIdList;
        }
    }
    
    public static class ResetContactGroupReturnData extends ContactAgentBaseReturnData {
        private int count;
        private List<Long> linkManGroupIdList;

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public List<Long> getLinkManGroupIdList() {
            return linkManGroupIdList;
        }

        public void setLinkManGroupIdList(List<Long> linkManGroupIdList) {
            this.linkManGroupIdList = linkManGroupIdList;
        }
    }
    
    /**
     * 创建联系人分组
     * @param groupName - 自定义分组名称
     * @return long
     * @throws MailContactException
     * @throws IOException
     * @throws CancellationException
     */
    public final long createGroup(String groupName) throws MailContactException, IOException, CancellationException {
        ensureAccessToken();
        // -2 is returned if checkResponse returns quietly on a non-success status; a parsed
        // success replaces it with the server's group id.
        long groupId = -2;
        if (groupName == null || this.accountName == null || accessToken == null) {
            throw new MailContactException(-2);
        }
        HttpRequest request = null;
        try {
            request = new HttpRequest(1, baseUrl + createGroupPath);
            
            // 获取 http date，同时用来创建签名
            final String httpData = getHttpDate();
            
            String signature = buildSignature(accessToken, "POST", createGroupPath, httpData);
            
            // 添加op需要的header参数
            request.addHeader("AccessToken", accessToken);
            request.addHeader("Date", httpData);
            request.addHeader("Signature", signature);
            request.addHeader("appKey", appKey);
                  
            // Leading and trailing spaces are removed, so a name made only of spaces is sent as an
            // empty string.
            String linkmanGroup = groupName.trim();;
            request.addFormParam("groupName", linkmanGroup);
            request.addFormParam("accountName", accountName.trim());
            request.addFormParam("tag", "1");

            HttpResponse response = execute(request);

            int statusCode = getStatusCode(response);
            if (statusCode < 200 || statusCode > 206) {
                checkResponse(response);
            } else {
                LinkManGroupIdData apiReturnData = null;
                if (response.getEntity() != null) {
                    try {
                        apiReturnData = parseResponse(response, LinkManGroupIdData.class);
                    } catch (Exception e) {
                        throw new MailContactException(-4);
                    }
                } else {
                	throw new MailContactException(-5);
                }
                if (apiReturnData == null) {
                    throw new MailContactException(-4);
                }
                if (apiReturnData != null) {
                    if (apiReturnData.getErrorCode() > 0) {
                        throw new MailContactException(apiReturnData.getErrorCode(), "" + apiReturnData.getMessage());
                    }
                    groupId = apiReturnData.getLinkManGroupId();
                }
            }

        } finally {
            releaseConnection();
        }        
        return groupId;        
    }
    
    /**
     * 联系人分组ID返回值
     */
    public static class LinkManGroupIdData extends ContactAgentBaseReturnData {
        /**
         * The group id parsed from createGroup and modifyGroup responses. Gson leaves it at 0 if
         * the JSON lacks the field.
         */
        private long linkManGroupId;

        public long getLinkManGroupId() {
            return linkManGroupId;
        }

        public void setLinkManGroupId(long linkManGroupId) {
            this.linkManGroupId = linkManGroupId;
        }
    }

    /**
     * 删除联系人分组
     * @param groupIdList 需要删除的联系人组列表
     * @return List<Long>
     * @throws MailContactException
     * @throws IOException
     * @throws CancellationException
     */
    public final List<Long> deleteGroups(List<Long> groupIdList) throws MailContactException, IOException, CancellationException {
        ensureAccessToken();
        // The returned list stays null unless the server reports a positive count.
        List<Long> list = null;
        if (this.accountName == null || accessToken == null) {
            throw new MailContactException(-2);
        }
        HttpRequest request = null;
        try {
            request = new HttpRequest(1, baseUrl + deleteGroupPath);
            
            // 获取 http date，同时用来创建签名
            final String httpData = getHttpDate();
            
            String signature = buildSignature(accessToken, "POST", deleteGroupPath, httpData);
            
            // 添加op需要的header参数
            request.addHeader("AccessToken", accessToken);
            request.addHeader("Date", httpData);
            request.addHeader("Signature", signature);
            request.addHeader("appKey", appKey);
            
            StringBuffer sBuffer = new StringBuffer();
            try {
                String requestBody = JsonUtils.toJson(groupIdList);
                sBuffer.append(requestBody);
            } catch (Exception e) {
                throw new MailContactException(-1);
            }
            
            // The group ids are sent as a JSON array under LinkManGroupIdList, spelled with a
            // capital L unlike the other id-list fields.
            request.addFormParam("LinkManGroupIdList", sBuffer.toString());
            
            request.addFormParam("accountName", accountName.trim());
            request.addFormParam("tag", "1");

            HttpResponse response = execute(request);

            int statusCode = getStatusCode(response);
            if (statusCode < 200 || statusCode > 206) {
                checkResponse(response);
            } else {
                EgroupIdList apiReturnData = null;
                if (response.getEntity() != null) {
                    try {
                        apiReturnData = parseResponse(response, EgroupIdList.class);
                    } catch (Exception e) {
                        throw new MailContactException(-4);
                    }
                } else {
                	throw new MailContactException(-5);
                }
                if (apiReturnData == null) {
                    throw new MailContactException(-4);
                }
                if (apiReturnData  != null) {
                    if (apiReturnData.getErrorCode() > 0) {
                        throw new MailContactException(apiReturnData.getErrorCode(), "" + apiReturnData.getMessage());
                    }
                    // Zero deleted groups is code -3. Otherwise the server's group id list is
                    // returned.
                    if (apiReturnData.getCount() > 0) {
                        list = apiReturnData.getGroupIdList();
                    } else {
                        throw new MailContactException(-3, "");
                    }

                }
            }
        } finally {
            releaseConnection();
        }
        return list;        
    }
    
    /**
     * 修改联系人分组
     * @param groupId - 分组ID
     * @param groupName - 新的分组名称
     * @return long
     * @throws MailContactException
     * @throws IOException
     * @throws CancellationException
     */
    public final long modifyGroup(long groupId, String groupName) throws MailContactException, IOException, CancellationException {
        ensureAccessToken();
        // Returns -2 if checkResponse returns quietly; otherwise it returns the id from the
        // response.
        long groupID = -2;
        if (groupName == null || this.accountName == null || accessToken == null) {
            throw new MailContactException(-2);
        }
        HttpRequest request = null;
        try {
            request = new HttpRequest(1, baseUrl + modifyGroupPath);
            
            // 获取 http date，同时用来创建签名
            final String httpData = getHttpDate();
            
            String signature = buildSignature(accessToken, "POST", modifyGroupPath, httpData);
            
            // 添加op需要的header参数
            request.addHeader("AccessToken", accessToken);
            request.addHeader("Date", httpData);
            request.addHeader("Signature", signature);
            request.addHeader("appKey", appKey);
            
            String groupId1 = new StringBuffer().append(groupId).toString();
            request.addFormParam("linkManGroupId", groupId1);
            
            String linkmanGroup = groupName.trim();
            request.addFormParam("groupName", linkmanGroup);
            request.addFormParam("accountName", accountName.trim());
            request.addFormParam("tag", "1");

            HttpResponse response = execute(request);

            int statusCode = getStatusCode(response);
            if (statusCode < 200 || statusCode > 206) {
                checkResponse(response);
            } else {
                LinkManGroupIdData apiReturnData = null;
                // This branch tests the response, not its entity. A missing entity makes
                // parseResponse throw, and the catch turns that into code -4 rather than -5.
                if (response != null) {
                    try {
                        apiReturnData = parseResponse(response, LinkManGroupIdData.class);
                    } catch (Exception e) {
                        throw new MailContactException(-4);
                    }
                } else {
                	throw new MailContactException(-5);
                }
                if (apiReturnData == null) {
                    throw new MailContactException(-4);
                }
                if (apiReturnData != null) {
                    if (apiReturnData.getErrorCode() > 0) {
                        throw new MailContactException(apiReturnData.getErrorCode(), "" + apiReturnData.getMessage());
                    }
                    groupID = apiReturnData.getLinkManGroupId();
                }
            }
        } finally {
            releaseConnection();
        }        
        return groupID;        
    }
    
    /**
     * 获取联系人分组列表
     * @param linkManGroupId  联系人分组ID (为null时不按分组ID查询)
     * @param key 未发送到服务器
     * @return List<ContactGroup>
     * @throws MailContactException
     * @throws IOException
     * @throws CancellationException
     */
    public final List<ContactGroup> listGroups(Long linkManGroupId, String key)
            throws MailContactException, IOException, CancellationException {
        // The key parameter is never sent; only the optional group id, the account name and tag
        // are.
        ensureAccessToken();
        // Starts as an empty list for a quiet checkResponse return. A parsed response replaces it
        // with the server list, which is null if the JSON has no linkManGroupList.
        List<ContactGroup> linkManGroups = new ArrayList<ContactGroup>();
        if (this.accountName == null || accessToken == null) {
            throw new MailContactException(-2);
        }
        HttpRequest request = null;
        try {
            request = new HttpRequest(1, baseUrl + listGroupPath);
            
            // 获取 http date，同时用来创建签名
            final String httpData = getHttpDate();

            String signature = buildSignature(accessToken, "POST", listGroupPath, httpData);

            // 添加op需要的header参数
            request.addHeader("AccessToken", accessToken);
            request.addHeader("Date", httpData);
            request.addHeader("Signature", signature);
            request.addHeader("appKey", appKey);
            
            StringBuffer sBuffer = new StringBuffer();
            
            // Without a group id no filter field is sent.
            if (linkManGroupId != null)
                request.addFormParam("linkManGroupId", sBuffer.append(linkManGroupId).toString());
            
            request.addFormParam("accountName", accountName.trim());
            request.addFormParam("tag", "1");

            HttpResponse response = execute(request);

            int statusCode = getStatusCode(response);
            if (statusCode < 200 || statusCode > 206) {
                checkResponse(response);
            } else {
                ListGroupsReturnData apiReturnData = null;
                if (response.getEntity() != null) {
                    try {
                        apiReturnData = parseResponse(response, ListGroupsReturnData.class);
                    } catch (Exception e) {
                        throw new MailContactException(-4);
                    }
                } else {
                	throw new MailContactException(-5);
                }
                if (apiReturnData == null) {
                    throw new MailContactException(-4);
                }
                if (apiReturnData != null) {
                    if (apiReturnData.getErrorCode() > 0) {
                        throw new MailContactException(apiReturnData.getErrorCode(), "" + apiReturnData.getMessage());
                    }
                    linkManGroups = apiReturnData.getLinkManGroupList();
                }
            }
        } finally {
            releaseConnection();
        }        
        return linkManGroups;        
    }
    
    /**
     * @see ContactAgentBaseReturnData 
     * 联系人分组列表的返回数据，出错时查看其中的错误码和返回信息
     */
    public static class ListGroupsReturnData extends ContactAgentBaseReturnData {
        private int count;
        /**
         * Gson builds ContactGroup objects directly from the JSON, without the LinkManData
         * conversion used for contacts.
         */
        private List<ContactGroup> linkManGroupList;

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public List<ContactGroup> getLinkManGroupList() {
            return linkManGroupList;
        }

        public void setLinkManGroupList(List<ContactGroup> linkManGroupList) {
            this.linkManGroupList = linkManGroupList;
        }
    }
    
    /**
     * 获取联系人详情
     * @param link_man_id
     * @return
     * @throws MailContactException 
     * @throws IOException 
     * @throws CancellationException 
     */
    public final ContactInfo getContactDetail(long link_man_id) throws CancellationException, MailContactException, IOException {
        ensureAccessToken();
        // This placeholder with id -1 is returned when checkResponse returns quietly or when the
        // parsed body is null.
        ContactInfo linkman = new ContactInfo((long) -1);
        if (this.accountName == null || accessToken == null) {
            throw new MailContactException(-2);
        }
        HttpRequest request = null;
        try {
            request = new HttpRequest(1, baseUrl + contactDetailPath);
            
            // 获取 http date，同时用来创建签名
            final String httpData = getHttpDate();
            
            String signature = buildSignature(accessToken, "POST", contactDetailPath, httpData);
            
            // 添加op需要的header参数
            request.addHeader("AccessToken", accessToken);
            request.addHeader("Date", httpData);
            request.addHeader("Signature", signature);
            request.addHeader("appKey", appKey);
            
            StringBuffer sBuffer = new StringBuffer();
            String requestBody = sBuffer.append(link_man_id).toString();
            // The contact id is sent as decimal text under an empty form name, in the same way
            // addContact sends its contact JSON.
            request.addFormParam("", requestBody);
            request.addFormParam("accountName", accountName.trim());
            request.addFormParam("tag", "1");

            HttpResponse response = execute(request);

            int statusCode = getStatusCode(response);
            if (statusCode < 200 || statusCode > 206) {
                checkResponse(response);
            } else {
                LinkManData apiReturnData = null;
                if (response.getEntity() != null) {
                    try {
                        // The body is parsed straight into LinkManData, which exposes errorCode
                        // and message as well as the contact fields.
                        apiReturnData = parseResponse(response, LinkManData.class);
                    } catch (Exception e) {
                        throw new MailContactException(-4);
                    }
                } else {                	
                	throw new MailContactException(-5);
                }
                // Unlike the other calls, a null parse result here does not raise -4; the
                // placeholder is returned instead.
                if (apiReturnData  != null) {
                    if (apiReturnData.getErrorCode() > 0) {
                        throw new MailContactException(apiReturnData.getErrorCode(), "" + apiReturnData.getMessage());
                    }
                    if (apiReturnData  != null) {
                        // Wrapped in a one-element list to reuse toContactInfoList; get(0) is the
                        // single converted contact.
                        List<LinkManData> list = new ArrayList<LinkManData>(1);
                        list.add(apiReturnData);
                        linkman = toContactInfoList(list).get(0);
                    }
                    if (linkman == null) {
                        throw new MailContactException(-4);
                    }
                }
            }
        } finally {
            releaseConnection();
        }        
        return linkman;        
    } 
    
    /**
     * 获取最近联系人信息
     * @return
     * @throws CancellationException 
     * @throws IOException 
     * @throws MailContactException 
     */
    public final RecentLinkManListData getRecentContacts() throws MailContactException, IOException, CancellationException {
        ensureAccessToken();
        // null is returned if checkResponse returns quietly on a non-success status.
        RecentLinkManListData result = null;
        if (this.accountName == null || accessToken == null) {
            throw new MailContactException(-2);
        }
        HttpRequest request = null;
        try {
            request = new HttpRequest(1, baseUrl + recentContactPath);
            
            // 获取 http date，同时用来创建签名
            final String httpData = getHttpDate();
            
            String signature = buildSignature(accessToken, "POST", recentContactPath, httpData);
            
            // 添加op需要的header参数
            request.addHeader("AccessToken", accessToken);
            request.addHeader("Date", httpData);
            request.addHeader("Signature", signature);
            request.addHeader("appKey", appKey);

            // Only accountName is sent. Unlike every other operation, this call adds no tag field.
            request.addFormParam("accountName", accountName.trim());

            HttpResponse response = execute(request);
            int statusCode = getStatusCode(response);
            if (statusCode < 200 || statusCode > 206) {
                checkResponse(response);
            } else {                
                // Tests the response rather than its entity, so a missing entity shows up as code
                // -4 from the parse step.
                if (response != null) {
                    try {
                        result = parseResponse(response, RecentLinkManListData.class);
                    } catch (Exception e) {
                        throw new MailContactException(-4);
                    }
                } else {                	
                	throw new MailContactException(-5);
                }
                if (result == null) {
                    throw new MailContactException(-4);
                }
                if (result  != null) {
                    if (result.getErrorCode() > 0) {
                        throw new MailContactException(result.getErrorCode(), "" + result.getMessage());
                    }
                }
            }
        } finally {
            releaseConnection();
        }
        return result;
    }

    /**
     * 构造一个符合HTTP RFC 2616或者RFC 1123的Date字段规范的日期标准字符串，供Http头使用
     * 
     * @return
     */
    private static String getHttpDate() {
        // Formats the current time in GMT with US English day and month names whatever the device
        // locale is. The result has a weekday abbreviation, an unpadded day, a month abbreviation,
        // a four-digit year, 24-hour time and the literal text GMT.
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String result = format.format(date);
        return result == null ? "" : result;
    }
    
    /**
     * 解析HTTP返回数据
     * @param 		Http Response
     * @return 		<T>
     * @throws 		IllegalStateException, IOException  
     */    
    private static<T> T parseResponse(HttpResponse response, Class<T> parsedType) throws IllegalStateException, IOException {
        // A new Gson is created for each call. The entity stream is read here once, so nothing may
        // consume it before this call.
        Gson gson = new Gson();
        HttpEntity entity = response.getEntity();
        // InputStreamReader without an explicit charset decodes the body with the platform
        // default.
        InputStreamReader in = new InputStreamReader(entity.getContent());
        // Gson can yield null for an empty body, which callers map to code -4. Syntax errors
        // throw, and callers also map those to -4.
        return gson.fromJson(new JsonReader(in), parsedType);
    }
    
    /**
     * 返回状态检查
     * @param response
     * @throws IOException
     * @throws MailContactException
     */
    private static void checkResponse(HttpResponse response) throws IOException, MailContactException {
        // Called only for statuses outside 200 to 206. A null response is code -5.
        if (response == null) {
            throw new MailContactException(-5);
        }
        String haotizhuangsuoStr = null;
        try {
        	// Errors while reading the body are swallowed and leave the string null. The method
        	// then returns without throwing, and the caller falls through to its default result.
        	haotizhuangsuoStr = EntityUtils.toString(response.getEntity());
        } catch (Exception e){}    
        if(haotizhuangsuoStr != null) {
        	// MailContactException.parse builds the exception from the error body. When it returns
        	// null instead, code -4 is thrown.
        	MailContactException mce = MailContactException.parse(haotizhuangsuoStr);
        	if (mce != null)
        		throw mce;
        	else
        		throw new MailContactException(-4);
        }
    }
    
    /**
     * 返回JSON里的联系人数据 -- ArrayList<LinkManData>
     */
    private static List<LinkManData> toLinkManDataList(List<ContactInfo> linkmanDataList) {
    	List<LinkManData> result = null;
        // Null or empty input returns null rather than an empty list. Each ContactInfo becomes one
        // LinkManData, in the same order, with its fields assigned one for one.
        if (linkmanDataList != null && linkmanDataList.size() > 0) {
            result = new ArrayList<LinkManData>(linkmanDataList.size());
            for (ContactInfo linkman : linkmanDataList) {
                LinkManData dataItem = new LinkManData();
                dataItem.linkManId = linkman.getLinkManID();
                dataItem.linkManName = linkman.getLinkManName();
                dataItem.telNumbers = linkman.getTelNumbers();
                dataItem.mailAddresses = linkman.getMailAddresses();
                dataItem.company = linkman.getCompany();
                dataItem.nickName = linkman.getNickName();
                dataItem.description = linkman.getDescription();
                dataItem.linkManGroupIds = linkman.getLinkManGroupIdList();
                result.add(dataItem);
            }
        }
        return result;
    }
    
    /**
     * Null input gives null, and an empty list gives an empty result list. Each LinkManData
     * becomes one ContactInfo, in the same order.
     */
    private static List<ContactInfo> toContactInfoList(List<LinkManData> linkmanDataList) {
    	List<ContactInfo> result = null;
    	if(linkmanDataList != null){
	        result = new ArrayList<ContactInfo>(linkmanDataList.size());
	        if (linkmanDataList != null && linkmanDataList.size() > 0) {
	            for (LinkManData linkmanData : linkmanDataList) {
	            	// Each contact starts with id -1 and then takes the id from the data.
	            	ContactInfo linkman = new ContactInfo((long) -1);
	                linkman.setLinkManID(linkmanData.linkManId);
	                linkman.setLinkManName(linkmanData.linkManName);
	                // Mail addresses and phone numbers are set only when present, so ContactInfo
	                // keeps its own starting values when the server omits them. The remaining
	                // fields are set even when they are null.
	                if(linkmanData.mailAddresses != null)
	                	linkman.setMailAddresses(linkmanData.mailAddresses);
	                if(linkmanData.telNumbers != null)
	                	linkman.setTelNumbers(linkmanData.telNumbers);
	                linkman.setCompany(linkmanData.company);
	                linkman.setNickName(linkmanData.nickName);
	                linkman.setDescription(linkmanData.description);
	                linkman.setLinkManGroupIdList(linkmanData.linkManGroupIds);
	                result.add(linkman);
	            }
	        }
    	}
        return result;
    }
    
    /**
     * Wraps one contact in a list to reuse toLinkManDataList. A null contact gives null, and a
     * non-null one always gives the single converted item.
     */
    private LinkManData toLinkManData(ContactInfo contactInfo) {
    	LinkManData result = null;
    	if(contactInfo != null){
    		List<ContactInfo> contactInfoList = new ArrayList<ContactInfo>(1);
    		contactInfoList.add(contactInfo);
    		List<LinkManData> list = toLinkManDataList(contactInfoList);
    		if(list != null){
    			result = list.get(0);
    		}
    	}
    	return result;
    }
    
    @Override
    protected final void setDefaultHttpParams() {
        // Applies the base defaults first, then overrides the connect and socket read timeouts
        // with 15,000 ms each. Every request from this agent, including the token request, uses
        // these limits.
        super.setDefaultHttpParams();
        HttpParams params = mHttpClient.getParams();
        params.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
        params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 15000);
    }
}
