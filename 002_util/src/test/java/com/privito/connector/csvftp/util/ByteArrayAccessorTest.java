/*
 * Checks that a ByteArrayAccessor handed to GuardedByteArray.access keeps the clear bytes, so
 * getValue returns the wrapped array's contents.
 */
package com.privito.connector.csvftp.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.identityconnectors.common.security.GuardedByteArray;
import org.junit.jupiter.api.Test;

class ByteArrayAccessorTest {

    @Test
    void valueHoldsClearBytesAfterAccess() {
        ByteArrayAccessor accessor = new ByteArrayAccessor();
        new GuardedByteArray(new byte[] {1, 2, 3}).access(accessor);
        assertArrayEquals(new byte[] {1, 2, 3}, accessor.getValue());
    }
}
