package com.core.aiv;

import org.springframework.context.ApplicationContext;

/**
 * Stand-in for the host platform's GetBean, which the host supplies at run time. It only holds
 * what the host sets before it calls the connector.
 */
public class GetBean {
	public static ApplicationContext context;
	/** The host's repository folder, which holds econfig/. */
	public static String REPOSITORYLOCATION_PATH;
}
