package com.privito.connector.csvftp.util;

import org.identityconnectors.common.security.GuardedByteArray;

public class ByteArrayAccessor implements GuardedByteArray.Accessor{
    private byte[] value;


    @Override
    public void access(byte[] bytes) {
        // Keeps a copy, because the framework clears the passed array once access returns.
        this.value = bytes.clone();
    }

    public byte[] getValue() {
        return this.value;
    }
}
