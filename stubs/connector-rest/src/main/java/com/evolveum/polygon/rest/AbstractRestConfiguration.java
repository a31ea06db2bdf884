/*
 * Stand-in for AbstractRestConfiguration of com.evolveum.polygon:connector-rest, which no reachable
 * registry serves. It holds only what the connectors of this project use: the service address.
 */
package com.evolveum.polygon.rest;

import org.identityconnectors.framework.spi.AbstractConfiguration;

public abstract class AbstractRestConfiguration extends AbstractConfiguration {

    private String serviceAddress;

    public String getServiceAddress() {
        return serviceAddress;
    }

    public void setServiceAddress(String serviceAddress) {
        this.serviceAddress = serviceAddress;
    }

    @Override
    public void validate() {
    }
}
