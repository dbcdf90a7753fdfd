package org.pelterel.plugin;

import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;
import org.springframework.web.servlet.DispatcherServlet;

/** Stand-in of the host API: a plugin whose servlet the host serves under its context path. */
public abstract class WebMvcPelteRelPlugin extends Plugin {

  protected WebMvcPelteRelPlugin(PluginWrapper wrapper) {
    super(wrapper);
  }

  protected abstract DispatcherServlet buildDispatcherServlet();

  public abstract String getContextPath();

  public DispatcherServlet getDispatcherServlet() {
    return buildDispatcherServlet();
  }
}
