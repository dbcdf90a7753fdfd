package org.pelterel.plugin;

import org.pf4j.PluginManager;
import org.springframework.context.ApplicationContext;

/** Stand-in of the host API: the host's plugin manager and the host context it serves. */
public interface PelteRelPluginManagerInterface extends PluginManager {

  ApplicationContext getApplicationContext();
}
