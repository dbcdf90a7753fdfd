/*
 * Starts one host with the plug-in before all tests, then checks its tenant REST endpoints over
 * HTTP and its strategies and connection provider as beans of the host context. The context and
 * port are shared statics, and each test makes its own tenants through created, so no test needs
 * another to have run first; the RUN suffix keeps ids clear of rows left by earlier runs.
 */
package org.pelterel.tenant;

import static org.junit.jupiter.api.Assertions.*;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Path;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.jooq.ConnectionProvider;
import org.jooq.exception.DataAccessException;
import org.jooq.impl.DataSourceConnectionProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.pelterel.api.service.TenantService;
import org.pelterel.api.tenant.ThreadLocalSupplier;
import org.pelterel.host.HostRunner;
import org.pelterel.tenant.MultiTenantPlugin.MultiTenantDataSourceConnectionProvider;
import org.pelterel.tenant.extraction.HttpServletRequestExtractionStrategy;
import org.pelterel.tenant.extraction.ThreadLocalExtractionStrategy;
import org.pf4j.DefaultPluginDescriptor;
import org.pf4j.PluginWrapper;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.support.TransactionTemplate;

/** Runs the plug-in in the host stand-in, on the PostgreSQL of its db settings. */
class MultiTenantPluginTest {

  /** Ends the tenant ids of this run. */
  private static final String RUN = "-" + System.nanoTime();

  private static GenericApplicationContext context;
  private static int port;

  @BeforeAll
  static void startHost() throws Exception {
    HostRunner host = new HostRunner(Path.of("target"));
    context = (GenericApplicationContext) host.getApplicationContext();
    // A provider of the host's own, which the plug-in's primary one must win over.
    context.registerBean("hostProvider", DataSourceConnectionProvider.class,
        () -> new DataSourceConnectionProvider(context.getBean(DataSource.class)));
    // The plug-in is built directly from the compiled classes with the test's class loader instead
    // of being loaded as a jar from the plug-in folder.
    PluginWrapper wrapper =
        new PluginWrapper(host, new DefaultPluginDescriptor(), Path.of("target/classes"),
            MultiTenantPluginTest.class.getClassLoader());
    Server server = host.serve(List.of(new MultiTenantPlugin(wrapper)), 0);
    // With 0 passed to serve, the first connector's local port is the only way to learn which free
    // port was bound.
    port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  /**
   * Sends one JSON request under /multi-tenant/service plus path, for example "/abc" for a DELETE;
   * a null json sends an empty body.
   */
  private static HttpResponse<String> call(String method, String path, String json)
      throws Exception {
    var uri = URI.create("http://localhost:" + port + "/multi-tenant/service" + path);
    var body = json == null ? BodyPublishers.noBody() : BodyPublishers.ofString(json);
    var request = HttpRequest.newBuilder(uri).header("Content-Type", "application/json");
    return HttpClient.newHttpClient()
        .send(request.method(method, body).build(), BodyHandlers.ofString());
  }

  /**
   * Key order and spacing matter because the list and update tests look for this exact string in
   * response bodies; values are inserted without escaping.
   */
  private static String tenant(String tenantId, String tenantName) {
    return String.format(
        "{\"tenantId\":\"%s\",\"tenantName\":\"%s\",\"tenantProperties\":{\"tier\":1}}",
        tenantId, tenantName);
  }

  /**
   * Creates tenant name+RUN named name, fails the test unless the answer is 201, and returns the
   * id for later calls.
   */
  private static String created(String name) throws Exception {
    assertEquals(201, call("POST", "", tenant(name + RUN, name)).statusCode());
    return name + RUN;
  }

  /**
   * The fixed HMAC secret is never checked by DefaultTenantAuthentication.ofToken, which only
   * decodes, so any signed token with a tnt claim works there.
   */
  private static String token(String tenantId) {
    return JWT.create().withClaim("tnt", tenantId).sign(Algorithm.HMAC256("secret"));
  }

  private static MockHttpServletRequest request(String authorization) {
    var request = new MockHttpServletRequest();
    request.addHeader("Authorization", authorization);
    return request;
  }

  @Test
  void pluginRegistersStrategiesAndPrimaryProviderAndServesItsServlet() throws Exception {
    // getBean throws when no such bean exists, so these bare calls assert that the plug-in
    // registered both strategies.
    context.getBean(HttpServletRequestExtractionStrategy.class);
    context.getBean(ThreadLocalExtractionStrategy.class);
    // Two ConnectionProvider beans now exist, so lookup by type only succeeds because the
    // plug-in's one is primary.
    assertInstanceOf(
        MultiTenantDataSourceConnectionProvider.class, context.getBean(ConnectionProvider.class));
    assertEquals(200, call("GET", "", null).statusCode());
  }

  @Test
  void createAnswersTenantIdAndRejectsBlankDuplicateAndUnreadable() throws Exception {
    var created = call("POST", "", tenant("create" + RUN, "Create"));
    assertEquals(201, created.statusCode());
    assertEquals("create" + RUN, created.body());

    // An id of one space counts as blank: the answer is 400 with a field error keyed by tenantId.
    var blank = call("POST", "", tenant(" ", ""));
    assertEquals(400, blank.statusCode());
    assertTrue(blank.body().contains("\"tenantId\":\"tenantId is required\""), blank.body());
    var duplicate = call("POST", "", tenant("create" + RUN, "Again"));
    // The unique tenant_id column rejects the second insert, and the database's duplicate-key
    // message is expected in the body with status 409.
    assertEquals(409, duplicate.statusCode());
    assertTrue(duplicate.body().contains("duplicate key"), duplicate.body());
    assertEquals(500, call("POST", "", "{").statusCode());
  }

  @Test
  void listShowsStoredTenants() throws Exception {
    String tenantId = created("list");
    var list = call("GET", "", null);
    assertEquals(200, list.statusCode());
    assertTrue(list.body().contains(tenant(tenantId, "list")), list.body());
  }

  @Test
  void updateStoresTenantAndRejectsUnknownOrBlank() throws Exception {
    String tenantId = created("update");
    var updated = call("PATCH", "", tenant(tenantId, "Renamed"));
    assertEquals(200, updated.statusCode());
    assertEquals(tenant(tenantId, "Renamed"), updated.body());
    assertTrue(call("GET", "", null).body().contains(tenant(tenantId, "Renamed")));

    // An id never created gives 404, and an empty name gives 400 even for a tenant that exists.
    assertEquals(404, call("PATCH", "", tenant("unknown" + RUN, "X")).statusCode());
    assertEquals(400, call("PATCH", "", tenant(tenantId, "")).statusCode());
  }

  @Test
  void deleteRemovesTenantAndRejectsUnknown() throws Exception {
    String tenantId = created("delete");
    assertEquals(204, call("DELETE", "/" + tenantId, null).statusCode());
    assertFalse(call("GET", "", null).body().contains(tenantId));
    assertEquals(404, call("DELETE", "/" + tenantId, null).statusCode());
  }

  @Test
  void requestStrategyReadsTenantOfBearerToken() throws Exception {
    String tenantId = created("request");
    var strategy = context.getBean(HttpServletRequestExtractionStrategy.class);
    var request = request("Bearer " + token(tenantId));
    assertTrue(strategy.accept("other", request));
    assertEquals(tenantId, strategy.extract(request).orElseThrow().getTenantId());

    assertFalse(strategy.accept());
    String noTenant = JWT.create().withSubject("someone").sign(Algorithm.HMAC256("secret"));
    // A token without tnt, a Basic scheme and a missing header all give no tenant, while a tnt
    // naming a tenant never created throws TenantException.
    assertTrue(strategy.extract(request("Bearer " + noTenant)).isEmpty());
    assertTrue(strategy.extract(request("Basic " + token(tenantId))).isEmpty());
    assertTrue(strategy.extract(new MockHttpServletRequest()).isEmpty());
    assertThrows(
        TenantException.class, () -> strategy.extract(request("Bearer " + token("x" + RUN))));
  }

  @Test
  void threadLocalStrategyReadsRequestBoundToThread() throws Exception {
    String tenantId = created("thread");
    var strategy = context.getBean(ThreadLocalExtractionStrategy.class);
    // This strategy ignores its arguments: a request passed directly is not accepted while none is
    // bound to the thread.
    assertFalse(strategy.accept(request("Bearer " + token(tenantId))));

    // Binding through the same per-type ThreadLocalSupplier that HostRunner's filter uses makes a
    // call with no arguments accepted.
    ThreadLocalSupplier.supplyFor(HttpServletRequest.class).set(request("Bearer " + token(tenantId)));
    assertTrue(strategy.accept());
    assertEquals(tenantId, strategy.extract().orElseThrow().getTenantId());
  }

  /**
   * Sets the authentication on this thread, then reads the tenant setting found on a connection of
   * the primary provider, releasing it even if the query fails; the context stays set afterwards.
   */
  private static String tenantOnConnection(Authentication authentication) throws Exception {
    SecurityContextHolder.getContext().setAuthentication(authentication);
    var provider = context.getBean(ConnectionProvider.class);
    var connection = provider.acquire();
    try (var rs = connection.createStatement()
        .executeQuery("SELECT current_setting('pelterel.current_tenant')")) {
      rs.next();
      return rs.getString(1);
    } finally {
      provider.release(connection);
    }
  }

  @Test
  void connectionCarriesSysIdOfCallersTenant() throws Exception {
    String tenantId = created("connection");
    // The expected value is the tenant's sys id from the service, compared as text since
    // current_setting returns text.
    Short sysId = context.getBean(TenantService.class).getSysTenantByTenantId(tenantId);
    assertEquals(
        sysId.toString(), tenantOnConnection(DefaultTenantAuthentication.ofToken(token(tenantId))));

    assertEquals("-1", tenantOnConnection(null));
    assertEquals("-1", tenantOnConnection(new UsernamePasswordAuthenticationToken("u", "p")));
    assertEquals("-1", tenantOnConnection(DefaultTenantAuthentication.ofToken(token("x" + RUN))));
  }

  @Test
  void failingSetOfTenantThrowsDataAccessException() {
    // Cleared so no authentication from an earlier test is on this thread, which makes the
    // expected message show -1.
    SecurityContextHolder.clearContext();
    DataSource dataSource = context.getBean(DataSource.class);
    var provider = context.getBean(ConnectionProvider.class);
    // The transaction holds one connection for the thread, the test relies on the JdbcTemplate and
    // the provider both getting that connection, and rollback-only keeps anything from being
    // committed.
    new TransactionTemplate(new DataSourceTransactionManager(dataSource))
        .executeWithoutResult(status -> {
          status.setRollbackOnly();
          // An aborted transaction refuses the SET on its connection.
          assertThrows(RuntimeException.class,
              () -> new JdbcTemplate(dataSource).execute("SELECT no_such_column"));
          var e = assertThrows(DataAccessException.class, provider::acquire);
          assertEquals("Failed to set tenant id[-1] into db connection", e.getMessage());
        });
  }
}
