package com.privito.connector.csvftp.util;

import org.identityconnectors.common.security.GuardedByteArray;

public class ByteArrayAccessor implements GuardedByteArray.Accessor{
    private byte[] value;


    @Override
    public void access(byte[] bytes) {
        // Keeps the passed array reference itself, without copying it.
        this.value = bytes;
    }

    public byte[] getValue() {
        return this.value;
    }
}
