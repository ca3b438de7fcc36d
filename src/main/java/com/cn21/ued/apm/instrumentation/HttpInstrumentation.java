/*
 * Provides static replacements for Apache HttpClient execute calls and URLConnection opening that
 * collect per-request data and report failures. Each execute overload builds a fresh
 * HttpTransactionState, stores the client's connection timeout and the request method in it, and
 * wraps the request through HttpInstrumenter. It then wraps either the response handler or the
 * returned response with that same state and delegates the call. I/O failures are recorded and
 * reported through UEDAgent, then rethrown unchanged; sneakyThrow lets the methods rethrow checked
 * exceptions without declaring them. HTTP and HTTPS URLConnections are swapped for wrapper
 * classes.
 */
package com.cn21.ued.apm.instrumentation;

import com.cn21.ued.apm.data.http.HttpTransactionData;
import com.cn21.ued.apm.config.AgentSettings;
import com.cn21.ued.apm.instrumentation.httpclient.ResponseHandlerWrapper;
import com.cn21.ued.apm.util.UEDAgent;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

/**
 * Has only static methods, and each call keeps its state in a local object, so concurrent calls
 * share no mutable state inside this class.
 */
public final class HttpInstrumentation
{
  /**
   * The execute methods send the object returned here instead of the caller's original request.
   */
  private static HttpRequest wrapRequest(HttpHost paramHttpHost, HttpRequest paramHttpRequest, HttpTransactionState paramHttpTransactionState)
  {
    return HttpInstrumenter.instrumentRequest(paramHttpTransactionState, paramHttpHost, paramHttpRequest);
  }

  private static HttpResponse wrapResponse(HttpResponse paramHttpResponse, HttpTransactionState paramHttpTransactionState)
  {
    return HttpInstrumenter.instrumentResponse(paramHttpTransactionState, paramHttpResponse);
  }

  /**
   * Used by the overloads that take a ResponseHandler; they return the handler's result rather
   * than an HttpResponse, so the state travels with the wrapped handler instead of through
   * wrapResponse.
   */
  private static ResponseHandler wrapResponseHandler(ResponseHandler paramResponseHandler, HttpTransactionState paramHttpTransactionState)
  {
    return ResponseHandlerWrapper.wrap(paramResponseHandler, paramHttpTransactionState);
  }

  private static HttpUriRequest wrapUriRequest(HttpUriRequest paramHttpUriRequest, HttpTransactionState paramHttpTransactionState)
  {
    return HttpInstrumenter.instrumentUriRequest(paramHttpTransactionState, paramHttpUriRequest);
  }

  /**
   * Handler overload for a host and request. The other seven overloads repeat these steps,
   * changing only which request wrapper is used, what is wrapped and which arguments are passed
   * on.
   */
  public static Object execute(HttpClient paramHttpClient, HttpHost paramHttpHost, HttpRequest paramHttpRequest, ResponseHandler paramResponseHandler)
  {
    try
    {
      // One state object per call, shared by the wrapped request, the wrapped handler and
      // httpClientError for this call only.
      HttpTransactionState localHttpTransactionState = new HttpTransactionState();
      // getIntParameter falls back to 0 when the parameter is unset, so an unset and an explicit
      // zero timeout are both stored as "-"; a value of 15000 is stored as "15000".
      if (paramHttpClient.getParams().getIntParameter("http.connection.timeout", 0) == 0)
        localHttpTransactionState.setConnectionTimeout("-");
      else
        localHttpTransactionState.setConnectionTimeout(String.valueOf(paramHttpClient.getParams().getIntParameter("http.connection.timeout", 0)));
      localHttpTransactionState.setHttpMethod(paramHttpRequest.getRequestLine().getMethod());
      try
      {
        HttpRequest localHttpRequest = wrapRequest(paramHttpHost, paramHttpRequest, localHttpTransactionState);
        ResponseHandler localResponseHandler = wrapResponseHandler(paramResponseHandler, localHttpTransactionState);
        // The parameter is typed HttpClient, so for any non-null client the instanceof test holds
        // and the call goes to the cloudapm HttpInstrumentation.execute overload with the wrapped
        // request and handler.
        return !(paramHttpClient instanceof HttpClient) ? paramHttpClient.execute(paramHttpHost, localHttpRequest, localResponseHandler)
            : com.cloudapm.agent.android.instrumentation.HttpInstrumentation.execute(paramHttpClient, paramHttpHost, localHttpRequest, localResponseHandler);
      }
      catch (ClientProtocolException localClientProtocolException)
      {
        // ClientProtocolException is a subclass of IOException, so it has to be caught first; both
        // branches record the failure and rethrow the same exception object.
        httpClientError(localHttpTransactionState, localClientProtocolException);
        throw localClientProtocolException;
      }
      catch (IOException localIOException)
      {
        httpClientError(localHttpTransactionState, localIOException);
        throw localIOException;
      }
    }
    catch (Throwable localThrowable)
    {
      // Reached by the rethrows above and by any other failure, such as a runtime exception from
      // getParams; the original throwable propagates unchanged.
      throw sneakyThrow(localThrowable);
    }
  }

  /**
   * Same steps as the overload above, with the HttpContext passed through to the delegated call.
   */
  public static Object execute(HttpClient paramHttpClient, HttpHost paramHttpHost, HttpRequest paramHttpRequest, ResponseHandler paramResponseHandler, HttpContext paramHttpContext)
  {
    try
    {
      HttpTransactionState localHttpTransactionState = new HttpTransactionState();
      if (paramHttpClient.getParams().getIntParameter("http.connection.timeout", 0) == 0)
        localHttpTransactionState.setConnectionTimeout("-");
      else
        localHttpTransactionState.setConnectionTimeout(String.valueOf(paramHttpClient.getParams().getIntParameter("http.connection.timeout", 0)));
      localHttpTransactionState.setHttpMethod(paramHttpRequest.getRequestLine().getMethod());
      try
      {
        HttpRequest localHttpRequest = wrapRequest(paramHttpHost, paramHttpRequest, localHttpTransactionState);
        ResponseHandler localResponseHandler = wrapResponseHandler(paramResponseHandler, localHttpTransactionState);
        return !(paramHttpClient instanceof HttpClient) ? paramHttpClient.execute(paramHttpHost, localHttpRequest, localResponseHandler, paramHttpContext)
            : com.cloudapm.agent.android.instrumentation.HttpInstrumentation.execute(paramHttpClient, paramHttpHost, localHttpRequest, localResponseHandler, paramHttpContext);
      }
      catch (ClientProtocolException localClientProtocolException)
      {
        httpClientError(localHttpTransactionState, localClientProtocolException);
        throw localClientProtocolException;
      }
      catch (IOException localIOException)
      {
        httpClientError(localHttpTransactionState, localIOException);
        throw localIOException;
      }
    }
    catch (Throwable localThrowable)
    {
      throw sneakyThrow(localThrowable);
    }
  }

  /**
   * URI-request variant: the target comes from inside the request, so wrapUriRequest is used and
   * no HttpHost is passed.
   */
  public static Object execute(HttpClient paramHttpClient, HttpUriRequest paramHttpUriRequest, ResponseHandler paramResponseHandler)
  {
    try
    {
      HttpTransactionState localHttpTransactionState = new HttpTransactionState();
      if (paramHttpClient.getParams().getIntParameter("http.connection.timeout", 0) == 0)
        localHttpTransactionState.setConnectionTimeout("-");
      else
        localHttpTransactionState.setConnectionTimeout(String.valueOf(paramHttpClient.getParams().getIntParameter("http.connection.timeout", 0)));
      localHttpTransactionState.setHttpMethod(paramHttpUriRequest.getRequestLine().getMethod());
      paramHttpUriRequest.getRequestLine().getMethod();
      try
      {
        HttpUriRequest localHttpUriRequest = wrapUriRequest(paramHttpUriRequest, localHttpTransactionState);
        ResponseHandler localResponseHandler = wrapResponseHandler(paramResponseHandler, localHttpTransactionState);
        return !(paramHttpClient instanceof HttpClient) ? paramHttpClient.execute(localHttpUriRequest, localResponseHandler)
            : com.cloudapm.agent.android.instrumentation.HttpInstrumentation.execute(paramHttpClient, localHttpUriRequest, localResponseHandler);
      }
      catch (ClientProtocolException localClientProtocolException)
      {
        httpClientError(localHttpTransactionState, localClientProtocolException);
        throw localClientProtocolException;
      }
      catch (IOException localIOException)
      {
        httpClientError(localHttpTransactionState, localIOException);
        throw localIOException;
      }
    }
    catch (Throwable localThrowable)
    {
      throw sneakyThrow(localThrowable);
    }
  }

  /**
   * Same as the URI-request handler overload, with the HttpContext passed through to the delegated
   * call.
   */
  public static Object execute(HttpClient paramHttpClient, HttpUriRequest paramHttpUriRequest, ResponseHandler paramResponseHandler, HttpContext paramHttpContext)
  {
    try
    {
      HttpTransactionState localHttpTransactionState = new HttpTransactionState();
      if (paramHttpClient.getParams().getIntParameter("http.connection.timeout", 0) == 0)
        localHttpTransactionState.setConnectionTimeout("-");
      else
        localHttpTransactionState.setConnectionTimeout(String.valueOf(paramHttpClient.getParams().getIntParameter("http.connection.timeout", 0)));
      localHttpTransactionState.setHttpMethod(paramHttpUriRequest.getRequestLine().getMethod());
      try
      {
        HttpUriRequest localHttpUriRequest = wrapUriRequest(paramHttpUriRequest, localHttpTransactionState);
        ResponseHandler localResponseHandler = wrapResponseHandler(paramResponseHandler, localHttpTransactionState);
        return !(paramHttpClient instanceof HttpClient) ? paramHttpClient.execute(localHttpUriRequest, localResponseHandler, paramHttpContext)
            : com.cloudapm.agent.android.instrumentation.HttpInstrumentation.execute(paramHttpClient, localHttpUriRequest, localResponseHandler, paramHttpContext);
      }
      catch (ClientProtocolException localClientProtocolException)
      {
        httpClientError(localHttpTransactionState, localClientProtocolException);
        throw localClientProtocolException;
      }
      catch (IOException localIOException)
      {
        httpClientError(localHttpTransactionState, localIOException);
        throw localIOException;
      }
    }
    catch (Throwable localThrowable)
    {
      throw sneakyThrow(localThrowable);
    }
  }

  /**
   * From here the overloads return an HttpResponse; with no handler to wrap, the response itself
   * is wrapped with the state before it reaches the caller.
   */
  public static HttpResponse execute(HttpClient paramHttpClient, HttpHost paramHttpHost, HttpRequest paramHttpRequest)
  {
    try
    {
      HttpTransactionState localHttpTransactionState = new HttpTransactionState();
      if (paramHttpClient.getParams().getIntParameter("http.connection.timeout", 0) == 0)
        localHttpTransactionState.setConnectionTimeout("-");
      else
        localHttpTransactionState.setConnectionTimeout(String.valueOf(paramHttpClient.getParams().getIntParameter("http.connection.timeout", 0)));
      localHttpTransactionState.setHttpMethod(paramHttpRequest.getRequestLine().getMethod());
      try
      {
        HttpRequest localHttpRequest = wrapRequest(paramHttpHost, paramHttpRequest, localHttpTransactionState);
        // The delegated call runs first and its response then goes to wrapResponse; if that call
        // throws, wrapResponse is never reached and the catch below records the error.
        return wrapResponse(!(paramHttpClient instanceof HttpClient) ? paramHttpClient.execute(paramHttpHost, localHttpRequest)
            : com.cloudapm.agent.android.instrumentation.HttpInstrumentation.execute(paramHttpClient, paramHttpHost, localHttpRequest), localHttpTransactionState);
      }
      catch (IOException localIOException)
      {
        // Only IOException is caught here, which also covers ClientProtocolException because it is
        // a subclass.
        httpClientError(localHttpTransactionState, localIOException);
        throw localIOException;
      }
    }
    catch (Throwable localThrowable)
    {
      throw sneakyThrow(localThrowable);
    }
  }

  /**
   * Same as the overload above, with the HttpContext passed through.
   */
  public static HttpResponse execute(HttpClient paramHttpClient, HttpHost paramHttpHost, HttpRequest paramHttpRequest, HttpContext paramHttpContext)
  {
    try
    {
      HttpTransactionState localHttpTransactionState = new HttpTransactionState();
      if (paramHttpClient.getParams().getIntParameter("http.connection.timeout", 0) == 0)
        localHttpTransactionState.setConnectionTimeout("-");
      else
        localHttpTransactionState.setConnectionTimeout(String.valueOf(paramHttpClient.getParams().getIntParameter("http.connection.timeout", 0)));
      localHttpTransactionState.setHttpMethod(paramHttpRequest.getRequestLine().getMethod());
      try
      {
        HttpRequest localHttpRequest = wrapRequest(paramHttpHost, paramHttpRequest, localHttpTransactionState);
        return wrapResponse(!(paramHttpClient instanceof HttpClient) ? paramHttpClient.execute(paramHttpHost, localHttpRequest, paramHttpContext)
            : com.cloudapm.agent.android.instrumentation.HttpInstrumentation.execute(paramHttpClient, paramHttpHost, localHttpRequest, paramHttpContext), localHttpTransactionState);
      }
      catch (IOException localIOException)
      {
        httpClientError(localHttpTransactionState, localIOException);
        throw localIOException;
      }
    }
    catch (Throwable localThrowable)
    {
      throw sneakyThrow(localThrowable);
    }
  }

  /**
   * URI-request variant returning a wrapped HttpResponse; no HttpHost is involved.
   */
  public static HttpResponse execute(HttpClient paramHttpClient, HttpUriRequest paramHttpUriRequest)
  {
    try
    {
      HttpTransactionState localHttpTransactionState = new HttpTransactionState();
      if (paramHttpClient.getParams().getIntParameter("http.connection.timeout", 0) == 0)
        localHttpTransactionState.setConnectionTimeout("-");
      else
        localHttpTransactionState.setConnectionTimeout(String.valueOf(paramHttpClient.getParams().getIntParameter("http.connection.timeout", 0)));
      localHttpTransactionState.setHttpMethod(paramHttpUriRequest.getRequestLine().getMethod());
      try
      {
        HttpUriRequest localHttpUriRequest = wrapUriRequest(paramHttpUriRequest, localHttpTransactionState);
        return wrapResponse(!(paramHttpClient instanceof HttpClient) ? paramHttpClient.execute(localHttpUriRequest)
            : com.cloudapm.agent.android.instrumentation.HttpInstrumentation.execute(paramHttpClient, localHttpUriRequest), localHttpTransactionState);
      }
      catch (IOException localIOException)
      {
        httpClientError(localHttpTransactionState, localIOException);
        throw localIOException;
      }
    }
    catch (Throwable localThrowable)
    {
      throw sneakyThrow(localThrowable);
    }
  }

  /**
   * Same as the overload above, with the HttpContext passed through.
   */
  public static HttpResponse execute(HttpClient paramHttpClient, HttpUriRequest paramHttpUriRequest, HttpContext paramHttpContext)
  {
    try
    {
      HttpTransactionState localHttpTransactionState = new HttpTransactionState();
      if (paramHttpClient.getParams().getIntParameter("http.connection.timeout", 0) == 0)
        localHttpTransactionState.setConnectionTimeout("-");
      else
        localHttpTransactionState.setConnectionTimeout(String.valueOf(paramHttpClient.getParams().getIntParameter("http.connection.timeout", 0)));
      localHttpTransactionState.setHttpMethod(paramHttpUriRequest.getRequestLine().getMethod());
      try
      {
        HttpUriRequest localHttpUriRequest = wrapUriRequest(paramHttpUriRequest, localHttpTransactionState);
        return wrapResponse(!(paramHttpClient instanceof HttpClient) ? paramHttpClient.execute(localHttpUriRequest, paramHttpContext)
            : com.cloudapm.agent.android.instrumentation.HttpInstrumentation.execute(paramHttpClient, localHttpUriRequest, paramHttpContext), localHttpTransactionState);
      }
      catch (IOException localIOException)
      {
        httpClientError(localHttpTransactionState, localIOException);
        throw localIOException;
      }
    }
    catch (Throwable localThrowable)
    {
      throw sneakyThrow(localThrowable);
    }
  }

  /**
   * Reports only transactions not yet marked complete, so a failure after completion adds no
   * second report. recordError fills in the state first, and its transaction data is then read
   * back for the report.
   */
  private static void httpClientError(HttpTransactionState paramHttpTransactionState, Exception paramException)
  {
    if (!paramHttpTransactionState.isComplete())
    {
      HttpInstrumenter.recordError(paramHttpTransactionState, paramException);
      HttpTransactionData localHttpTransactionData = paramHttpTransactionState.getTransactionData();
      // Numeric fields such as status code, error code, total time and bytes received go through
      // String.valueOf, and the exception's toString is sent as the message text.
      UEDAgent.httpReport(AgentSettings.context, localHttpTransactionData.getTimestamp(), localHttpTransactionData.getUrl(), String.valueOf(localHttpTransactionData.getStatusCode()), localHttpTransactionData.getHttpMethod(), localHttpTransactionData.getConnectionTimeout(), String.valueOf(localHttpTransactionData.getErrorCode()), localHttpTransactionData.getNetworkType(), String.valueOf(localHttpTransactionData.getTotalTime()), paramException.toString(), String.valueOf(localHttpTransactionData.getBytesReceived()));
    }
  }

  /**
   * HttpsURLConnection extends HttpURLConnection, so it has to be tested first or HTTPS
   * connections would get the plain wrapper; any other URLConnection type is returned as given.
   */
  public static URLConnection openConnection(URLConnection paramURLConnection)
  {
    if ((paramURLConnection instanceof HttpsURLConnection))
      paramURLConnection = new HttpsConnectionWrapper((HttpsURLConnection)paramURLConnection);
    else if ((paramURLConnection instanceof HttpURLConnection))
      paramURLConnection = new HttpConnectionWrapper((HttpURLConnection)paramURLConnection);
    return paramURLConnection;
  }

  /**
   * Same wrapping as openConnection; it receives an already opened connection, so no proxy
   * argument is involved here.
   */
  public static URLConnection openConnectionWithProxy(URLConnection paramURLConnection)
  {
    if ((paramURLConnection instanceof HttpsURLConnection))
      paramURLConnection = new HttpsConnectionWrapper((HttpsURLConnection)paramURLConnection);
    else if ((paramURLConnection instanceof HttpURLConnection))
      paramURLConnection = new HttpConnectionWrapper((HttpURLConnection)paramURLConnection);
    return paramURLConnection;
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable paramThrowable) throws T
  {
    // At the call sites T is inferred as an unchecked type, and erasure turns this cast into a
    // cast to Throwable, so a checked exception is thrown as is; the RuntimeException return type
    // lets callers write throw sneakyThrow(...), so the compiler sees the method end there.
    throw (T)paramThrowable;
  }
}
