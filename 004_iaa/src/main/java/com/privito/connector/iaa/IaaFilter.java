/*
 * Holds the single Name or Uid value that the filter translator extracts, which the account search
 * then looks up.
 */
package com.privito.connector.iaa;

public class IaaFilter {
	/**
	 * Null makes the account search throw an unsupported-operation error.
	 */
	public String bySaID;

	@Override
	public String toString() {
		return "IaaFilter{" +
				"bySaID='" + bySaID + '\'' +
				'}';
	}
}
