/*
 * Client for a remote contact service that sends the contact and group operations as form requests
 * and turns each JSON reply into a return value or a ContactException. Every method that sends a
 * request first calls ensureToken. It then builds the request with setupRequestParam on baseUrl
 * plus a fixed endpoint path, signs it with addSignedHeaders on mailApiPath plus the same path,
 * and adds its form parameters. It then sends the request, checks the status, parses the body with
 * Gson, reports to AppStatistic and calls releaseRequest in a finally block. Private converters
 * map between the app's ContactInfo model and the wire-level LinkManData in both directions.
 * getContactsByGroup, getContactSummaries and deleteGroup wrap the request methods instead of
 * sending their own requests.
 */
package com.cyrovio.mailapp.mailcontact.agent;

import android.util.Log;

import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.JsonUtils;
import com.cn21.android.utils.SearchKeyBuilder;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.mailapi.BaseMailApiClient;
import com.cyrovio.mailapp.mailcontact.ContactGroup;
import com.cyrovio.mailapp.mailcontact.ContactInfo;
import com.cyrovio.mailapp.mailcontact.ContactSummary;
import com.cyrovio.mailapp.mailcontact.agent.data.ContactAgentBaseReturnData;
import com.cyrovio.mailapp.mailcontact.agent.data.EgroupIdList;
import com.cyrovio.mailapp.mailcontact.agent.data.ElinkManIdList;
import com.cyrovio.mailapp.mailcontact.agent.data.LinkManData;
import com.cyrovio.mailapp.mailcontact.agent.data.LinkManGroupIdData;
import com.cyrovio.mailapp.mailcontact.agent.data.LinkManIdData;
import com.cyrovio.mailapp.mailcontact.agent.data.ListGroupsReturnData;
import com.cyrovio.mailapp.mailcontact.agent.data.MailAddresses;
import com.cyrovio.mailapp.mailcontact.agent.data.ModifyGroupReturnData;
import com.cyrovio.mailapp.mailcontact.agent.data.RecentLinkManListData;
import com.cyrovio.mailapp.mailcontact.agent.data.SearchContactReturnData;
import com.cyrovio.mailapp.mailcontact.agent.data.TelNumbers;
import com.cyrovio.mailapp.mailcontact.agent.data.TimesContactData;
import com.cyrovio.mailapp.mailcontact.ContactException;
import com.fsck.k9.Account;
import app.http.request.RequestBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.apache.http.HttpResponse;

/**
 * The constructor is protected, so code outside this package gets instances through fromAccount;
 * the base class supplies baseUrl, mailApiPath, uxNetworkInstance, msgBytes and the request
 * helpers used by every method.
 */
public final class ContactAgent extends BaseMailApiClient {
    /**
     * Both strings go to the base class unchanged; fromAccount passes the email's local part first
     * and the account number from CommonUtils.getAccountUserName second.
     */
    protected ContactAgent(String paramString1, String paramString2) {
        super(paramString1, paramString2);
    }

    /**
     * Each path is used twice per request: appended to baseUrl to form the request URL and to
     * mailApiPath for addSignedHeaders. Because the same field feeds both, the signed path and the
     * requested path always name the same endpoint.
     */
    private static String addContactBatchPath = "/api/addContactBatch.do";
    private static String addContactPath = "/api/addContact.do";
    private static String createGroupPath = "/api/createGroup.do";
    private static String deleteContactPath = "/api/deleteContact.do";
    private static String deleteGroupPath = "/api/deleteGroup.do";
    private static String getContactDetailPath = "/api/getContactDetail.do";
    private static String getRecentContactPath = "/api/getRecentContact.do";
    private static String getTimesContactPath = "/api/getTimesContact.do";
    private static String listGroupPath = "/api/listGroup.do";
    /**
     * Used by addContactSilently, whose request body has the same shape as addContact's.
     */
    private static String modifyContactPath = "/api/modifyContact.do";
    private static String modifyGroupPath = "/api/modifyGroup.do";
    private static String searchContactPath = "/api/searchContact.do";
    private static String setGroupPath = "/api/setGroup.do";
    /**
     * getTimesContactPath, updateTimesContactPath and getRecentContactPath serve the three methods
     * that send no "tag" parameter.
     */
    private static String updateTimesContactPath = "/api/updateTimesContact.do";

    public static ContactAgent fromAccount(Account account) {
        String username = account.getEmail();
        // only the part before '@' is used as the user name
        if (username.contains("@")) {
            // indexOf finds the first '@', so any text after it, including further '@' signs, is
            // dropped.
            username = username.substring(0, username.indexOf("@"));
        }
        String accountNumber = CommonUtils.getAccountUserName(account);
        return new ContactAgent(username, accountNumber);
    }

    /**
     * Maps app contacts to wire objects field by field: id, name, phone numbers, mail addresses,
     * company, nickname, description and group ids. A null or empty input returns null rather than
     * an empty list, which differs from toContactInfos, where an empty input gives an empty list.
     */
    private List<LinkManData> toLinkManList(List<ContactInfo> contactInfos) {
        List<LinkManData> linkManDatas = null;
        if (contactInfos != null && contactInfos.size() > 0) {
            // Presized to the input size because exactly one LinkManData is added per ContactInfo,
            // in input order.
            linkManDatas = new ArrayList<LinkManData>(contactInfos.size());
            for (ContactInfo contactInfo : contactInfos) {
                LinkManData linkManData = new LinkManData();
                linkManData.linkManId = contactInfo.getLinkManID();
                linkManData.linkManName = contactInfo.getLinkManName();
                linkManData.telNumbers = contactInfo.getTelNumbers();
                linkManData.mailAddresses = contactInfo.getMailAddresses();
                linkManData.company = contactInfo.getCompany();
                linkManData.nickName = contactInfo.getNickName();
                linkManData.description = contactInfo.getDescription();
                linkManData.linkManGroupIds = contactInfo.getLinkManGroupIdList();
                linkManDatas.add(linkManData);
            }
        }
        return linkManDatas;
    }

    /**
     * Wraps one contact in a one-element list so single and batch requests share the same field
     * mapping in toLinkManList. A null contact gives null, and the one-element list keeps
     * toLinkManList from returning null.
     */
    private LinkManData toLinkManData(ContactInfo contactInfo) {
        if (contactInfo != null) {
            ArrayList contactInfos = new ArrayList(1);
            contactInfos.add(contactInfo);
            List linkManDatas = this.toLinkManList(contactInfos);
            if (linkManDatas != null) {
                return (LinkManData) linkManDatas.get(0);
            }
        }

        return null;
    }

    /**
     * Maps server LinkManData back to ContactInfo. A null input gives null and an empty input
     * gives an empty list. Mail addresses and phone numbers are set only when the server sent
     * them, so a ContactInfo keeps its constructor defaults for those two fields; the other fields
     * are set even when null.
     */
    private List<ContactInfo> toContactInfos(List<LinkManData> linkManDatas) {
        List<ContactInfo> contactInfos = null;
        if (linkManDatas != null) {
            contactInfos = new ArrayList<ContactInfo>(linkManDatas.size());
            if (linkManDatas.size() > 0) {
                for (LinkManData linkManData : linkManDatas) {
                    // Every contact built from server data gets -1L as its constructor argument;
                    // the server's id is stored separately through setLinkManID.
                    ContactInfo contactInfo = new ContactInfo(-1L);
                    contactInfo.setLinkManID(linkManData.linkManId);
                    contactInfo.setLinkManName(linkManData.linkManName);
                    MailAddresses mailAddresses = linkManData.mailAddresses;
                    // Skipping the setter on null leaves whatever value the ContactInfo
                    // constructor put there instead of overwriting it with null.
                    if (mailAddresses != null) {
                        contactInfo.setMailAddresses(mailAddresses);
                    }

                    TelNumbers telNumbers = linkManData.telNumbers;
                    if (telNumbers != null) {
                        contactInfo.setTelNumbers(telNumbers);
                    }
                    contactInfo.setCompany(linkManData.company);
                    contactInfo.setNickName(linkManData.nickName);
                    contactInfo.setDescription(linkManData.description);
                    contactInfo.setLinkManGroupIdList(linkManData.linkManGroupIds);
                    contactInfos.add(contactInfo);
                }
            }
        }
        return contactInfos;
    }

    /**
     * Single-item form of toContactInfos. A non-null input gives a list with exactly one element,
     * so get(0) always has an element to return; null input returns null without calling the
     * converter.
     */
    private ContactInfo toContactInfo(LinkManData linkManData) {
        if (linkManData != null) {
            ArrayList linkManDatas = new ArrayList(1);
            linkManDatas.add(linkManData);
            List contactInfos = this.toContactInfos(linkManDatas);
            return (ContactInfo) contactInfos.get(0);
        } else {
            return null;
        }
    }

    /**
     * Loads a page of contacts for a group through getContactsByGroup and reduces each to a
     * ContactSummary for list display. The result is never null: when the server returns no list
     * it is empty. Contacts without an id are skipped, so three contacts of which one has a null
     * id give two summaries.
     */
    public List<ContactSummary> getContactSummaries(long groupId, Integer page, Integer count)
            throws CancellationException, ContactException, IOException {
        ArrayList contactSummaries = new ArrayList();
        List<ContactInfo> contactInfos = getContactsByGroup(groupId, page, count);
        if (contactInfos != null)
            for (ContactInfo contactInfo : contactInfos) {
                Long linkManId = contactInfo.getLinkManID();
                if (linkManId != null) {
                    ContactSummary contactSummary = new ContactSummary(linkManId.longValue());
                    String linkManName = contactInfo.getLinkManName();
                    contactSummary.setLinkManName(linkManName);
                    // The search key is built from the same display name by
                    // SearchKeyBuilder.build; a maintainer changing the name must keep both fields
                    // in step.
                    contactSummary.setLinkManNameForPinyin(SearchKeyBuilder.build(linkManName));

                    MailAddresses mailAddresses = contactInfo.getMailAddresses();
                    // Only the first entry of the common mail list becomes the primary email; the
                    // emptiness check keeps get(0) from running on an empty list.
                    if (mailAddresses != null && !mailAddresses.isMailCommonEmpty()) {
                        String primaryMailAddress = contactInfo.getMailAddresses().getMailCommon().get(0);
                        contactSummary.setPrimaryEmail(primaryMailAddress);
                    }
                    String primaryPhoneNum = null;
                    String primaryCompanyPhoneNum = null;
                    // The first common mobile number becomes the primary phone and the first work
                    // number becomes the company phone. The two checks are independent, so a
                    // contact may get either, both or neither.
                    TelNumbers primaryPhoneNumList = contactInfo.getTelNumbers();
                    if (primaryPhoneNumList != null) {
                        if (!primaryPhoneNumList.isMobileCommonEmpty()) {
                            primaryPhoneNum = contactInfo
                                    .getTelNumbers().getMobileCommon().get(0);
                            contactSummary.setPrimaryPhoneNum(primaryPhoneNum);
                        }

                        if (!primaryPhoneNumList.isTelWorkEmpty()) {
                            primaryCompanyPhoneNum = contactInfo
                                    .getTelNumbers().getTelWork().get(0);
                            contactSummary.setPrimaryCompanyPhoneNum(primaryCompanyPhoneNum);
                        }
                    }

                    // Group ids are copied for every summarized contact, whether or not any email
                    // or phone was found.
                    contactSummary.setLinkManGroupIdList(contactInfo
                            .getLinkManGroupIdList());
                    contactSummaries.add(contactSummary);
                }
            }
        return contactSummaries;
    }

    /**
     * Sends one contact as JSON in the "linkMan" form field and returns the id the server assigns.
     * ensureToken runs before the null check, so a null contact still goes through the token step
     * before failing with code -2. JSON failure gives -1, a status outside 200–206 gives -3, an
     * unparseable reply -4, a missing body -5, and a positive server errorCode is passed through
     * with the server's message.
     */
    public long addContact(ContactInfo contactInfo) throws ContactException, IOException, CancellationException {
        // The "contact_test" debug lines bracket the token step and the send so their durations
        // can be read from the log.
        Log.d("contact_test", "addContact getAccessToken before");
        this.ensureToken();
        Log.d("contact_test", "addContact getAccessToken after");
        if (contactInfo == null) {
            throw new ContactException(-2);
        } else {
            RequestBuilder request = this.setupRequestParam(1, baseUrl + addContactPath);
            this.addSignedHeaders(request, this.mailApiPath + addContactPath);
            // The buffer only holds the serialized text; any exception from JsonUtils.toJson is
            // converted to ContactException -1 before a request is sent.
            StringBuffer buffer = new StringBuffer();
            LinkManData linkManData = this.toLinkManData(contactInfo);
            String linkManJson;
            try {
                linkManJson = buffer.append(JsonUtils.toJson(linkManData)).toString();
            } catch (Exception e) {
                throw new ContactException(-1);
            }
            // Every request in this class sends tag=1 except getTimesContacts, updateTimesContacts
            // and getRecentContacts.
            this.addFormParam(request, "tag", "1");
            this.addFormParam(request, "linkMan", linkManJson);
            Object error = null;
            org.apache.http.HttpResponse response = null;
            long linkManId;
            try {
                Log.d("contact_test", "addContact send before");
                response = this.send(request);
                Log.d("contact_test", "addContact send after");
                int statusCode = this.getStatusCode(response);
                // Success is any status from 200 to 206 inclusive; redirects and 4xx or 5xx
                // statuses fall through to code -3 without reading the body.
                if (statusCode >= 200 && statusCode <= 206) {
                    if (response.getEntity() != null) {
                        LinkManIdData idData = this.parseObjectFromInputStreamByGson(response, LinkManIdData.class);
                        if (idData == null) {
                            error = new ContactException(-4);
                        } else if (idData.getErrorCode() > 0) {
                            error = new ContactException(idData.getErrorCode(), "Error_message: server say - " + idData.getMessage());
                        } else {
                            // Success reporting passes the HTTP status, the byte count kept in
                            // msgBytes and the server's own code and message.
                            AppStatistic.responseEnd(this.uxNetworkInstance, statusCode, this.msgBytes, "", idData.errorCode + "", idData.message);
                            linkManId = idData.getLinkManId();
                            return linkManId;
                        }
                    } else {
                        error = new ContactException(-5);
                    }
                } else {
                    error = new ContactException(-3);
                }
                // Every branch above that does not return assigns error, so when control reaches
                // here the block always reports the failure and throws.
                if (error != null) {
                    AppStatistic.responseEnd(this.uxNetworkInstance, statusCode, this.msgBytes, "", ((ContactException) error).getErrorCode() + "", ((ContactException) error).getMessage());
                    throw (ContactException) error;
                }
            } catch (Exception e) {
                AppStatistic.responseEndByException(this.uxNetworkInstance, e, "");
                throw e;
            } finally {
                // Runs on every path, including a successful return from inside the try; response
                // is still null here if send itself threw.
                this.releaseRequest(response);
            }
            // Returned only if the try block finishes without returning or throwing.
            linkManId = -1L;
            return linkManId;
        }
    }

    /**
     * Builds the same body as addContact, a JSON contact in "linkMan" plus tag=1, but posts it to
     * modifyContactPath and writes no debug log lines. The id in the reply is returned, and errors
     * map to the same codes as addContact.
     */
    public long addContactSilently(ContactInfo contactInfo) throws ContactException, IOException, CancellationException {
        this.ensureToken();
        if (contactInfo == null) {
            throw new ContactException(-2);
        } else {
            RequestBuilder request = this.setupRequestParam(1, baseUrl + modifyContactPath);
            this.addSignedHeaders(request, this.mailApiPath + modifyContactPath);
            StringBuffer buffer = new StringBuffer();
            LinkManData linkManData = this.toLinkManData(contactInfo);
            String linkManJson;
            try {
                linkManJson = buffer.append(JsonUtils.toJson(linkManData)).toString();
            } catch (Exception e) {
                throw new ContactException(-1);
            }
            this.addFormParam(request, "tag", "1");
            this.addFormParam(request, "linkMan", linkManJson);
            Object error = null;
            org.apache.http.HttpResponse response = null;
            long linkManId;
            try {
                response = this.send(request);
                int statusCode = this.getStatusCode(response);
                if (statusCode >= 200 && statusCode <= 206) {
                    if (response.getEntity() != null) {
                        LinkManIdData idData = this.parseObjectFromInputStreamByGson(response, LinkManIdData.class);
                        if (idData == null) {
                            error = new ContactException(-4);
                        } else if (idData.getErrorCode() > 0) {
                            error = new ContactException(idData.getErrorCode(), "Error_message: server say - " + idData.getMessage());
                        } else {
                            AppStatistic.responseEnd(this.uxNetworkInstance, statusCode, this.msgBytes, "", idData.errorCode + "", idData.message);
                            linkManId = idData.getLinkManId();
                            return linkManId;
                        }
                    } else {
                        error = new ContactException(-5);
                    }
                } else {
                    error = new ContactException(-3);
                }

                if (error != null) {
                    AppStatistic.responseEnd(this.uxNetworkInstance, statusCode, this.msgBytes, "", ((ContactException) error).getErrorCode() + "", ((ContactException) error).getMessage());
                    throw (ContactException) error;
                }
            } catch (Exception e) {
                AppStatistic.responseEndByException(this.uxNetworkInstance, e, "");
                throw e;
            } finally {
                this.releaseRequest(response);
            }

            linkManId = -1L;
            return linkManId;
        }
    }

    /**
     * Deletes contacts by id and returns the ids the server reports as deleted. Only a null list
     * is rejected with -2; an empty list is serialized and sent as is. The id list goes in the
     * "linkManIdList" form field.
     */
    public List<Long> deleteContacts(List<Long> list) throws ContactException, IOException,
            CancellationException {
        this.ensureToken();
        if (list == null) {
            throw new ContactException(-2);
        } else {
            RequestBuilder request = this.setupRequestParam(1, baseUrl + deleteContactPath);
            this.addSignedHeaders(request, this.mailApiPath + deleteContactPath);
            StringBuffer buffer = new StringBuffer();
            String idListJson;
            try {
                idListJson = buffer.append(JsonUtils.toJson(list)).toString();
            } catch (Exception e) {
                throw new ContactException(-1);
            }

            this.addFormParam(request, "tag", "1");
            this.addFormParam(request, "linkManIdList", idListJson);
            Object error = null;
            org.apache.http.HttpResponse response = null;
            int statusCode;
            try {
                response = this.send(request);
                statusCode = this.getStatusCode(response);
                if (statusCode >= 200 && statusCode <= 206) {
                    if (response.getEntity() != null) {
                        ElinkManIdList idList = this.parseObjectFromInputStreamByGson(response, ElinkManIdList.class);
                        if (idList == null) {
                            error = new ContactException(-4);
                        } else if (idList.getErrorCode() > 0) {
                            error = new ContactException(idList.getErrorCode(), "Error_message: server say - " + idList.getMessage());
                        } else if (idList.getCount() <= 0) {
                            error = new ContactException(-3, "not del anyone");
                        } else {
                            AppStatistic.responseEnd(this.uxNetworkInstance, statusCode, this.msgBytes, "", idList.errorCode + "", idList.message);
                            return idList.getLinkManIdList();
                        }
                    } else {
                        error = new ContactException(-5);
                    }
                } else {
                    // The same code -3 is used for a bad HTTP status and for a zero count; only
                    // the message tells them apart.
                    error = new ContactException(-3);
                }

                if (error != null) {
                    AppStatistic.responseEnd(this.uxNetworkInstance, statusCode, this.msgBytes, "", ((ContactException) error).getErrorCode() + "", ((ContactException) error).getMessage());
                    throw (ContactException) error;
                }
            } catch (Exception e) {
                AppStatistic.responseEndByException(this.uxNetworkInstance, e, "");
                throw e;
            } finally {
                this.releaseRequest(response);
            }

            return null;
        }
    }

    /**
     * Deletes groups by id and returns the ids the server reports. It follows the same count rule
     * as deleteContacts: a zero or negative count fails with -3 and the message "modify count: 0".
     */
    public List<Long> deleteGroups(List<Long> list) throws ContactException, IOException,
            CancellationException {
        this.ensureToken();
        if (list == null) {
            throw new ContactException(-2);
        } else {
            RequestBuilder request = this.setupRequestParam(1, baseUrl + deleteGroupPath);
            this.addSignedHeaders(request, this.mailApiPath + deleteGroupPath);
            StringBuffer buffer = new StringBuffer();

            String groupIdListJson;
            try {
                groupIdListJson = buffer.append(JsonUtils.toJson(list)).toString();
            } catch (Exception e) {
                throw new ContactException(-1);
            }

            // The form field name starts with a capital L, unlike the other id-list fields in this
            // class; the server receives it exactly as written.
            this.addFormParam(request, "LinkManGroupIdList", groupIdListJson);
            this.addFormParam(request, "tag", "1");
            Object error = null;
            org.apache.http.HttpResponse response = null;
            int statusCode;
            try {
                response = this.send(request);
                statusCode = this.getStatusCode(response);
                if (statusCode >= 200 && statusCode <= 206) {
                    if (response.getEntity() != null) {
                        EgroupIdList groupIdList = this.parseObjectFromInputStreamByGson(response, EgroupIdList.class);
                        if (groupIdList == null) {
                            error = new ContactException(-4);
                        } else if (groupIdList.getErrorCode() > 0) {
                            error = new ContactException(groupIdList.getErrorCode(), "Error_message: server say - " + groupIdList.getMessage());
                        } else if (groupIdList.getCount() <= 0) {
                            // deleteGroup relies on this check: a reply that reaches the return
                            // below always has a positive count.
                            error = new ContactException(-3, "modify count: 0");
                        } else {
                            AppStatistic.responseEnd(this.uxNetworkInstance, statusCode, this.msgBytes, "", groupIdList.errorCode + "", groupIdList.message);
                            return groupIdList.getGroupIdList();
                        }
                    } else {
                        error = new ContactException(-5);
                    }
                } else {
                    error = new ContactException(-3);
                }

                if (error != null) {
                    AppStatistic.responseEnd(this.uxNetworkInstance, statusCode, this.msgBytes, "", ((ContactException) error).getErrorCode() + "", ((ContactException) error).getMessage());
                    throw (ContactException) error;
                }
            } catch (Exception e) {
                AppStatistic.responseEndByException(this.uxNetworkInstance, e, "");
                throw e;
            } finally {
                this.releaseRequest(response);
            }

            return null;
        }
    }

    /**
     * Asks searchContact for one page of a group's contacts, leaving sorting, type and keyword
     * unset. It returns null when the reply or its list is missing; otherwise it returns the
     * converted list, which is empty when the server list is empty.
     */
    public List<ContactInfo> getContactsByGroup(long groupId, Integer page, Integer count) throws CancellationException, ContactException, IOException {
        SearchContactReturnData returnData = this.searchContact(page, count, Long.valueOf(groupId), (String) null, (Boolean) null, (Integer) null, (String) null, (String) null);
        if (returnData != null && returnData.getLinkManList() != null) {
            return this.toContactInfos(returnData.getLinkManList());
        } else {
            return null;
        }
    }

    /**
     * General search: each optional argument is sent only when non-null, so null means "let the
     * server decide". Strings are trimmed and numbers become decimal text. For page 2, count 20
     * and groupId 7 with the rest null, the form is page=2, count=20, linkManGroupId=7, tag=1. On
     * any failure it throws; on success it returns the parsed reply.
     */
    public SearchContactReturnData searchContact(Integer page, Integer count, Long groupId, String sField, Boolean sWay, Integer type, String keyword, String oField)
            throws ContactException, IOException, CancellationException {
        this.ensureToken();
        // This placeholder is replaced by the parsed reply before any return; failure paths throw,
        // so callers never receive the empty object.
        SearchContactReturnData returnData = new SearchContactReturnData();
        RequestBuilder request = this.setupRequestParam(1, baseUrl + searchContactPath);
        this.addSignedHeaders(request, this.mailApiPath + searchContactPath);
        if (page != null) {
            this.addFormParam(request, "page", page + "");
        }

        if (count != null) {
            this.addFormParam(request, "count", count + "");
        }

        if (groupId != null) {
            this.addFormParam(request, "linkManGroupId", "" + groupId);
        }

        if (sField != null) {
            // Surrounding whitespace is removed from the sort field, the keyword and the other
            // field, so "  abc " is sent as "abc".
            this.addFormParam(request, "sField", sField.trim());
        }

        if (sWay != null) {
            // Boolean.toString sends the direction as the literal "true" or "false".
            this.addFormParam(request, "sWay", sWay.toString());
        }

        if (type != null) {
            this.addFormParam(request, "type", "" + type);
        }

        if (keyword != null) {
            this.addFormParam(request, "keyword", keyword.trim());
        }

        if (oField != null) {
            this.addFormParam(request, "oField", oField.trim());
        }

        this.addFormParam(request, "tag", "1");
        Object error = null;
        org.apache.http.HttpResponse response = null;

        int statusCode;
        try {
            response = this.send(request);
            statusCode = this.getStatusCode(response);
            if (statusCode >= 200 && statusCode <= 206) {
                if (response.getEntity() != null) {
                    // Unlike the other methods, the parsed object is kept in the method-level
                    // variable, which the return after the finally block hands back.
                    returnData = this.parseObjectFromInputStreamByGson(response, SearchContactReturnData.class);
                    if (returnData == null) {
                        error = new ContactException(-4);
                    } else if (returnData.getErrorCode() > 0) {
                        error = new ContactException(returnData.getErrorCode(), "Error_message: server say - " + returnData.getMessage());
                    } else {
                        AppStatistic.responseEnd(this.uxNetworkInstance, statusCode, this.msgBytes, "", returnData.errorCode + "", returnData.message);
                    }
                } else {
                    error = new ContactException(-5);
                }
            } else {
                error = new ContactException(-3);
            }

            if (error != null) {
                AppStatistic.responseEnd(this.uxNetworkInstance, statusCode, this.msgBytes, "", ((ContactException) error).getErrorCode() + "", ((ContactException) error).getMessage());
                throw (ContactException) error;
            }
        } catch (Exception e) {
            AppStatistic.responseEndByException(this.uxNetworkInstance, e, "");
            throw e;
        } finally {
            this.releaseRequest(response);
        }

        return returnData;
    }

    /**
     * Fetches one contact by id and converts the reply, a LinkManData that also carries errorCode
     * and message, into a ContactInfo. The ContactInfo created at the start is replaced on
     * success; every failure path throws instead of returning it.
     */
    public ContactInfo getContactDetail(long contactId)
            throws CancellationException, ContactException, IOException {
        this.ensureToken();
        ContactInfo contactInfo = new ContactInfo(-1L);
        RequestBuilder request = this.setupRequestParam(1, baseUrl + getContactDetailPath);
        this.addSignedHeaders(request, this.mailApiPath + getContactDetailPath);
        this.addFormParam(request, "linkManId", "" + contactId);
        this.addFormParam(request, "tag", "1");
        Object error = null;
        org.apache.http.HttpResponse response = null;
        int statusCode;
        try {
            response = this.send(request);
            statusCode = this.getStatusCode(response);
            if (statusCode >= 200 && statusCode <= 206) {
                if (response.getEntity() != null) {
                    LinkManData linkManData = this.parseObjectFromInputStreamByGson(response, LinkManData.class);
                    if (linkManData == null) {
                        error = new ContactException(-4);
                    } else if (linkManData.getErrorCode() > 0) {
                        error = new ContactException(linkManData.getErrorCode(), "Error_message: server say - " + linkManData.getMessage());
                    } else {
                        AppStatistic.responseEnd(this.uxNetworkInstance, statusCode, this.msgBytes, "", linkManData.errorCode + "", linkManData.message);
                        // toContactInfo always gets a non-null object here, so the result is a
                        // fully mapped ContactInfo, not null.
                        contactInfo = this.toContactInfo(linkManData);
                    }
                } else {
                    error = new ContactException(-5);
                }
            } else {
                error = new ContactException(-3);
            }

            if (error != null) {
                AppStatistic.responseEnd(this.uxNetworkInstance, statusCode, this.msgBytes, "", ((ContactException) error).getErrorCode() + "", ((ContactException) error).getMessage());
                throw (ContactException) error;
            }
        } catch (Exception e) {
            AppStatistic.responseEndByException(this.uxNetworkInstance, e, "");
            throw e;
        } finally {
            this.releaseRequest(response);
        }

        return contactInfo;
    }

    /**
     * Assigns the given contacts to a group and returns the contact ids the server reports. A null
     * list fails with -2. The list is serialized directly without a buffer, and a reply with a
     * zero or negative count fails with -3.
     */
    public List<Long> setGroupMembers(List<Long> linkManIds, long groupId) throws ContactException, IOException,
            CancellationException {
        this.ensureToken();
        if (linkManIds == null) {
            throw new ContactException(-2);
        } else {
            RequestBuilder request = this.setupRequestParam(1, baseUrl + setGroupPath);
            this.addSignedHeaders(request, this.mailApiPath + setGroupPath);
            String groupIdText = "" + groupId;
            String idListJson;
            try {
                idListJson = JsonUtils.toJson(linkManIds);
            } catch (Exception e) {
                throw new ContactException(-1);
            }

            this.addFormParam(request, "linkManGroupId", groupIdText);
            this.addFormParam(request, "linkManIdList", idListJson);
            this.addFormParam(request, "tag", "1");
            Object error = null;
            org.apache.http.HttpResponse response = null;
            int statusCode;
            try {
                response = this.send(request);
                statusCode = this.getStatusCode(response);
                if (statusCode >= 200 && statusCode <= 206) {
                    if (response.getEntity() != null) {
                        ModifyGroupReturnData returnData = this.parseObjectFromInputStreamByGson(response, ModifyGroupReturnData.class);
                        if (returnData == null) {
                            error = new ContactException(-4);
                        } else if (returnData.getErrorCode() > 0) {
                            error = new ContactException(returnData.getErrorCode(), "Error_message: server say - " + returnData.getMessage());
                        } else if (returnData.getCount() <= 0) {
                            // As in deleteGroups, "nothing changed" is an error rather than an
                            // empty result, so callers only see a returned list when at least one
                            // member was set.
                            error = new ContactException(-3, "modify count: 0");
                        } else {
                            AppStatistic.responseEnd(this.uxNetworkInstance, statusCode, this.msgBytes, "", returnData.errorCode + "", returnData.message);
                            return returnData.getLinkManIdList();
                        }
                    } else {
                        error = new ContactException(-5);
                    }
                } else {
                    error = new ContactException(-3);
                }

                if (error != null) {
                    AppStatistic.responseEnd(this.uxNetworkInstance, statusCode, this.msgBytes, "", ((ContactException) error).getErrorCode() + "", ((ContactException) error).getMessage());
                    throw (ContactException) error;
                }
            } catch (Exception e) {
                AppStatistic.responseEndByException(this.uxNetworkInstance, e, "");
                throw e;
            } finally {
                this.releaseRequest(response);
            }

            return null;
        }
    }

    /**
     * Creates a group named by the trimmed name and returns the server's new group id. Only null
     * is rejected: a blank name is trimmed to "" and still sent. On this path failures throw, and
     * -2 comes back only if the try finishes without returning or throwing.
     */
    public long createGroup(String groupName) throws ContactException, IOException, CancellationException {
        this.ensureToken();
        if (groupName == null) {
            throw new ContactException(-2);
        } else {
            RequestBuilder request = this.setupRequestParam(1, baseUrl + createGroupPath);
            this.addSignedHeaders(request, this.mailApiPath + createGroupPath);
            this.addFormParam(request, "groupName", groupName.trim());
            this.addFormParam(request, "tag", "1");
            Object error = null;
            org.apache.http.HttpResponse response = null;
            long groupId;
            try {
                response = this.send(request);
                int statusCode = this.getStatusCode(response);
                if (statusCode >= 200 && statusCode <= 206) {
                    if (response.getEntity() != null) {
                        LinkManGroupIdData groupIdData = this.parseObjectFromInputStreamByGson(response, LinkManGroupIdData.class);
                        if (groupIdData == null) {
                            error = new ContactException(-4);
                        } else if (groupIdData.getErrorCode() > 0) {
                            error = new ContactException(groupIdData.getErrorCode(), "Error_message: server say - " + groupIdData.getMessage());
                        } else {
                            AppStatistic.responseEnd(this.uxNetworkInstance, statusCode, this.msgBytes, "", groupIdData.errorCode + "", groupIdData.message);
                            groupId = groupIdData.getLinkManGroupId();
                            return groupId;
                        }
                    } else {
                        error = new ContactException(-5);
                    }
                } else {
                    error = new ContactException(-3);
                }

                if (error != null) {
                    AppStatistic.responseEnd(this.uxNetworkInstance, statusCode, this.msgBytes, "", ((ContactException) error).getErrorCode() + "", ((ContactException) error).getMessage());
                    throw (ContactException) error;
                }
            } catch (Exception e) {
                AppStatistic.responseEndByException(this.uxNetworkInstance, e, "");
                throw e;
            } finally {
                this.releaseRequest(response);
            }

            // The fallback here is -2, unlike the -1 used by addContact and addContactSilently.
            groupId = -2L;
            return groupId;
        }
    }

    /**
     * Deletes a single group through deleteGroups and returns the first id in the reply.
     * deleteGroups already throws when the count is zero, so -2 comes back only when the count is
     * positive but the returned list is null or empty. Deleting group 12 with reply [12] returns
     * 12.
     */
    public long deleteGroup(long groupId) throws ContactException, IOException, CancellationException {
        ArrayList groupIds = new ArrayList(1);
        groupIds.add(Long.valueOf(groupId));
        List deletedIds = this.deleteGroups(groupIds);
        long result;
        if (deletedIds != null && deletedIds.size() > 0) {
            result = ((Long) deletedIds.get(0)).longValue();
            return result;
        } else {
            result = -2L;
            return result;
        }
    }

    /**
     * Renames a group: it sends the group id and the trimmed new name and returns the group id
     * from the reply. A null name fails with -2 before any request is built.
     */
    public long modifyGroup(long groupId, String groupName) throws ContactException, IOException, CancellationException {
        this.ensureToken();
        if (groupName == null) {
            throw new ContactException(-2);
        } else {
            RequestBuilder request = this.setupRequestParam(1, baseUrl + modifyGroupPath);
            this.addSignedHeaders(request, this.mailApiPath + modifyGroupPath);
            this.addFormParam(request, "linkManGroupId", "" + groupId);
            this.addFormParam(request, "groupName", groupName.trim());
            this.addFormParam(request, "tag", "1");
            Object error = null;
            org.apache.http.HttpResponse response = null;
            long modifiedGroupId;
            try {
                response = this.send(request);
                int statusCode = this.getStatusCode(response);
                if (statusCode >= 200 && statusCode <= 206) {
                    // This branch tests the response object itself, not its entity, before
                    // parsing; the same test appears in the three methods that send no tag.
                    if (response != null) {
                        LinkManGroupIdData groupIdData = this.parseObjectFromInputStreamByGson(response, LinkManGroupIdData.class);
                        if (groupIdData == null) {
                            error = new ContactException(-4);
                        } else if (groupIdData.getErrorCode() > 0) {
                            error = new ContactException(groupIdData.getErrorCode(), "Error_message: server say - " + groupIdData.getMessage());
                        } else {
                            AppStatistic.responseEnd(this.uxNetworkInstance, statusCode, this.msgBytes, "", groupIdData.errorCode + "", groupIdData.message);
                            modifiedGroupId = groupIdData.getLinkManGroupId();
                            return modifiedGroupId;
                        }
                    } else {
                        error = new ContactException(-5);
                    }
                } else {
                    error = new ContactException(-3);
                }

                if (error != null) {
                    AppStatistic.responseEnd(this.uxNetworkInstance, statusCode, this.msgBytes, "", ((ContactException) error).getErrorCode() + "", ((ContactException) error).getMessage());
                    throw (ContactException) error;
                }
            } catch (Exception e) {
                AppStatistic.responseEndByException(this.uxNetworkInstance, e, "");
                throw e;
            } finally {
                this.releaseRequest(response);
            }

            modifiedGroupId = -2L;
            return modifiedGroupId;
        }
    }

    /**
     * Lists groups, optionally filtered by id and by trimmed name; with both null only tag=1 is
     * sent. On success it returns the server's linkManGroupList field as is, which is null if the
     * reply omits it.
     */
    public List<com.cyrovio.mailapp.mailcontact.ContactGroup> listGroups(Long groupId, String groupName) throws ContactException,
            IOException, CancellationException {
        this.ensureToken();
        List<ContactGroup> groups = new ArrayList<ContactGroup>();
        RequestBuilder request = this.setupRequestParam(1, baseUrl + listGroupPath);
        this.addSignedHeaders(request, this.mailApiPath + listGroupPath);
        StringBuffer buffer = new StringBuffer();
        if (groupId != null) {
            // StringBuffer.append on a Long writes its decimal form, so groupId 42 is sent as
            // "42".
            this.addFormParam(request, "linkManGroupId", buffer.append(groupId).toString());
        }

        if (groupName != null) {
            this.addFormParam(request, "groupName", groupName.trim());
        }

        this.addFormParam(request, "tag", "1");
        Object error = null;
        org.apache.http.HttpResponse response = null;
        int statusCode;
        try {
            response = this.send(request);
            statusCode = this.getStatusCode(response);
            if (statusCode >= 200 && statusCode <= 206) {
                if (response.getEntity() != null) {
                    ListGroupsReturnData returnData = this.parseObjectFromInputStreamByGson(response, ListGroupsReturnData.class);
                    if (returnData == null) {
                        error = new ContactException(-4);
                    } else if (returnData.getErrorCode() > 0) {
                        error = new ContactException(returnData.getErrorCode(), "Error_message: server say - " + returnData.getMessage());
                    } else {
                        AppStatistic.responseEnd(this.uxNetworkInstance, statusCode, this.msgBytes, "", returnData.errorCode + "", returnData.message);
                        // The empty list created at the start is replaced here; every failure path
                        // throws, so the empty list only comes back if the try finishes without
                        // returning or throwing.
                        groups = returnData.linkManGroupList;
                        return groups;
                    }
                } else {
                    error = new ContactException(-5);
                }
            } else {
                error = new ContactException(-3);
            }

            if (error != null) {
                AppStatistic.responseEnd(this.uxNetworkInstance, statusCode, this.msgBytes, "", ((ContactException) error).getErrorCode() + "", ((ContactException) error).getMessage());
                throw (ContactException) error;
            }
        } catch (Exception e) {
            AppStatistic.responseEndByException(this.uxNetworkInstance, e, "");
            throw e;
        } finally {
            this.releaseRequest(response);
        }

        return groups;
    }

    /**
     * Adds many contacts in one request and returns the ids the server assigns. The cover flag is
     * sent as "true" or "false". A null list fails with -2, while an empty list is turned into
     * null by toLinkManList before serialization.
     */
    public List<Long> addContactBatch(List<ContactInfo> contactInfos, boolean cover) throws ContactException, IOException,
            CancellationException {
        this.ensureToken();
        List<Long> linkManIds = new ArrayList<Long>();
        if (contactInfos == null) {
            throw new ContactException(-2);
        } else {
            RequestBuilder request = this.setupRequestParam(1, baseUrl + addContactBatchPath);
            this.addSignedHeaders(request, this.mailApiPath + addContactBatchPath);
            // Serialization runs here, outside the try block below, so an exception from
            // JsonUtils.toJson propagates unchanged instead of becoming ContactException -1; the
            // try only wraps buffer.toString.
            StringBuffer buffer = new StringBuffer().append(JsonUtils.toJson(this.toLinkManList(contactInfos)));
            String linkManListJson;
            try {
                linkManListJson = buffer.toString();
            } catch (Exception e) {
                throw new ContactException(-1);
            }

            this.addFormParam(request, "tag", "1");
            this.addFormParam(request, "linkManList", linkManListJson);
            this.addFormParam(request, "cover", String.valueOf(cover));
            Object error = null;
            HttpResponse response = null;
            int statusCode;
            try {
                response = this.send(request);
                statusCode = this.getStatusCode(response);
                if (statusCode >= 200 && statusCode <= 206) {
                    if (response.getEntity() != null) {
                        ElinkManIdList idList = this.parseObjectFromInputStreamByGson(response, ElinkManIdList.class);
                        if (idList == null) {
                            error = new ContactException(-4);
                        } else if (idList.getErrorCode() > 0) {
                            // Unlike the other methods, the server's message is passed through
                            // without the "Error_message: server say - " prefix.
                            error = new ContactException(idList.getErrorCode(), idList.getMessage());
                        } else {
                            AppStatistic.responseEnd(this.uxNetworkInstance, statusCode, this.msgBytes, "", idList.errorCode + "", idList.message);
                            linkManIds = idList.getLinkManIdList();
                            return linkManIds;
                        }
                    } else {
                        error = new ContactException(-5);
                    }
                } else {
                    error = new ContactException(-3);
                }

                if (error != null) {
                    AppStatistic.responseEnd(this.uxNetworkInstance, statusCode, this.msgBytes, "", ((ContactException) error).getErrorCode() + "", ((ContactException) error).getMessage());
                    throw (ContactException) error;
                }
            } catch (Exception e) {
                AppStatistic.responseEndByException(this.uxNetworkInstance, e, "");
                throw e;
            } finally {
                this.releaseRequest(response);
            }

            return linkManIds;
        }
    }

    /**
     * Returns the whole TimesContactData reply for the requested count. It sends only "count" and
     * no tag; a positive count is sent unchanged.
     */
    public TimesContactData getTimesContacts(int count) throws ContactException, IOException, CancellationException {
        this.ensureToken();
        RequestBuilder request = this.setupRequestParam(1, baseUrl + getTimesContactPath);
        this.addSignedHeaders(request, this.mailApiPath + getTimesContactPath);
        TimesContactData result = null;
        // a non-positive count falls back to 5
        if (count <= 0) {
            count = 5;
        }

        this.addFormParam(request, "count", "" + count);
        Object error = null;
        org.apache.http.HttpResponse response = null;
        int statusCode;
        try {
            response = this.send(request);
            statusCode = this.getStatusCode(response);
            if (statusCode >= 200 && statusCode <= 206) {
                if (response != null) {
                    TimesContactData timesContactData = this.parseObjectFromInputStreamByGson(response, TimesContactData.class);
                    if (timesContactData == null) {
                        error = new ContactException(-4);
                    } else if (timesContactData.getErrorCode() > 0) {
                        error = new ContactException(timesContactData.getErrorCode(), "Error_message: server say - " + timesContactData.getMessage());
                    } else {
                        AppStatistic.responseEnd(this.uxNetworkInstance, statusCode, this.msgBytes, "", timesContactData.errorCode + "", timesContactData.message);
                        // Assigning result and returning immediately means the method's later
                        // return result is reached only if the try finishes without returning or
                        // throwing.
                        result = timesContactData;
                        return timesContactData;
                    }
                } else {
                    error = new ContactException(-5);
                }
            } else {
                error = new ContactException(-3);
            }

            if (error != null) {
                AppStatistic.responseEnd(this.uxNetworkInstance, statusCode, this.msgBytes, "", ((ContactException) error).getErrorCode() + "", ((ContactException) error).getMessage());
                throw (ContactException) error;
            }
        } catch (Exception e) {
            AppStatistic.responseEndByException(this.uxNetworkInstance, e, "");
            throw e;
        } finally {
            this.releaseRequest(response);
        }

        return result;
    }

    /**
     * Sends a list of addresses and returns the server's base reply. The list is rendered with
     * ArrayList.toString, so entries "a" and "b" are sent as "[a, b]", unquoted and comma-space
     * separated, not as JSON. A null list throws NullPointerException after ensureToken and before
     * any request is sent.
     */
    public ContactAgentBaseReturnData updateTimesContacts(ArrayList<String> addresses) throws ContactException, IOException, CancellationException {
        this.ensureToken();
        RequestBuilder request = this.setupRequestParam(1, baseUrl + updateTimesContactPath);
        this.addSignedHeaders(request, this.mailApiPath + updateTimesContactPath);
        ContactAgentBaseReturnData result = null;
        this.addFormParam(request, "addresses", addresses.toString());
        Object error = null;
        org.apache.http.HttpResponse response = null;
        int statusCode;
        try {
            response = this.send(request);
            statusCode = this.getStatusCode(response);
            if (statusCode >= 200 && statusCode <= 206) {
                if (response != null) {
                    // Only errorCode and message are read from this reply; a non-positive code is
                    // returned to the caller as success.
                    ContactAgentBaseReturnData returnData = this.parseObjectFromInputStreamByGson(response, ContactAgentBaseReturnData.class);
                    if (returnData == null) {
                        error = new ContactException(-4);
                    } else if (returnData.getErrorCode() > 0) {
                        error = new ContactException(returnData.getErrorCode(), "Error_message: server say - " + returnData.getMessage());
                    } else {
                        AppStatistic.responseEnd(this.uxNetworkInstance, statusCode, this.msgBytes, "", returnData.errorCode + "", returnData.message);
                        result = returnData;
                        return returnData;
                    }
                } else {
                    error = new ContactException(-5);
                }
            } else {
                error = new ContactException(-3);
            }

            if (error != null) {
                AppStatistic.responseEnd(this.uxNetworkInstance, statusCode, this.msgBytes, "", ((ContactException) error).getErrorCode() + "", ((ContactException) error).getMessage());
                throw (ContactException) error;
            }
        } catch (Exception e) {
            AppStatistic.responseEndByException(this.uxNetworkInstance, e, "");
            throw e;
        } finally {
            this.releaseRequest(response);
        }

        return result;
    }

    /**
     * Fetches recent contacts with no form parameters at all; the endpoint path and the signed
     * headers are all the request carries. It returns the whole parsed reply or throws with the
     * same codes as the other methods.
     */
    public RecentLinkManListData getRecentContacts() throws ContactException, IOException, CancellationException {
        this.ensureToken();
        RequestBuilder request = this.setupRequestParam(1, baseUrl + getRecentContactPath);
        this.addSignedHeaders(request, this.mailApiPath + getRecentContactPath);
        RecentLinkManListData result = null;
        Object error = null;
        org.apache.http.HttpResponse response = null;
        int statusCode;
        try {
            response = this.send(request);
            statusCode = this.getStatusCode(response);
            if (statusCode >= 200 && statusCode <= 206) {
                if (response != null) {
                    // A positive errorCode in this reply becomes a ContactException carrying the
                    // server's code and prefixed message, the same as the other methods.
                    RecentLinkManListData recentData = this.parseObjectFromInputStreamByGson(response, RecentLinkManListData.class);
                    if (recentData == null) {
                        error = new ContactException(-4);
                    } else if (recentData.getErrorCode() > 0) {
                        error = new ContactException(recentData.getErrorCode(), "Error_message: server say - " + recentData.getMessage());
                    } else {
                        AppStatistic.responseEnd(this.uxNetworkInstance, statusCode, this.msgBytes, "", recentData.errorCode + "", recentData.message);
                        result = recentData;
                        return recentData;
                    }
                } else {
                    error = new ContactException(-5);
                }
            } else {
                error = new ContactException(-3);
            }

            if (error != null) {
                AppStatistic.responseEnd(this.uxNetworkInstance, statusCode, this.msgBytes, "", ((ContactException) error).getErrorCode() + "", ((ContactException) error).getMessage());
                throw (ContactException) error;
            }
        } catch (Exception e) {
            AppStatistic.responseEndByException(this.uxNetworkInstance, e, "");
            throw e;
        } finally {
            this.releaseRequest(response);
        }

        return result;
    }
}
