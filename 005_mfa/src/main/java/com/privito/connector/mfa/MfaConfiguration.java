/*
 * Connector configuration that adds nothing to the inherited REST settings.
 */
package com.privito.connector.mfa;

import com.evolveum.polygon.rest.AbstractRestConfiguration;

public class MfaConfiguration extends AbstractRestConfiguration {

}
