package com.privito.example;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.IOException;
import java.nio.file.Path;

import org.identityconnectors.framework.common.objects.ObjectClass;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Each connector jar built by the modules before this one loads as a ConnId bundle and runs.
 */
class BundleLoadTest {

    @ParameterizedTest
    @ValueSource(strings = {"cred", "fidoproxy", "iaa", "mfa"})
    void bundleLoadsThroughLocalManager(String connector) throws IOException {
        assertNotNull(ConnectorExample.facade(Path.of(connector + ".properties")).schema()
                .findObjectClassInfo(ObjectClass.ACCOUNT_NAME));
    }
}
