package com.privito.connector.iaa;

import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.AbstractFilterTranslator;
import org.identityconnectors.framework.common.objects.filter.EqualsFilter;

/**
 * Translate the incoming filter for __NAME__ or __UID__ to reasonable iaa query filter
 */
public class IaaFilterTranslator extends AbstractFilterTranslator<IaaFilter> {
	private static final Log LOG = Log.getLog(IaaFilterTranslator.class);

	/**
	 * Returning null drops the filter, so executeQuery receives no query and returns nothing.
	 */
	@Override
	protected IaaFilter createEqualsExpression(EqualsFilter filter, boolean not) {
		// negated filters are not supported
		if (not) {
			return null;
		}
		Attribute attr = filter.getAttribute();
		// name or uid with a value must be present
		if ((Name.NAME.equals(attr.getName())
				|| Uid.NAME.equals(attr.getName())) && attr.getValue() != null && attr.getValue().get(0) != null) {
			IaaFilter iaaFilter = new IaaFilter();
			iaaFilter.bySaID = String.valueOf(attr.getValue().get(0));
			return iaaFilter;
		}
		return null;
	}

}
