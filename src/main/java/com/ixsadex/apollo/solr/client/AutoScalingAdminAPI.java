/*
 * Queries Solr's autoscaling admin endpoint with action STATUS through the shared request path in
 * BaseSolrAPI and maps the JSON reply onto AutoScalingStatus; isClusterPolicyDefined turns that
 * into a yes/no answer that does not throw.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.solr.client.models.ResponseHeader;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoScalingAdminAPI extends BaseSolrAPI {

	private static final Logger logger = LoggerFactory.getLogger(AutoScalingAdminAPI.class);

	private static final String url = "/admin/autoscaling";

	public AutoScalingAdminAPI(Client client, MetricRegistry metricRegistry, SolrLoadBalancer loadBalancer) {
		super(client, metricRegistry, loadBalancer);
	}

	public AutoScalingStatus getStatus() throws SolrAPIException, IOException {
		MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
		params.add("wt", "json");
		params.add("action", "STATUS");

		// The typed doGetRequest sets wt to json again and also adds indent and json.nl, so the
		// params built above reach Solr with those extra keys.
		return doGetRequest(url, params, AutoScalingStatus.class);
	}

	public boolean isClusterPolicyDefined() {

		try {
			AutoScalingStatus status = getStatus();
			return (status.clusterPolicy != null && !status.clusterPolicy.isEmpty());
		} catch (Exception e) {

			// Any failure, whether an unreachable node, an error status or an unreadable reply, is
			// reported as no policy, so callers cannot tell these cases apart.
			logger.warn("Couldn't read the autoscaling configuration");
			return false;
		}
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class AutoScalingStatus {
		public ResponseHeader responseHeader;
		@JsonProperty("cluster-preferences")
		public List<Map<String, String>> clusterPreferences;
		@JsonProperty("cluster-policy")
		public List<Map<String, String>> clusterPolicy;
	}
}
