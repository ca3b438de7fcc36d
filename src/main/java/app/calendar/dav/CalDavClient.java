/*
 * Talks CalDAV to one calendar collection over Apache HttpClient. The constructor parses the
 * collection URL into a base path and host, and each request method builds a caldav4j or WebDAV
 * method, runs it against that host with the shared client, and checks the status. Credentials
 * from setCredentials are sent on the first request by a request interceptor, without waiting for
 * a challenge. Saves and deletes are made conditional on an ETag, and sync and collection-state
 * calls read tokens and tags. Report calls turn the multistatus reply into resource lists.
 * Execution failures are reported through ProxyFlowControl and rethrown as CalendarException, and
 * unexpected statuses become DavStatusException.
 */
package app.calendar.dav;

import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import net.fortuna.ical4j.model.Calendar;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.PropertyName;
import org.apache.webdav.lib.methods.HttpMethod;
import org.apache.webdav.lib.methods.PropFindMethod;
import org.apache.webdav.lib.properties.CollectionSetProperty;
import org.apache.webdav.lib.properties.PropertyFactory;
import org.osaf.caldav4j.CalDAVConstants;
import org.osaf.caldav4j.CalDAVResource;
import org.osaf.caldav4j.ResourceMetadata;
import org.osaf.caldav4j.exceptions.CalDAV4JException;
import org.osaf.caldav4j.methods.CalDAV4JMethodFactory;
import org.osaf.caldav4j.methods.CalDAVReportMethod;
import org.osaf.caldav4j.methods.DeleteMethod;
import org.osaf.caldav4j.methods.PutMethod;
import org.osaf.caldav4j.model.request.CalendarData;
import org.osaf.caldav4j.model.request.CalendarMultiget;
import org.osaf.caldav4j.model.request.CalendarQuery;
import org.osaf.caldav4j.model.request.CalendarSyncCollection;
import org.osaf.caldav4j.model.response.CalDAVResponse;
import org.osaf.caldav4j.util.ICalendarUtils;
import org.osaf.caldav4j.util.UrlUtils;

import app.calendar.exception.CalendarException;
import app.calendar.exception.DavStatusException;
import app.flowcontrol.ProxyFlowControl;

public class CalDavClient {
    /**
     * Factory for the caldav4j PUT and REPORT methods, reused for every request.
     */
    private CalDAV4JMethodFactory methodFactory = new CalDAV4JMethodFactory();
    /**
     * Scheme, host and port of the collection, passed to every execute call; set by
     * setCollectionUri.
     */
    private HttpHost httpHost = null;
    /**
     * Created once by initHttpClient and shared by all requests, so the credentials provider and
     * the preemptive-auth interceptor apply to each of them.
     */
    private HttpClient httpClient;
    private URI collectionUri;
    /**
     * Path of the collection, always ending in '/', so resolvePath and saveCalendar can append a
     * resource name directly; REPORT and PROPFIND requests are sent to this path.
     */
    private String basePath;
    
    static {
    	// Registers CollectionSetProperty as the parser for the CalDAV calendar-home-set property,
    	// once when the class loads; a failure here stops the class from loading.
    	try {
			PropertyFactory.register("urn:ietf:params:xml:ns:caldav", "calendar-home-set", CollectionSetProperty.class);
		}catch (Exception e) {
			throw new RuntimeException("Could not register CalendarDataProperty!", e);
		}
    }
    
    /**
     * A malformed URL and a rejected collection URI both end in IllegalArgumentException; the HTTP
     * client is built only after the URI is accepted.
     */
    public CalDavClient(String resourceUrl) {
		try {
			if (!setCollectionUri(new URI(resourceUrl)))
				throw new IllegalArgumentException("Collection url illegal.");
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Collection url illegal.", e);
		}
		initHttpClient();
    }

    public boolean setCollectionUri(URI collectionUri) {
	 	this.collectionUri = collectionUri;
		basePath = this.collectionUri.getPath();
		if (!basePath.endsWith("/")) 
			basePath = basePath + "/";
		httpHost = new HttpHost(collectionUri.getHost(), collectionUri.getPort(),
				collectionUri.getScheme() );
		return true;
	}

	/**
	 * Does nothing when a client already exists, so a second call keeps the same client and its
	 * credentials. The interceptor is inserted at index 0, so it runs before the other request
	 * interceptors.
	 */
	public void initHttpClient() {
		if (httpClient == null) {
			httpClient = new DefaultHttpClient(null);
			// 预先带上Authorization.
			((DefaultHttpClient) httpClient).addRequestInterceptor(new AuthInterceptor(), 0); 

			HttpParams params = httpClient.getParams();
			if (params == null) {
				params = new BasicHttpParams();
			}
			// Read timeout of 30 seconds and connect timeout of 15 seconds, both given in
			// milliseconds.
			params.setParameter("http.socket.timeout", 30000);
			params.setParameter("http.connection.timeout", 15000);
			((DefaultHttpClient) httpClient).setParams(params);
		}
	}

    /* ===================   */
    /*     Resolve Path      */
    /* ===================   */
    public final String resolvePath(String path) { 
    	// Plain concatenation: path 'a.ics' with basePath '/cal/' gives '/cal/a.ics'; a leading
    	// '/' in path is not stripped.
    	return basePath + path; 
    }
	
	/* ==========================   */
	/*     getProperties methods    */
	/* ==========================   */
	public Properties getProperties(List<PropertyName> propertyNames) throws CalendarException, IOException {
		// Depth 0 asks only about the collection itself, not about its members.
		PropFindMethod findMethod = findProperties(basePath, propertyNames, 0);
		@SuppressWarnings("unchecked")
		Enumeration<Property> em = findMethod.getResponseProperties(findMethod.getPath());
		Properties props = new Properties();
		if (em != null) {
			while (em.hasMoreElements()) {
				Property p = em.nextElement();
				// Keys are local names only, so properties that share a local name across
				// namespaces overwrite each other and the last one enumerated wins;
				// getCollectionState relies on this to merge its two getctag variants.
				props.put(p.getLocalName(), p.getPropertyAsString());
			}
		}
		return props;
	}

	/* ==========================   */
	/*       setCredentials         */
	/* ==========================   */
	public void setCredentials(String userName, String password) {
		// Replaces any earlier credentials provider. The AuthScope.ANY scope matches every host
		// and realm, which lets AuthInterceptor find these credentials for the collection host.
		Credentials credentials = new UsernamePasswordCredentials(userName,
				password);
		CredentialsProvider credsProvider = new BasicCredentialsProvider();
		credsProvider.setCredentials(new AuthScope(AuthScope.ANY), credentials);
		((DefaultHttpClient) httpClient).setCredentialsProvider(credsProvider);
	}
	
	/* ==========================   */
	/*      Preemptive Auth         */
	/* ==========================   */
	static class AuthInterceptor implements HttpRequestInterceptor {
		@Override
		public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
			final String ATTRIBUTE_TARGET_SCOPE = "http.auth.target-scope";
			final String ATTRIBUTE_CREDENTIALS_PROVIDER = "http.auth.credentials-provider";
			final String ATTRIBUTE_TARGET_HOST = "http.target_host";
			AuthState authState = (AuthState) context.getAttribute(ATTRIBUTE_TARGET_SCOPE);
			// Once a scheme is set, by this interceptor or by a server challenge, the auth state
			// is left alone.
			if (authState != null && authState.getAuthScheme() == null) {
				CredentialsProvider credsProvider = (CredentialsProvider) context
						.getAttribute(ATTRIBUTE_CREDENTIALS_PROVIDER);
				if (credsProvider != null) {
					HttpHost targetHost = (HttpHost) context.getAttribute(ATTRIBUTE_TARGET_HOST);
					Credentials creds = credsProvider.getCredentials(new AuthScope(targetHost.getHostName(),
									targetHost.getPort()));
					if (creds != null) {
						authState.setAuthScheme(new BasicScheme());
						authState.setCredentials(creds);
					}
				}
			}
		}
	}
	
	/* ==========================   */
	/*      PutMethod methods       */
	/* ==========================   */
	public String saveCalendar(Calendar calendar, String resHref, String etag) throws CalendarException, IOException {
        String resourceName;
        // Without an href, the resource is stored as '<UID>.ics' under basePath; for example, UID
        // abc in /cal/ gives /cal/abc.ics. A calendar without a readable UID fails with
        // CalendarException before any request is sent.
        if (resHref == null || resHref.length() == 0) {
        	try {
				resourceName = ICalendarUtils.getUIDValue(calendar);
			}catch (CalDAV4JException e) {
				throw new CalendarException("Bad content.", e);
			}
        	resHref = basePath + resourceName + ".ics";
        }
		PutMethod putMethod = methodFactory.createPutMethod();
		putMethod.setPath(resHref);
		
		// No ETag means create only: If-None-Match * makes the server refuse when the resource
		// already exists. With an ETag, the PUT replaces only that version, and a mismatch returns
		// 412, which buildStatusException keeps as its own code.
		if (etag == null || etag.length() <= 0)
			putMethod.addRequestHeader("If-None-Match", "*");
		else
			putMethod.addRequestHeader("If-Match", etag);
		
		putMethod.setAllEtags(true);
		putMethod.setRequestBody(calendar);		
		
		String newEtag;
		try {
			putMethod.execute(httpClient, httpHost);
			// A null header value becomes an empty string, so the caller never receives null.
			newEtag = StringUtils.defaultString(
					UrlUtils.getHeaderPrettyValue(putMethod, "ETag"), "");
		} catch (Exception e) {
			// Execution failures are reported with host, port and href before being wrapped; the
			// status is checked only after a request completes.
			ProxyFlowControl.reportTraffic("PutMethod.execute过程异常", (httpHost != null ? "url:" + httpHost.getHostName() + ":" + httpHost.getPort() + resHref : "resHref:" + resHref) + ", Exception: Trouble executing PUT, " + e.getMessage());
			throw new CalendarException("Trouble executing PUT", e);
		}
		
		int code = putMethod.getStatusCode();
		// Only 200, 201 and 204 count as success; any other reply is turned into an exception.
		if (code == HttpStatus.SC_CREATED || code == HttpStatus.SC_NO_CONTENT || code == HttpStatus.SC_OK) {
			// Success
		} else {
			throw buildStatusException(putMethod, "");
		}
		return newEtag;
	}
	
	/* ===================   */
	/*   GetSyncChanges      */
	/* ===================   */
	@SuppressWarnings("unchecked")
	public Pair<String, List<ResourceMetadata>> getSyncChanges(String syncToken) throws CalendarException, IOException {
		CalendarSyncCollection syncCollection = new CalendarSyncCollection("C", "D");
		CalDAVReportMethod caldavRM = methodFactory.createCalDAVReportMethod();
		caldavRM.setPath(basePath);

		// The previous token selects which changes the server returns. Only the ETag is requested
		// for each changed resource, so calendar data has to be fetched separately, for example
		// through getResourcesByHref.
		syncCollection.setSyncToken(syncToken);
		syncCollection.addProperty(CalDAVConstants.PROP_GETETAG);
		caldavRM.setReportRequest(syncCollection);

		try {
			caldavRM.execute(httpClient, httpHost);
		} catch (Exception e) {
			ProxyFlowControl.reportTraffic("CalDAVReportMethod.execute过程异常", (httpHost != null ? "url:" + httpHost.getHostName() + ":" + httpHost.getPort() : null) + ", Exception: Problem executing method, " + e.getMessage());
			throw new CalendarException("Problem executing method", e);
		}
		int code = caldavRM.getStatusCode();
		// A sync REPORT must answer 207 Multi-Status; anything else becomes a DavStatusException.
		if (code != HttpStatus.SC_MULTI_STATUS)
			throw buildStatusException(caldavRM, "Unexpected status.");
		
		String newSyncToken = caldavRM.getSyncToken();
		List<ResourceMetadata> metadatas = new ArrayList<ResourceMetadata>();
		// If the server returns no new token, the change list stays empty and the pair carries
		// that token unchanged.
		if (newSyncToken != null && newSyncToken.length() > 0) {
			Enumeration<CalDAVResponse> em = caldavRM.getResponses();
			if (em != null) {
				while (em.hasMoreElements()) {
					CalDAVResponse response = em.nextElement();
					ResourceMetadata metadata = new ResourceMetadata();
					metadata.setHref(response.getHref());
					// set etag
					if (response.getStatusCode() == HttpStatus.SC_OK)
						metadata.setETag(response.getETag());
					else
						metadata.setETag("");
					metadatas.add(metadata);
				}
			}
		}
		return new Pair<String, List<ResourceMetadata>>(newSyncToken, metadatas);
	}
	
	/* ============================   */
	/*     query calendar events      */
	/* ============================   */
	public List<CalDAVResource> queryResources(CalendarQuery query) throws CalendarException, IOException {
		final CalDAVReportMethod reportMethod = methodFactory.createCalDAVReportMethod();
		// HTTP (WebDAV) headers
		reportMethod.setPath(basePath);
		// Asks the server to leave empty or not-found property blocks out of the multistatus.
		reportMethod.addRequestHeader("Prefer", "return=minimal");
		// Set CalDAV report
		reportMethod.setReportRequest(query);
		// Execute
		try {
			reportMethod.execute(httpClient, httpHost);
		}catch (ConnectException e) {
			ProxyFlowControl.reportTraffic("CalDAVReportMethod.execute过程异常", (httpHost != null ? "url:" + httpHost.getHostName() + ":" + httpHost.getPort() : null) + ", Exception: Can't connecto to server, " + e.getMessage());
			throw new IOException("Can't connecto to server");
		}catch (Exception e) {
			ProxyFlowControl.reportTraffic("CalDAVReportMethod.execute过程异常", (httpHost != null ? "url:" + httpHost.getHostName() + httpHost.getPort() : null) + ", Exception: Problem executing method, " + e.getMessage());
			throw new CalendarException("Problem executing method", e);
		}
		// Status code
		int code = reportMethod.getStatusCode();
		if (code != HttpStatus.SC_MULTI_STATUS)
			throw buildStatusException(reportMethod, "Unexpected status.");
		// Parsing reponse
		Log.d("CalDav", "Parsing response.. ");
		Enumeration<CalDAVResponse> em = reportMethod.getResponses();
		List<CalDAVResource> resources = new ArrayList<CalDAVResource>();
		// Each response is converted on its own, and an entry that fails to convert is logged and
		// skipped, so the list can be shorter than the reply.
		while (em.hasMoreElements()) {
			try{
				CalDAVResponse response = em.nextElement();
				if(response!=null)
					resources.add(new CalDAVResource(response));
			}catch(Exception e){
				Log.d("CalDav", "Exception while retrieving objects:" + e.getMessage(), e);
			}
		}
		return resources;
	}

	/* ==========================   */
	/*     get events by Hrefs      */
	/* ==========================   */
	public List<CalDAVResource> getResourcesByHref(List<String> hrefs) throws CalendarException, IOException {
		// Requests the ETag and full calendar data for every given href in a single REPORT.
		CalendarMultiget multiget = new CalendarMultiget("C", "D");
		CalendarData calendarData = new CalendarData("C");
		multiget.addProperty(CalDAVConstants.PROP_GETETAG);
		multiget.setCalendarDataProp(calendarData);
		multiget.setHrefs(hrefs);
		return multigetResources(multiget);
	}
	/* ==========================   */
	/*     multiget calendar events */
	/* ==========================   */
	public List<CalDAVResource> multigetResources(CalendarMultiget multiget) throws CalendarException, IOException {
		// The REPORT goes to the collection path, and the hrefs to fetch travel in the request
		// body.
		CalDAVReportMethod caldavRM = methodFactory.createCalDAVReportMethod();
		caldavRM.setPath(basePath);
		caldavRM.setReportRequest(multiget);
		try {
			caldavRM.execute(httpClient, httpHost);
		} catch (Exception e) {
			ProxyFlowControl.reportTraffic("CalDAVReportMethod.execute过程异常", (httpHost != null ? "url:" + httpHost.getHostName() + ":" + httpHost.getPort() : null) + ", Exception: Problem executing method, " + e.getMessage());
			throw new CalendarException("Problem executing method", e);
		}
		int code = caldavRM.getStatusCode();
		if (code != HttpStatus.SC_MULTI_STATUS)
			throw buildStatusException(caldavRM, "Unexpected status.");
		
		Enumeration<CalDAVResponse> em = caldavRM.getResponses();
		List<CalDAVResource> resources = new ArrayList<CalDAVResource>();
		try {
			while (em.hasMoreElements()) {
				CalDAVResponse response = em.nextElement();				
				// Every response yields one entry, so the result lines up with the server's reply:
				// non-200 entries become placeholders with no calendar, an empty ETag and the
				// server's href. A single conversion failure aborts the whole list.
				if (response.getStatusCode() == HttpStatus.SC_OK) {
					resources.add(new CalDAVResource(response));
				}
				else {
					// Only add invalid items with correct href.
					resources.add(new CalDAVResource(null, "", response.getHref()));
				}
			}
		} catch (CalDAV4JException e) {
			throw new CalendarException("Get resource error.", e);
		}
		return resources;
	}
	
	/* ==============================   */
	/*   getCollectionState			    */
	/* ==============================   */
	public StringPair getCollectionState() throws CalendarException, IOException {
		// Asks for the ctag under two namespaces plus the DAV sync-token. Because getProperties
		// keys by local name, whichever getctag the server returns ends up under 'getctag', and
		// missing values come back as empty strings.
		List<PropertyName> pns = new ArrayList<PropertyName>(2);
		pns.add(new PropertyName("http://day.calendar.example/cal/", "getctag"));
		pns.add(new PropertyName("http://calendarserver.org/ns/", "getctag"));
		pns.add(new PropertyName("DAV:", "sync-token"));		
		Properties props = getProperties(pns);
		if (props != null) {
			return new StringPair(props.getProperty("getctag", ""), props.getProperty("sync-token", ""));
		}
		return null;
	}

	/* ==========================   */
	/*    DeleteMethod methods      */
	/* ==========================   */
	public void deleteResource(String resHref, String etag) throws CalendarException {
		// The delete goes to resHref exactly as given, without resolving it against basePath.
		DeleteMethod deleteMethod = new DeleteMethod(resHref);

		// With an ETag, the delete applies only to that version. Without one, If-Match * still
		// requires the resource to exist, so deleting a missing resource yields a non-success
		// status.
		if (etag != null && etag.length() > 0)
			deleteMethod.addRequestHeader("If-Match", etag);
		else
			deleteMethod.addRequestHeader("If-Match", "*");
		
		try {
			deleteMethod.execute(httpClient, httpHost);			
		} catch (Exception e) {
			ProxyFlowControl.reportTraffic("DeleteMethod.execute过程异常", (httpHost != null ? "url:" + httpHost.getHostName() + ":" + httpHost.getPort() + resHref : "resHref:" + resHref) + ", Exception: Problem executing delete method, " + e.getMessage());
			throw new CalendarException("Problem executing delete method", e);
		}
		
		int code = deleteMethod.getStatusCode();
		// Only 204 and 200 count as success.
		if (HttpStatus.SC_NO_CONTENT != code && HttpStatus.SC_OK != code) {
			throw buildStatusException(deleteMethod, "Problem executing delete method");
		}
	}
	
	/* ==========================   */
	/*      getResourceName         */
	/* ==========================   */
	public final String getResourceName(String resHref) {
		// Returns the text after the last '/', or an empty string when there is no '/' or the href
		// ends with one. Example: '/cal/a.ics' gives 'a.ics', and '/cal/' gives ''.
		int nameStart = resHref.lastIndexOf('/');
		if (nameStart < 0 || nameStart >= resHref.length() - 1)
			return "";
		else
			return resHref.substring(nameStart + 1);
	}
	
	/* ==========================   */
	/*      findProperties          */
	/* ==========================   */
	private PropFindMethod findProperties(String url, List<PropertyName> propertyNames, int depth)
			throws CalendarException, IOException {
		PropFindMethod findMethod = new PropFindMethod(url, depth, 0);
		findMethod.addRequestHeader("Prefer", "return=minimal");			// Minimal return.

		// Set properties to return
		findMethod.setPropertyNames(Collections.enumeration(propertyNames));

		// Execute
		try {
			findMethod.execute(httpClient, httpHost);
		} catch (Exception e) {
			ProxyFlowControl.reportTraffic("PropFindMethod.execute过程异常", (httpHost != null ? "url:" + httpHost.getHostName() + ":" + httpHost.getPort() : null) + ", Exception: Problem executing propFind method, " + e.getMessage());
			throw new CalendarException("Problem executing propFind method", e);
		}
		// Only 207 Multi-Status counts as success.
		if (findMethod.getStatusCode() != HttpStatus.SC_MULTI_STATUS)
			throw buildStatusException(findMethod, "");

		return findMethod;
	}
	
	/* ==========================   */
	/*     buildStatusException     */
	/* ==========================   */
	private DavStatusException buildStatusException(HttpMethod method, String defaultDesc)
			throws CalendarException {
		int statusCode = method.getStatusCode();
		DavStatusException dae;

		// Only 401, 404, 409 and 412 keep their status code, and every other status is reported as
		// code 0, so callers can branch on these four cases; defaultDesc becomes the message.
		if (statusCode == HttpStatus.SC_UNAUTHORIZED || 
			statusCode == HttpStatus.SC_NOT_FOUND || 
			statusCode == HttpStatus.SC_CONFLICT || 
			statusCode == HttpStatus.SC_PRECONDITION_FAILED) {
			dae = new DavStatusException(method.getStatusCode(), defaultDesc);
		} else {
			dae = new DavStatusException(0, defaultDesc);
		}
		return dae;
	}

}
