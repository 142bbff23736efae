/*
 * Ties a Docker container to a tenant configuration cache so that it reacts to tenant changes
 * while running. The constructor registers the container as a change listener when a cache is
 * supplied. Update events rebuild the JDBC connection pools from the previous and new tenant
 * configuration, and remove events end the JVM.
 */
package com.ixravio.careaware.ibus.container;

import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;
import com.ixravio.ibus.tenant.api.TenantConfigCache;

import java.time.Duration;

public class SingleTenantIBusContainer extends DockerIBusContainer implements TenantConfigCache.TenantConfigChangeListener{
	
	private static final I18N I18N = I18NFactory.createI18N(SingleTenantIBusContainer.class);
	
	public SingleTenantIBusContainer(Duration startupTimeout, ObjectLoader loader, ContainerStatusBuilder statusBuilder, 
			Duration statusLogInterval, Duration statusLogIntervalNoChange, int maxContainerInitThreads, TenantConfigCache tenantConfigCache) {
		super(startupTimeout, loader, statusBuilder, statusLogInterval, statusLogIntervalNoChange, maxContainerInitThreads);
		// With a null cache no listener is registered, so this container never reacts to tenant
		// changes.
		if (tenantConfigCache != null) {
			tenantConfigCache.registerChangeListener(this);
		}
	}		

	@Override
	public void onTenantConfigChange(TenantConfigCache.ChangeEvent changeEvent) throws Exception {
		// Event types other than UPDATE and REMOVE match no case and are ignored.
		switch (changeEvent.getType()) {
			case UPDATE:
				I18N.log("log.tenant.updated", "Tenant {0} has been updated.", changeEvent.getShortName());				
				updateJDBCConnectionPools(changeEvent.getPreviousTenantConfig(), changeEvent.getNewTenantConfig());
				break;
	 		case REMOVE:
	 			I18N.log("log.tenant.removed", "Tenant {0} has been removed. Exiting...", changeEvent.getShortName());
	 			// Ends the whole process with status 0, which also runs any registered JVM
	 			// shutdown hooks.
	 			System.exit(0);
		}
	}
}
