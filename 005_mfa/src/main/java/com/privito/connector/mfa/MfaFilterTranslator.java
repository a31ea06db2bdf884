/*
 * Turns a framework search filter into an MfaFilter, handling only a non-negated equality on Name
 * or Uid. Every other case here returns null, which leaves the connector with no query to run.
 */
package com.privito.connector.mfa;

import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.AbstractFilterTranslator;
import org.identityconnectors.framework.common.objects.filter.EqualsFilter;

public class MfaFilterTranslator extends AbstractFilterTranslator<MfaFilter> {

    private static final Log LOG = Log.getLog(MfaFilterTranslator.class);

    @Override
    protected MfaFilter createEqualsExpression(EqualsFilter filter, boolean not) {
        if (not) {    //Negated filters not supported
            return null;
        }

        Attribute attr = filter.getAttribute();

        // Name and Uid both hold the user id in this connector, so either one gives the same
        // lookup.
        if (!(Name.NAME.equals(attr.getName()) || Uid.NAME.equals(attr.getName()))) {
            return null;
        }

        if (attr.getValue() == null || attr.getValue().get(0) == null) {
            return null;
        }

        MfaFilter mfaFilter = new MfaFilter();
        // Only the first value is used, so an equality on Name with value "u1" gives byUsername
        // "u1", and a value that is not a string becomes its text form.
        mfaFilter.byUsername = String.valueOf(attr.getValue().get(0));

        return mfaFilter;
    }

}
