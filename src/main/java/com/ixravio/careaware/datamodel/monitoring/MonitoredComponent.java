/*
 * Components write their status into the given report builder and may throw.
 */
package com.ixravio.careaware.datamodel.monitoring;

public interface MonitoredComponent {
    void status(ComponentReport.Builder report) throws Exception;
}
