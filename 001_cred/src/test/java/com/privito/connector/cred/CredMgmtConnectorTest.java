/*
 * Tests the credential-management connector through ConnId facades against StubServices, an
 * in-process HTTP server started once for the whole class. Each call to facade(...) builds a new
 * configuration, so a test can point the service address, the OIDC token endpoint and the client
 * secret at good or bad targets without touching the others. The no-argument form uses the stub's
 * /cred and /oidc/token paths with the accepted secret. Create is expected to return the Name as
 * Uid on success. It is expected to return null, not throw, when the token is refused, when every
 * request fails or when no attributes are given.
 */
package com.privito.connector.cred;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privito.stubs.StubServices;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Set;

import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.framework.api.ConnectorFacade;
import org.identityconnectors.framework.api.ConnectorFacadeFactory;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeBuilder;
import org.identityconnectors.framework.common.objects.AttributeInfo;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.ObjectClassInfo;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.FilterBuilder;
import org.identityconnectors.test.common.TestHelpers;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CredMgmtConnectorTest {

    /**
     * Shared by every test and stopped once after all of them; address is the base URL built from
     * the port the server actually bound.
     */
    private static HttpServer services;
    private static String address;

    @BeforeAll
    static void startServices() throws IOException {
        // Port 0 lets the OS pick a free port; "client" and "secret" are the credentials the stub
        // accepts, and a facade built with any other secret gets no token.
        services = StubServices.start(0, "client", "secret");
        address = "http://localhost:" + services.getAddress().getPort();
    }

    @AfterAll
    static void stopServices() {
        services.stop(0);
    }

    /**
     * GuardedString keeps the secret encrypted in memory; the client id is fixed to the one the
     * stub accepts.
     */
    private static ConnectorFacade facade(String serviceAddress, String tokenEndpoint, String clientSecret) {
        CredMgmtConfiguration configuration = new CredMgmtConfiguration();
        configuration.setServiceAddress(serviceAddress);
        configuration.setOidcTokenEndpoint(tokenEndpoint);
        configuration.setOidcClientId("client");
        configuration.setOidcClientSecret(new GuardedString(clientSecret.toCharArray()));
        // TestHelpers wraps the connector class and configuration into an APIConfiguration, so the
        // facade runs the connector the way a host would.
        return ConnectorFacadeFactory.getInstance().newInstance(
                TestHelpers.createTestConfiguration(CredMgmtConnector.class, configuration));
    }

    private static ConnectorFacade facade() {
        return facade(address + "/cred", address + "/oidc/token", "secret");
    }

    /**
     * Holds all five schema attributes, so it satisfies every required one; title is the only
     * optional one, per the schema test.
     */
    private static Set<Attribute> account(String email) {
        return Set.of(new Name("jdoe"), AttributeBuilder.build("email", email), AttributeBuilder.build("title", "Dr"),
                AttributeBuilder.build("surname", "Doe"), AttributeBuilder.build("name", "John"));
    }

    @Test
    void testChecksHealthAndThrowsOnErrorStatus() {
        facade().test();
        // The /missing path is expected to answer an error status, so test() must surface it as a
        // ConnectorException; the empty token endpoint shows the health check does not need a
        // token.
        assertThrows(ConnectorException.class, () -> facade(address + "/missing", "", "secret").test());
    }

    @Test
    void schemaHasWriteOnlyAccount() {
        ObjectClassInfo account = facade().schema().findObjectClassInfo(ObjectClass.ACCOUNT_NAME);
        assertEquals(5, account.getAttributeInfo().size());
        // Every account attribute must be create-only, and required unless it is title; the
        // attribute name is passed as the failure message.
        for (AttributeInfo info : account.getAttributeInfo()) {
            assertTrue(info.isCreateable() && !info.isReadable() && !info.isUpdateable(), info.getName());
            assertEquals(!info.is("title"), info.isRequired(), info.getName());
        }
        AttributeInfo name = account.getAttributeInfo().stream().filter(info -> info.is(Name.NAME)).findFirst().get();
        assertEquals("userId", name.getNativeName());
    }

    @Test
    void createSendsNotificationWithToken() {
        assertEquals(new Uid("jdoe"), facade().create(ObjectClass.ACCOUNT, account("jdoe@example.org"), null));
    }

    @Test
    void createReturnsNullWhenTokenIsRefused() {
        // wrong client secret: no token, so the notification gets 401
        assertNull(facade(address + "/cred", address + "/oidc/token", "wrong").create(ObjectClass.ACCOUNT, account("jdoe@example.org"), null));
    }

    @Test
    void createReturnsNullWhenEveryAttemptFails() throws IOException {
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        try {
            String failingAddress = "http://localhost:" + failing.getAddress().getPort();
            // Both the service and the token endpoint point at the always-500 server, so the token
            // request and the notification both fail, yet create returns null instead of throwing.
            assertNull(facade(failingAddress, failingAddress, "secret").create(ObjectClass.ACCOUNT, account("jdoe@example.org"), null));
        } finally {
            failing.stop(0);
        }
    }

    @Test
    void createRejectsEmptyAttributesAndOtherObjectClass() {
        // An empty attribute set sends nothing and gives null, while a non-account object class is
        // rejected outright.
        assertNull(facade().create(ObjectClass.ACCOUNT, Set.of(), null));
        assertThrows(UnsupportedOperationException.class, () -> facade().create(ObjectClass.GROUP, account("jdoe@example.org"), null));
    }

    @Test
    void filterTranslatorTakesPositiveEqualityOnNameOrUid() {
        CredMgmtFilterTranslator translator = new CredMgmtFilterTranslator();
        // Equality on Name or on Uid both become a query by username; a negated filter or equality
        // on any other attribute gives an empty list, meaning no usable query.
        assertEquals("jdoe", translator.translate(FilterBuilder.equalTo(new Name("jdoe"))).get(0).byUsername);
        assertEquals("jdoe", translator.translate(FilterBuilder.equalTo(new Uid("jdoe"))).get(0).byUsername);
        assertTrue(translator.translate(FilterBuilder.not(FilterBuilder.equalTo(new Name("jdoe")))).isEmpty());
        assertTrue(translator.translate(FilterBuilder.equalTo(AttributeBuilder.build("email", "x"))).isEmpty());
    }
}
