/*
 * Carries the one user id a search asks for, as set by the translator.
 */
package com.privito.connector.mfa;

public class MfaFilter {

    public String byUsername = null;

    @Override
    public String toString() {
        return "MfaFilter{" +
                "byUsername='" + byUsername + '\'' +
                '}';
    }
}
