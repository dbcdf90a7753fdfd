package org.pelterel.host;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.pelterel.api.tenant.TenantIdExtractionStrategy;
import org.pelterel.api.tenant.ThreadLocalSupplier;
import org.pelterel.plugin.PelteRelPluginManagerInterface;
import org.pelterel.plugin.WebMvcPelteRelPlugin;
import org.pf4j.JarPluginManager;
import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;
import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Host stand-in: the host context on PostgreSQL, and a runner that loads the plug-in jars of a
 * folder and serves their servlets. Settings: db.url, db.user, db.password, port.
 */
public class HostRunner extends JarPluginManager implements PelteRelPluginManagerInterface {

  private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
  private List<TenantIdExtractionStrategy<?>> strategies;

  public HostRunner(Path pluginsRoot) {
    super(pluginsRoot);
    PGSimpleDataSource dataSource = new PGSimpleDataSource();
    dataSource.setUrl(System.getProperty("db.url", "jdbc:postgresql://localhost:5432/postgres"));
    dataSource.setUser(System.getProperty("db.user", "postgres"));
    dataSource.setPassword(System.getProperty("db.password", "postgres"));
    context.registerBean(DataSource.class, () -> dataSource);
    context.registerBean(JdbcTenantService.class);
    context.refresh();
  }

  @Override
  public ApplicationContext getApplicationContext() {
    return context;
  }

  /** Serves the web plug-ins on the port (0: any free one). */
  public Server serve(List<Plugin> plugins, int port) throws Exception {
    ServletContextHandler handler = new ServletContextHandler();
    handler.addFilter(new FilterHolder(this::bindTenant), "/*", EnumSet.of(DispatcherType.REQUEST));
    for (Plugin plugin : plugins) {
      if (plugin instanceof WebMvcPelteRelPlugin web) {
        handler.addServlet(new ServletHolder(web.getDispatcherServlet()), web.getContextPath() + "/*");
      }
    }
    // Building the servlets registered the plug-ins' strategies.
    strategies = context.getBeansOfType(TenantIdExtractionStrategy.class).values().stream()
        .<TenantIdExtractionStrategy<?>>map(strategy -> strategy)
        .sorted(Comparator.comparingInt(TenantIdExtractionStrategy::priority))
        .toList();
    Server server = new Server(port);
    server.setHandler(handler);
    server.start();
    return server;
  }

  /** Binds the request and the tenant that the first accepting strategy extracts from it. */
  private void bindTenant(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    ThreadLocalSupplier<HttpServletRequest> supplier =
        ThreadLocalSupplier.supplyFor(HttpServletRequest.class);
    supplier.set((HttpServletRequest) request);
    try {
      strategies.stream()
          .filter(strategy -> strategy.accept(request))
          .findFirst()
          .flatMap(strategy -> strategy.extract(request))
          .ifPresent(auth -> SecurityContextHolder.getContext().setAuthentication(auth));
      chain.doFilter(request, response);
    } finally {
      supplier.remove();
      SecurityContextHolder.clearContext();
    }
  }

  public static void main(String[] args) throws Exception {
    HostRunner host = new HostRunner(Path.of(args[0]));
    host.loadPlugins();
    host.startPlugins();
    List<Plugin> plugins = host.getStartedPlugins().stream().map(PluginWrapper::getPlugin).toList();
    host.serve(plugins, Integer.getInteger("port", 8080)).join();
  }
}
