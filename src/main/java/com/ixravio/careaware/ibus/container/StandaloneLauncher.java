/*
 * Starts an IBus container as a standalone process. main builds a launcher and calls launch, which
 * installs an uncaught-exception handler and a shutdown hook, fills in default logging properties
 * and, when a tenant key is configured, starts a single-tenant config cache. launch then builds
 * and starts the container with that cache, which may be null. The shutdown hook stops the
 * container through shutdown.
 */
package com.ixravio.careaware.ibus.container;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.core.tenant.TenantContext;
import com.ixravio.careaware.ibus.service.annotation.inject.ContainerName;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;
import com.ixravio.ibus.tenant.api.TenantConfigCache;
import com.ixravio.ibus.tenant.cache.SingleTenantConfigCache;

public class StandaloneLauncher {
	private static final I18N I18N = I18NFactory.createI18N(StandaloneLauncher.class);
	
	private DockerIBusContainer container;
	private TenantConfigCache tenantConfigCache;
	
	public static void main(String[] args) {
		try {
			StandaloneLauncher launcher = new StandaloneLauncher();
			launcher.launch();
			// A thread joining itself never returns, so the main thread stays parked until the JVM
			// exits through System.exit or a signal.
			Thread.currentThread().join();
		} catch (Exception e) {
			I18N.error("error.main.thread.exception", "Main thread throw an exception", e);
			// Any exception from launch ends the process with status -1.
			System.exit(-1);
		}
	}
	
	public void launch() throws Exception{
		// add exception handler
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> I18N.error("error.uncaught.thread.exception", "Thread={0} threw an uncaught exception", e, t.getName()));

		// set shutdown hook for SIGTERM
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            I18N.log("log.mainLauncher.shutdownHook", "Executing StandaloneLauncher shutdown hook");
            StandaloneLauncher.this.shutdown();
		}));

		// set injector
		ObjectLoader loader = ContainerLoader.loadConfiguration();
		
		// Defaults are set only when no value was supplied, so -D values given at startup take
		// precedence.
		if(System.getProperty("com.ixravio.edc.logging.maxlogfilesize") == null) {
			System.setProperty("com.ixravio.edc.logging.maxlogfilesize", "50");
		}
		if(System.getProperty("com.ixravio.edc.logging.maxfilenumber") == null) {
			System.setProperty("com.ixravio.edc.logging.maxfilenumber", "3");
		}
		
		if(System.getProperty("com.ixravio.edc.logging.filenameprefix") == null) {
			System.setProperty("com.ixravio.edc.logging.filenameprefix", loader.getByAnnotation(ContainerName.class));
		}

		// Without a non-blank tenant key, tenantConfigCache stays null and the container is built
		// without any tenant listener.
		if (IBusUtils.isBlank(System.getProperty("ibus.tenant.key")) == false) {
			String tenantKey = System.getProperty("ibus.tenant.key");
			TenantContext.Advanced.setKey(tenantKey);
			tenantConfigCache = loader.get(SingleTenantConfigCache.class);
			// Binding the started cache lets later lookups of TenantConfigCache through the
			// loader, including container construction, receive this same instance.
			loader.bind(TenantConfigCache.class, tenantConfigCache);
			// parseBoolean returns false for a missing property or any value other than "true"
			// (ignoring case).
			boolean includeMillenniumConfig = Boolean.parseBoolean(System.getProperty("ibus.includeMillenniumConfig"));
			tenantConfigCache.includeMillenniumConfig(includeMillenniumConfig).start();
		}
		
		container = ContainerLoader.getContainer(loader, new ContainerStatusBuilder(), new ContainerLoader.ContainerBuilder(), tenantConfigCache);
		container.start();
	}

    public void shutdown()
    {
    	// The container is still null if the hook fires before launch assigned it, for example
    	// after launch failed.
    	if(container == null) {

    		return;
    	}

        long startTime = System.currentTimeMillis();
        I18N.log("log.mainLauncher.shutdown", "executing StandaloneLauncher shutdown");

        container.stop();

        // Elapsed milliseconds are divided by 1000.0 to give fractional seconds, e.g. 2500 ms
        // gives 2.5.
        double endTime = (System.currentTimeMillis() - startTime) / 1000.0;
        I18N.log("log.mainLauncher.status", "StandaloneLauncher stopped in {0} seconds", endTime);
    }
}
