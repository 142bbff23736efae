// Stand-in for the maker's authorization service (the service class DefaultConfigurations names).
package com.ixravio.careaware.service.authorization;

import com.ixravio.careaware.ibus.service.IBusService;

/**
 * A plain service: it starts and stops with its container and offers no transactions.
 */
public class AuthorizationService extends IBusService {
}
