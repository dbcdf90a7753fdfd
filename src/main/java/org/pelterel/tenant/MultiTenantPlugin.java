/*
 * Registers tenant-extraction strategies and a tenant-aware jOOQ connection provider in the plugin
 * manager's shared application context, then serves the tenant REST controller from a child web
 * context under /multi-tenant. Each connection the provider hands out first gets a database
 * session setting holding the numeric tenant of the current security authentication, or -1 when
 * there is none.
 */
package org.pelterel.tenant;

import static java.lang.String.format;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Optional;

import javax.sql.DataSource;

import org.pelterel.api.service.TenantService;
import org.pelterel.api.tenant.TenantAuthentication;
import org.pelterel.plugin.PelteRelPluginManagerInterface;
import org.pelterel.plugin.WebMvcPelteRelPlugin;
import org.pelterel.tenant.extraction.HttpServletRequestExtractionStrategy;
import org.pelterel.tenant.extraction.ThreadLocalExtractionStrategy;
import org.pelterel.tenant.rest.MultiTenantController;
import org.jooq.exception.DataAccessException;
import org.jooq.impl.DataSourceConnectionProvider;
import org.pf4j.PluginWrapper;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jdbc.datasource.TransactionAwareDataSourceProxy;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

public class MultiTenantPlugin extends WebMvcPelteRelPlugin {

  public MultiTenantPlugin(PluginWrapper wrapper) {
    super(wrapper);
  }

  @Override
  protected DispatcherServlet buildDispatcherServlet() {
    PelteRelPluginManagerInterface pluginManager =
        (PelteRelPluginManagerInterface) getWrapper().getPluginManager();
    // Registered in the shared parent context so host beans can inject them; setPrimary makes this
    // provider the one chosen among several DataSourceConnectionProvider beans.
    GenericApplicationContext pCtx =
        (GenericApplicationContext) pluginManager.getApplicationContext();
    pCtx.registerBean(HttpServletRequestExtractionStrategy.class);
    pCtx.registerBean(ThreadLocalExtractionStrategy.class);
    pCtx.registerBean(
        MultiTenantDataSourceConnectionProvider.class, bd -> bd.setPrimary(true));

    AnnotationConfigWebApplicationContext ctx = new AnnotationConfigWebApplicationContext();
    ctx.register(SpringConfiguration.class, MultiTenantController.class);
    // The parent link lets the controller resolve TenantService from the host context.
    ctx.setParent(pCtx);
    return new DispatcherServlet(ctx);
  }

  @Override
  public String getContextPath() {
    return "/multi-tenant";
  }

  public static class MultiTenantDataSourceConnectionProvider extends DataSourceConnectionProvider {

    public static final String ERR_SETTING_TENANT =
        "Failed to set tenant id[%s] into db connection";
    public static final String DB_SET_TENANT_ID = "SET pelterel.current_tenant = %s";

    private final TenantService tenantService;

    public MultiTenantDataSourceConnectionProvider(
        DataSource dataSource, @Lazy TenantService tenantService) {
      super(new TransactionAwareDataSourceProxy(dataSource));
      this.tenantService = tenantService;
    }

    @Override
    public Connection acquire() {
      // The tenant is resolved before a connection is taken, so a failing lookup leaves no
      // connection to hand back.
      var tenantId = tenantIdToUse();
      Connection connection = super.acquire();

      try (Statement sql = connection.createStatement()) {
        // With a tenant mapped to 3 this runs SET pelterel.current_tenant = 3; without one it sets
        // -1.
        sql.execute(format(DB_SET_TENANT_ID, tenantId));
      } catch (SQLException e) {
        // The connection is released first, and a DataAccessException with the tenant id and the
        // SQLException as cause is thrown whether or not the release succeeds.
        try {
          super.release(connection);
        } catch (Throwable ex) {
          throw new DataAccessException(format(ERR_SETTING_TENANT, tenantId), e);
        }
        throw new DataAccessException(format(ERR_SETTING_TENANT, tenantId), e);
      }

      return connection;
    }

    /**
     * Gives -1 when there is no authentication, when it is not a TenantAuthentication, or when the
     * service maps its id to null, because Optional.map turns a null result into empty.
     */
    private Short tenantIdToUse() {
      return Optional.ofNullable(SecurityContextHolder.getContext().getAuthentication())
          .filter(TenantAuthentication.class::isInstance)
          .map(TenantAuthentication.class::cast)
          .map(TenantAuthentication::getTenantId)
          .map(tenantService::getSysTenantByTenantId)
          .orElse((short) -1);
    }
  }
}
