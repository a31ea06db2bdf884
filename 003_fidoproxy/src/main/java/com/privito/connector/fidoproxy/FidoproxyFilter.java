/*
 * Holds the one Uid value that a search may filter by.
 */
package com.privito.connector.fidoproxy;

public class FidoproxyFilter {
    public String byUid;

    @Override
    public String toString() {
        return "FidoproxyFilter{" +
                "byUid='" + byUid + '\'' +
                '}';
    }
}
