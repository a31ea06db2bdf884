/*
 * Carries the one username value that CredMgmtFilterTranslator takes from an equals filter.
 */
package com.privito.connector.cred;

public class CredMgmtFilter {

    public String byUsername;

    @Override
    public String toString() {
        return "CredMgmtFilter{" +
                "byUsername='" + byUsername + '\'' +
                '}';
    }
}
