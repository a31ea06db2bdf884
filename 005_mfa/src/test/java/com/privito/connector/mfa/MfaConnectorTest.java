/*
 * Tests the MFA connector against the stub's /mfa path through one facade shared by all tests. A
 * second facade is built per test only for a server that fails. Accounts are keyed by userId,
 * mapped to Name, and carry a read-only mfaTokens string. Create on a user who already has tokens
 * keeps them, and for a new user it gives an empty list "[]". Delete removes the user so a later
 * search finds nothing. When every request gets a 500 status, create and delete both throw, unlike
 * the credential connector's create, which returns null.
 */
package com.privito.connector.mfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privito.stubs.StubServices;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;

import org.identityconnectors.framework.api.ConnectorFacade;
import org.identityconnectors.framework.api.ConnectorFacadeFactory;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.objects.AttributeInfo;
import org.identityconnectors.framework.common.objects.AttributeUtil;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.ObjectClassInfo;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.FilterBuilder;
import org.identityconnectors.test.common.TestHelpers;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MfaConnectorTest {

    private static HttpServer services;
    private static ConnectorFacade facade;

    @BeforeAll
    static void startServices() throws IOException {
        services = StubServices.start(0, "client", "secret");
        facade = facade("http://localhost:" + services.getAddress().getPort() + "/mfa");
    }

    @AfterAll
    static void stopServices() {
        services.stop(0);
    }

    private static ConnectorFacade facade(String serviceAddress) {
        MfaConfiguration configuration = new MfaConfiguration();
        configuration.setServiceAddress(serviceAddress);
        return ConnectorFacadeFactory.getInstance().newInstance(
                TestHelpers.createTestConfiguration(MfaConnector.class, configuration));
    }

    /**
     * Searches by Name, while the search test uses Uid; both resolve the same userId.
     */
    private static List<ConnectorObject> search(String userId) {
        return TestHelpers.searchToList(facade, ObjectClass.ACCOUNT, FilterBuilder.equalTo(new Name(userId)));
    }

    @Test
    void testChecksHealth() {
        facade.test();
    }

    @Test
    void schemaHasUserIdAndReadOnlyTokens() {
        ObjectClassInfo account = facade.schema().findObjectClassInfo(ObjectClass.ACCOUNT_NAME);
        AttributeInfo name = account.getAttributeInfo().stream().filter(info -> info.is(Name.NAME)).findFirst().get();
        AttributeInfo tokens = account.getAttributeInfo().stream().filter(info -> info.is("mfaTokens")).findFirst().get();
        assertEquals("userId", name.getNativeName());
        assertTrue(tokens.isReadable() && !tokens.isCreateable() && !tokens.isUpdateable());
    }

    @Test
    void searchGivesTokensOrNothingForUnknownUser() {
        List<ConnectorObject> found = TestHelpers.searchToList(facade, ObjectClass.ACCOUNT, FilterBuilder.equalTo(new Uid("bob")));
        // The Name comes back as the userId searched for, and mfaTokens is a string holding that
        // user's token data.
        assertEquals("bob", found.get(0).getName().getNameValue());
        assertTrue(AttributeUtil.getStringValue(found.get(0).getAttributeByName("mfaTokens")).contains("bob-key"));
        assertTrue(search("nobody").isEmpty());
    }

    @Test
    void createKeepsUserWithTokensAndCreatesOthers() {
        // A user the stub already holds with tokens keeps them after create; carol is new and ends
        // with the empty token list "[]".
        assertEquals(new Uid("alice"), facade.create(ObjectClass.ACCOUNT, Set.of(new Name("alice")), null));
        assertTrue(AttributeUtil.getStringValue(search("alice").get(0).getAttributeByName("mfaTokens")).contains("alice-phone"));
        assertEquals(new Uid("carol"), facade.create(ObjectClass.ACCOUNT, Set.of(new Name("carol")), null));
        assertEquals("[]", AttributeUtil.getStringValue(search("carol").get(0).getAttributeByName("mfaTokens")));
    }

    @Test
    void deleteRemovesUser() {
        // Create first so delete has a user to remove, then the search must come back empty.
        facade.create(ObjectClass.ACCOUNT, Set.of(new Name("dave")), null);
        facade.delete(ObjectClass.ACCOUNT, new Uid("dave"), null);
        assertTrue(search("dave").isEmpty());
    }

    @Test
    void createAndDeleteThrowWhenEveryAttemptFails() throws IOException {
        // Loopback server on a free port that answers 500 with no body (length -1) and closes each
        // exchange, so every request fails.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        try {
            ConnectorFacade failingFacade = facade("http://localhost:" + failing.getAddress().getPort());
            assertThrows(ConnectorException.class, () -> failingFacade.create(ObjectClass.ACCOUNT, Set.of(new Name("erin")), null));
            // Both operations must throw ConnectorException once every request fails.
            assertThrows(ConnectorException.class, () -> failingFacade.delete(ObjectClass.ACCOUNT, new Uid("erin"), null));
        } finally {
            failing.stop(0);
        }
    }

    @Test
    void createRejectsEmptyAttributesAndOtherObjectClass() {
        // An empty attribute set returns null, and the GROUP object class is rejected before any
        // request.
        assertNull(facade.create(ObjectClass.ACCOUNT, Set.of(), null));
        assertThrows(UnsupportedOperationException.class, () -> facade.create(ObjectClass.GROUP, Set.of(new Name("x")), null));
    }
}
