/*
 * Holds the settings this connector needs on top of the inherited REST settings: the OAuth token
 * endpoint and the client id and secret used to get a token with the client-credentials grant.
 * Each getter carries a ConfigurationProperty annotation with display and help message keys, which
 * is how the framework shows and sets these fields through the matching setters. The connector
 * reads these values each time it fetches a token.
 */
package com.privito.connector.cred;

import com.evolveum.polygon.rest.AbstractRestConfiguration;

import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.framework.spi.ConfigurationProperty;

public class CredMgmtConfiguration extends AbstractRestConfiguration {

    private String oidcTokenEndpoint = "https://auth-server.example/oxauth/restv1/token";
    private String oidcClientId = "YOUR_OIDC_CLIENT_ID";
    /**
     * Has no default, so it stays null until configured. The connector calls access on it for
     * every token request, so it must be set before any create.
     */
    private GuardedString oidcClientSecret;

    @ConfigurationProperty(displayMessageKey = "cred.config.oidcTokenEndpoint",
            helpMessageKey = "cred.config.oidcTokenEndpoint.help")
    public String getOidcTokenEndpoint() {
        return this.oidcTokenEndpoint;
    }

    public void setOidcTokenEndpoint(String oidcTokenEndpoint) {
        this.oidcTokenEndpoint = oidcTokenEndpoint;
    }

    @ConfigurationProperty(displayMessageKey = "cred.config.oidcClientId",
            helpMessageKey = "cred.config.oidcClientId.help")
    public String getOidcClientId() {
        return this.oidcClientId;
    }

    public void setOidcClientId(String oidcClientId) {
        this.oidcClientId = oidcClientId;
    }

    @ConfigurationProperty(displayMessageKey = "cred.config.oidcClientSecret",
            helpMessageKey = "cred.config.oidcClientSecret.help")
    public GuardedString getOidcClientSecret() {
        return this.oidcClientSecret;
    }

    public void setOidcClientSecret(GuardedString oidcClientSecret) {
        this.oidcClientSecret = oidcClientSecret;
    }
}
