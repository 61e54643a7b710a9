/*
 * Tests AutoScalingAdminAPI against a SolrStandIn rooted in a temporary directory, with a new
 * JAX-RS client for each test. The setPolicy helper posts a cluster policy and preferences
 * straight to a node's /admin/autoscaling endpoint, outside the API under test, so later reads can
 * be compared with known values. One test checks that the status read returns what was posted and
 * that an error answer counts as no policy. The other checks node choice through the lw.nodeFilter
 * parameter and how error answers become exceptions.
 */
package com.ixsadex.apollo.solr.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.solr.client.AutoScalingAdminAPI.AutoScalingStatus;
import com.ixsadex.stubs.solr.SolrStandIn;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;

import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutoScalingAdminAPITest {

  /**
   * One policy rule, compared by equality with the parsed status, so the parsed clusterPolicy must
   * come back as a list of string maps equal to this one.
   */
  private static final List<Map<String, String>> POLICY = List.of(Map.of("replica", "<2", "node", "#ANY"));

  @TempDir
  Path root;
  private SolrStandIn solr;
  private Client client;

  @BeforeEach
  void start() throws Exception {
    solr = new SolrStandIn(root, 0);
    client = ClientBuilder.newClient();
  }

  @AfterEach
  void stop() {
    client.close();
    solr.close();
  }

  /**
   * The load balancer gets the given base URIs. A new MetricRegistry per call keeps metrics from
   * carrying over between API instances.
   */
  private AutoScalingAdminAPI api(String... nodes) {
    return new AutoScalingAdminAPI(client, new MetricRegistry(), new SolrLoadBalancer(List.of(nodes)));
  }

  /**
   * The response is closed without checking its status, so a failed post only shows up through the
   * later assertions.
   */
  private void setPolicy(SolrStandIn node) {
    client.target(node.baseUri() + "/admin/autoscaling").request()
            .post(Entity.json(Map.of("set-cluster-policy", POLICY, "set-cluster-preferences", List.of(Map.of("minimize", "cores")))))
            .close();
  }

  @Test
  void readsTheClusterPolicy() throws Exception {
    AutoScalingAdminAPI api = api(solr.baseUri());
    assertFalse(api.isClusterPolicyDefined());
    setPolicy(solr);
    AutoScalingStatus status = api.getStatus();
    assertEquals(POLICY, status.clusterPolicy);
    assertEquals(List.of(Map.of("minimize", "cores")), status.clusterPreferences);
    assertTrue(api.isClusterPolicyDefined());
    // no Solr at this path: an error answer
    assertFalse(api(solr.baseUri().replace("/solr", "")).isClusterPolicyDefined());
  }

  @Test
  void choosesTheNodeAndTurnsErrorsIntoExceptions() throws Exception {
    try (SolrStandIn other = new SolrStandIn(root, 0)) {
      setPolicy(other);
      // Only other has a policy, so the false answer shows the unfiltered call was served by solr.
      AutoScalingAdminAPI api = api(solr.baseUri(), other.baseUri());
      assertFalse(api.isClusterPolicyDefined());
      MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
      params.add("action", "STATUS");
      // The filter value is the host:port of other, which steers the request to that node and
      // returns its policy.
      params.add("lw.nodeFilter", URI.create(other.baseUri()).getAuthority());
      assertEquals(POLICY, api.doGetRequest("/admin/autoscaling", params, AutoScalingStatus.class).clusterPolicy);
      // putSingle replaces the earlier filter value. A filter that matches no listed node is
      // expected to raise IllegalStateException.
      params.putSingle("lw.nodeFilter", "no-such-node");
      assertThrows(IllegalStateException.class, () -> api.doGetRequest("/admin/autoscaling", params, AutoScalingStatus.class));
    }
    SolrAPIException e = assertThrows(SolrAPIException.class, () -> api(solr.baseUri().replace("/solr", "")).getStatus());
    assertEquals(404, e.getError().code);
    assertTrue(e.getMessage().contains("404"), e.getMessage());
  }
}
