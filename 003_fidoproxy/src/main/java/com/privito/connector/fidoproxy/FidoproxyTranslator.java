/*
 * Turns only a positive equality on Uid into a FidoproxyFilter that carries the first value as a
 * string. Negated filters, other attributes and missing values yield null, and the connector
 * answers a null query with no results.
 */
package com.privito.connector.fidoproxy;

import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.AbstractFilterTranslator;
import org.identityconnectors.framework.common.objects.filter.EqualsFilter;

public class FidoproxyTranslator extends AbstractFilterTranslator<FidoproxyFilter> {

    @Override
    protected FidoproxyFilter createEqualsExpression(EqualsFilter filter, boolean not) {
        if (not) {
            return null;
        }

        Attribute attr = filter.getAttribute();
        if (Uid.NAME.equals(attr.getName()) && attr.getValue() != null && attr.getValue().get(0) != null) {
            FidoproxyFilter fidoproxyFilter = new FidoproxyFilter();
            // String.valueOf converts non-string values, and any values after the first are
            // ignored.
            fidoproxyFilter.byUid = String.valueOf(attr.getValue().get(0));
            return fidoproxyFilter;
        }
        return null;
    }
}
