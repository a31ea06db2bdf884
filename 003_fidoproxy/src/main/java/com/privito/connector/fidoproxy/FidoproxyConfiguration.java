/*
 * Holds two endpoint URLs on top of the inherited REST settings: the user URL that the connector
 * extends with "/" and a uid for reads and deletes and posts to for writes, and the health URL
 * that its test sends a GET to.
 */
package com.privito.connector.fidoproxy;

import com.evolveum.polygon.rest.AbstractRestConfiguration;

import org.identityconnectors.framework.spi.ConfigurationProperty;

public class FidoproxyConfiguration extends AbstractRestConfiguration {

    private String userUrl;
    private String healthUrl;

    @ConfigurationProperty(
            displayMessageKey = "fidoproxy.config.userUrl",
            helpMessageKey = "fidoproxy.config.userUrl.help")
    public String getUserUrl() {
        return userUrl;
    }

    public void setUserUrl(String userUrl) {
        this.userUrl = userUrl;
    }
    @ConfigurationProperty(
            displayMessageKey = "fidoproxy.config.healthUrl",
            helpMessageKey = "fidoproxy.config.healthUrl.help")
    public String getHealthUrl() {
        return healthUrl;
    }

    public void setHealthUrl(String healthUrl) {
        this.healthUrl = healthUrl;
    }
}
