/*
 * Builds a Config from the web application's config.xml when the servlet context starts and stores
 * it as the context attribute "config"; if that fails, only the message is printed and no
 * attribute is set.
 */
package org.torneren.viewer;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class StartupListener implements ServletContextListener {
	public void contextInitialized(ServletContextEvent sce) {
		// Build path to configuration
		String filename = sce.getServletContext().getRealPath("config.xml");

		// Load configuration
		ServletContext sc = sce.getServletContext();
                
                try {
                	Config config = new Config(filename);
                	sc.setAttribute("config", config);
                } catch (Exception ex) {
                	System.out.println(ex.getMessage());
                }
	}

	public void contextDestroyed(ServletContextEvent sce) {
	}
}
