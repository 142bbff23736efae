package com.ixravio.careaware.service;

/**
 * A service that lists its transaction handlers itself instead of marking them {@code @Invocable}.
 */
public interface Service {
    Iterable<ServiceHandlerInfo> getHandlers();
}
