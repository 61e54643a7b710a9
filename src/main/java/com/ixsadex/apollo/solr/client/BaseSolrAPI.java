/*
 * Shared HTTP plumbing for the Solr API classes: requests go through doRequest, which calls
 * doRequestOnly to pick a node, build the query string, send the call and time it, then counts the
 * outcome and hands non-2xx replies to processError. The node comes either from a fixed base URI
 * or from a SolrLoadBalancer, depending on which constructor was used. Typed GET helpers add JSON
 * output params and bind the body with Jackson, while the FullResponse variants return the
 * Response as is. Metrics go both to a Dropwizard MetricRegistry and to static Prometheus
 * collectors shared by all instances.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.solr.client.models.SolrError;
import com.ixsadex.apollo.solr.client.models.SolrErrorResponse;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

import jakarta.ws.rs.HttpMethod;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class BaseSolrAPI {

  private final static Logger logger = LoggerFactory.getLogger(BaseSolrAPI.class);

  /**
   * Buckets grow by a factor of 4 from 1 ms: upper bounds 0.001, 0.004, 0.016, 0.064, 0.256, 1.024
   * and 4.096 seconds, plus the +Inf bucket Prometheus adds.
   */
  public static final Histogram CALL_TIME_SECS = Histogram.build()
          .name("solr_api_call_time_secs")
          .help("Time for Solr API calls in seconds")
          .exponentialBuckets(0.001, 4.0, 7)
          .labelNames("host", "port", "method")
          .register();

  /**
   * Each request that passes through doRequest bumps this once; errorCode is "none" for 2xx
   * replies, otherwise Solr's error code or the HTTP status.
   */
  public static final Counter CALL_OUTCOME_TOTAL = Counter.build()
          .name("solr_api_call_total")
          .help("Total API calls with outcome for Solr calls")
          .labelNames("host", "port", "method", "errorCode")
          .register();

  /**
   * Recorded only when both a collection id and a handler name are passed, so calls made without
   * them never appear here.
   */
  public static final Histogram COLLECTION_CALL_TIME_SECS = Histogram.build()
          .name("solr_api_collection_call_time_secs")
          .help("Time for Solr API collection calls in seconds")
          .exponentialBuckets(0.001, 4.0, 7)
          .labelNames("host", "port", "collection", "handler")
          .register();

  private final Client client;
  private final MetricRegistry metricRegistry;
  /**
   * Each constructor sets only one of baseUri and loadBalancer; getBaseUri(boolean) falls back to
   * baseUri only when no load balancer is present.
   */
  private String baseUri;
  private SolrLoadBalancer loadBalancer;
  /**
   * Static and shared across all instances; only doPostRequest reads it, since the other methods
   * take a parameter of the same name that hides it.
   */
  private static final MultivaluedMap<String, String> headers = new MultivaluedHashMap<>();

  static {
    headers.add("Content-Type", "application/json");
  }

  BaseSolrAPI(Client client, MetricRegistry metricRegistry, String baseUri) {
    this.client = client;
    this.baseUri = baseUri;
    this.metricRegistry = metricRegistry;
  }

  BaseSolrAPI(Client client, MetricRegistry metricRegistry, SolrLoadBalancer loadBalancer) {
    this.client = client;
    this.loadBalancer = loadBalancer;
    this.metricRegistry = metricRegistry;
  }

  public <T> T doGetRequest(String uri, MultivaluedMap<String, String> params, Class<T> clazz, String handler, String collectionId) throws SolrAPIException, IOException {
    // putSingle replaces any existing values and writes into the caller's map, so these three keys
    // stay set on it after the call; json.nl=map asks Solr to render named lists as JSON objects,
    // which bind to Java maps.
    params.putSingle("wt", "json");
    params.putSingle("indent", "true");
    params.putSingle("json.nl", "map");
    String resp = doGetRequest(uri, params, handler, collectionId);
    // A new ObjectMapper per call; binding failures reach the caller as IOException, not
    // SolrAPIException.
    ObjectMapper mapper = new ObjectMapper();
    return mapper.readValue(resp,clazz);
  }

  public <T> T doGetRequest(String uri, MultivaluedMap<String, String> params, Class<T> clazz) throws SolrAPIException, IOException {
    return doGetRequest(uri, params, clazz, null, null);
  }

  @SuppressWarnings("unused")
  public Response doGetRequestFullResponse(String uri, MultivaluedMap<String, String> params, MultivaluedMap<String, String> headers) throws SolrAPIException {
    return doGetRequestFullResponse(uri, params, headers, false);
  }

  public Response doGetRequestFullResponse(String uri, MultivaluedMap<String, String> params, MultivaluedMap<String, String> headers, String handler, String collectionId, boolean lb) throws SolrAPIException {
    // No default handling of params
    return doRequest(uri, HttpMethod.GET, params, headers, null, handler, collectionId, lb);
  }

  public Response doGetRequestFullResponse(String uri, MultivaluedMap<String, String> params, MultivaluedMap<String, String> headers, boolean lb) throws SolrAPIException {
    return doRequest(uri, HttpMethod.GET, params, headers, null, null, null, lb);
  }

  @SuppressWarnings("unused")
  public Response doPostRequestFullResponse(String uri, MultivaluedMap<String, String> params, MultivaluedMap<String, String> headers, Entity entity) throws SolrAPIException {
    return doPostRequestFullResponse(uri, params, headers, entity, false);
  }

  @SuppressWarnings("unused")
  public Response doPostRequestFullResponse(String uri, MultivaluedMap<String, String> params, MultivaluedMap<String, String> headers, Entity entity, String handler, String collectionId, boolean lb) throws SolrAPIException {
    // No default handling of params
    return doRequest(uri, HttpMethod.POST, params, headers, entity, handler, collectionId, lb);
  }

  public Response doPostRequestFullResponse(String uri, MultivaluedMap<String, String> params, MultivaluedMap<String, String> headers, Entity entity, boolean lb) throws SolrAPIException {
    return doRequest(uri, HttpMethod.POST, params, headers, entity, null, null, lb);
  }

  public String doGetRequest(String uri, MultivaluedMap<String, String> params, String handler, String collectionId) throws SolrAPIException {
    // No default handling of params
    return getResponseEntityAsString(doRequest(uri, HttpMethod.GET, params, null,  null, handler, collectionId, false));
  }

  public String doGetRequest(String uri, MultivaluedMap<String, String> params) throws SolrAPIException {
    return doGetRequest(uri, params, null, null);
  }

  String doPostRequest(String uri, MultivaluedMap<String, String> params, Entity entity) throws SolrAPIException {
    // Don't apply default params
    return getResponseEntityAsString(doRequest(uri, HttpMethod.POST, params, headers, entity));
  }


  Response doRequest(String uri, String httpMethod, MultivaluedMap<String, String> params, MultivaluedMap<String, String> headers, Entity entity) throws SolrAPIException {
    return doRequest(uri, httpMethod, params, headers, entity, null, null, false);
  }

  Response doRequest(String uri, String httpMethod, MultivaluedMap<String, String> params, MultivaluedMap<String, String> headers, Entity entity, String handler, String collectionId, boolean lb) throws SolrAPIException {

    Pair<Response, URI> responseAndUri = doRequestOnly(uri, httpMethod, params, headers, entity, handler, collectionId, lb, null);

    Response resp = responseAndUri.getLeft();
    URI resourceUri = responseAndUri.getRight();

    Response.StatusType statusType = resp.getStatusInfo();

    // Only the 2xx family counts as success; any other status, including 3xx, goes to
    // processError.
    if (statusType.getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
      CALL_OUTCOME_TOTAL.labels(resourceUri.getHost(),
              Integer.toString(resourceUri.getPort()),
              httpMethod.toLowerCase(),
              "none")
              .inc();
      return resp;
    } else {
      processError(resourceUri, httpMethod, resp);
    }

    // if the process error did not throw an exception, return the response
    return resp;
  }

  void processError(URI resourceUri, String httpMethod, Response resp) throws SolrAPIException {

    Response.StatusType statusType = resp.getStatusInfo();
    // The entity is consumed here, so it is read once as a String and reused for both the JSON
    // parse and the fallback message.
    String respAsString = resp.readEntity(String.class);

    try {
      ObjectMapper mapper = new ObjectMapper();
      // If the body matches Solr's error envelope, its nested error object, carrying Solr's own
      // code, becomes the exception payload.
      SolrErrorResponse error = mapper.readValue(respAsString, SolrErrorResponse.class);

      CALL_OUTCOME_TOTAL.labels(resourceUri.getHost(),
              Integer.toString(resourceUri.getPort()),
              httpMethod.toLowerCase(),
              Integer.toString(error.error.code))
              .inc();

      throw new SolrAPIException(error.error);

    } catch (IOException e) {
      // A body that isn't Solr error JSON, such as an HTML proxy page, falls back to the HTTP
      // status with the raw body as message; for a 502 page the counter gets errorCode 502.
      SolrError error = new SolrError();
      error.code = statusType.getStatusCode();
      error.msg = respAsString;

      CALL_OUTCOME_TOTAL.labels(resourceUri.getHost(),
              Integer.toString(resourceUri.getPort()),
              httpMethod.toLowerCase(),
              Integer.toString(error.code))
              .inc();

      throw new SolrAPIException(error);
    }
  }

  Pair<Response, URI> doRequestOnly(String uri, String httpMethod, MultivaluedMap<String, String> params, MultivaluedMap<String, String> headers, Entity entity, String handlerName, String collectionId, boolean lb,  Map<String, Object> jerseyClientProperties) throws SolrAPIException {

		// A node filter in the params overrides the lb flag and picks the base URI by filter; the
		// key is a routing hint only and is left out of the query string below.
		String nodeFilter = params.getFirst("lw.nodeFilter");
    String baseUri = nodeFilter != null? getBaseUri(nodeFilter) : getBaseUri(lb);

    if (baseUri == null) {
      throw new IllegalStateException("Could not get root uri for Solr node. Please check if Solr is up and running.");
    }

    String u = baseUri + uri;

		StringBuffer uriBuilder = new StringBuffer();
		uriBuilder.append(u);
		// Each pair is written as "&key=value" after the "?", so the query starts with "?&"; with
		// wt=json and action=STATUS the target reads base +
		// "/admin/autoscaling?&wt=json&action=STATUS", in the map's iteration order.
		uriBuilder.append("?");
		for (Map.Entry<String, List<String>> entry : params.entrySet()) {

			if("lw.nodeFilter".equals(entry.getKey()))
				continue;

			for(String value : entry.getValue()) {
			  try {
          uriBuilder.append("&" + URLEncoder.encode(entry.getKey(), "UTF-8") + "=");
          // URLEncoder form-encodes, so a space becomes "+" and "&" becomes "%26"; a key with
          // several values is repeated once per value.
          uriBuilder.append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
          throw new RuntimeException("D'oh", e);
        }
      }
		}

    WebTarget resource = client.target(uriBuilder.toString());

    // Properties are applied to the target before request() so the built invocation carries them.
    if (jerseyClientProperties != null) {
      for (Map.Entry<String, Object> entry : jerseyClientProperties.entrySet()) {
        resource = resource.property(entry.getKey(), entry.getValue());
      }
    }
    
    Invocation.Builder b = resource.request();

    if (headers != null) {
      for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
        for (String value : entry.getValue()) {
          b = b.header(entry.getKey(), value);
        }
      }
    }

    // Labels come from the target's URI, so metrics use the host and port actually called;
    // URI.getPort gives -1 when the base URI has no explicit port.
    URI resourceUri = resource.getUri();

    // Three timers start here and all stop in the finally block, so a call that throws still
    // records its duration.
    Timer.Context tc = getTimer(resourceUri, httpMethod).time();

    Histogram.Timer timer = CALL_TIME_SECS.labels(resourceUri.getHost(),
                                                  Integer.toString(resourceUri.getPort()),
                                                  httpMethod.toLowerCase())
                                          .startTimer();

    Histogram.Timer cTimer = null;
    if (collectionId != null && handlerName != null) {
      cTimer = COLLECTION_CALL_TIME_SECS.labels(resourceUri.getHost(),
              Integer.toString(resourceUri.getPort()),
              collectionId,
              handlerName)
              .startTimer();
    }

    Response resp;
    try {
      logger.debug("About to make {} request to Solr {}, params={}, headers={}, entity={}", httpMethod, u, params, headers, entity);

      if (entity != null) {
        resp = b.method(httpMethod, entity);
      } else {
        resp = b.method(httpMethod);
      }
    }  finally {
      timer.close();
      tc.stop();
      if (cTimer != null) {
        cTimer.close();
      }
    }

    // The URI travels with the response so doRequest can label the outcome counter with the same
    // host and port.
    return Pair.of(resp, resourceUri);
  }

  // Helper function to get string from response entity
  public static String getResponseEntityAsString(Response response) {
    return response.readEntity(String.class);
  }

  private Timer getTimer(URI uri, String httpMethod) {
    return metricRegistry.timer(getName(uri, httpMethod));
  }

  /**
   * @param uri The URI where the REST call goes to
   * @param httpMethod The HTTP method (GET, POST, etc.) that's used with the REST call
   *
   * @return The name of the Metrics registry to use for time keeping
   */
  public static String getName(URI uri, String httpMethod) {
    // Joins with dots: host solr1, port 8983 and GET give "solr.solr1-8983.get-requests", so each
    // host, port and method gets its own Dropwizard timer.
    return MetricRegistry.name("solr", uri.getHost() + "-" + uri.getPort(), methodNameString(httpMethod));
  }

  private static String methodNameString(String httpMethod) {
    return httpMethod.toLowerCase() + "-requests";
  }

  public String getBaseUri() {
	  return getBaseUri(false);
  }

  protected String getBaseUri(String nodeFilter) {
		// Without a load balancer the filter is ignored and the fixed baseUri is returned; with
		// one but no filter, a random endpoint is chosen.
		return nodeFilter != null && loadBalancer != null ? loadBalancer.getEndpoint(nodeFilter) : getBaseUri(true);
  }

  /**
   * With a load balancer, lb chooses between a random endpoint and its default endpoint; without
   * one, lb has no effect and the stored baseUri is returned.
   */
  public String getBaseUri(boolean lb) {
    String res;
    if (loadBalancer != null) {
      if (lb)
        res = loadBalancer.getRandomEndpoint();
      else
        res = loadBalancer.getEndpoint();
    } else {
      res = baseUri;
    }

    logger.trace("Solr base uri = {}", res);
    return res;
  }
}
