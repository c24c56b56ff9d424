package com.fenreren.microej.mpp;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the plug-in: gives access to its preference store and bundle, and logs to the
 * Eclipse error log.
 */
public class Activator extends AbstractUIPlugin {

	private static Activator plugin;

	/**
	 * Returns the shared instance, set while the bundle is active.
	 */
	public static Activator getDefault() {
		return plugin;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		// The superclass saves the preference store, and with it the one-shot flag.
		super.stop(context);
	}

	public void logInfo(String message) {
		getLog().info(message);
	}

	public void logError(String message) {
		getLog().error(message);
	}

	public void logError(String message, Throwable e) {
		getLog().error(message, e);
	}
}
