/*
 * Turns on Spring MVC configuration for the plugin's child web context.
 */
package org.pelterel.tenant;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

@Configuration
@EnableWebMvc
public class SpringConfiguration {}
