/*
 * Turns framework search filters into a CredMgmtFilter holding one username. Only a non-negated
 * equals on Uid or Name with a non-null first value is translated. Every other shape returns null,
 * which tells AbstractFilterTranslator the filter was not translated.
 */
package com.privito.connector.cred;

import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.AbstractFilterTranslator;
import org.identityconnectors.framework.common.objects.filter.EqualsFilter;

public class CredMgmtFilterTranslator extends AbstractFilterTranslator<CredMgmtFilter> {

    private static final Log LOG = Log.getLog(CredMgmtFilterTranslator.class);

    @Override
    protected CredMgmtFilter createEqualsExpression(EqualsFilter filter, boolean not) {
        // A negated equals cannot be expressed as a single username, so it is left untranslated.
        if (not) {
            return null;
        }
        Attribute attr = filter.getAttribute();
        // Uid and Name both map to the same username field.
        if (!(Uid.NAME.equals(attr.getName()) || Name.NAME.equals(attr.getName()))
                || attr.getValue() == null || attr.getValue().get(0) == null) {
            return null;
        }
        CredMgmtFilter credMgmtFilter = new CredMgmtFilter();
        // Only the first value is used, turned into text with String.valueOf; a value of 42, for
        // example, becomes "42".
        credMgmtFilter.byUsername = String.valueOf(attr.getValue().get(0));
        return credMgmtFilter;
    }

}
