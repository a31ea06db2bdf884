/*
 * Tests the fidoproxy connector through one facade that all tests share, built once against the
 * stub server's /fido/user and /fido/health paths. The server and the facade both live for the
 * whole class, so users created in one test stay visible to the next. Each test therefore works on
 * its own uids and usernames and never relies on another test's data. The helpers wrap the facade:
 * create adds the Name as the uid to the user attributes, and search looks a user up by Uid
 * equality.
 */
package com.privito.connector.fidoproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privito.stubs.StubServices;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.identityconnectors.framework.api.ConnectorFacade;
import org.identityconnectors.framework.api.ConnectorFacadeFactory;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeBuilder;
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

class FidoproxyConnectorTest {

    private static HttpServer services;
    private static ConnectorFacade facade;

    @BeforeAll
    static void startServices() throws IOException {
        services = StubServices.start(0, "client", "secret");
        String address = "http://localhost:" + services.getAddress().getPort();
        FidoproxyConfiguration configuration = new FidoproxyConfiguration();
        configuration.setUserUrl(address + "/fido/user");
        configuration.setHealthUrl(address + "/fido/health");
        facade = ConnectorFacadeFactory.getInstance().newInstance(
                TestHelpers.createTestConfiguration(FidoproxyConnector.class, configuration));
    }

    @AfterAll
    static void stopServices() {
        services.stop(0);
    }

    /**
     * Builds the attributes without a Name; enabled is a Boolean so it matches the schema's only
     * non-String type.
     */
    private static Set<Attribute> user(String displayName, String username) {
        return Set.of(AttributeBuilder.build("displayName", displayName), AttributeBuilder.build("username", username),
                AttributeBuilder.build("enabled", true));
    }

    private static Uid create(String uid, String username) {
        // Set.of gives an immutable set, so it is copied into a HashSet before the Name is added;
        // e.g. create("c1", "carol") sends displayName c1, username carol, enabled true and Name
        // c1.
        Set<Attribute> attributes = new HashSet<>(user(uid, username));
        attributes.add(new Name(uid));
        return facade.create(ObjectClass.ACCOUNT, attributes, null);
    }

    private static List<ConnectorObject> search(String uid) {
        return TestHelpers.searchToList(facade, ObjectClass.ACCOUNT, FilterBuilder.equalTo(new Uid(uid)));
    }

    @Test
    void testChecksHealth() {
        facade.test();
    }

    @Test
    void schemaMapsNameToIcryptoUidAndEnabledToBoolean() {
        ObjectClassInfo account = facade.schema().findObjectClassInfo(ObjectClass.ACCOUNT_NAME);
        // Four attributes: enabled is Boolean, every other one is String, and the Name maps to the
        // native field icryptoUid.
        assertEquals(4, account.getAttributeInfo().size());
        account.getAttributeInfo().forEach(info -> assertEquals(info.is("enabled") ? Boolean.class : String.class, info.getType()));
        assertTrue(account.getAttributeInfo().stream().anyMatch(info -> info.is(Name.NAME) && "icryptoUid".equals(info.getNativeName())));
    }

    @Test
    void createThenSearchGivesTheUser() {
        // Create returns the given Name as Uid, and a search by that Uid gives the same value back
        // as both Uid and Name, with username and enabled as sent.
        assertEquals(new Uid("c1"), create("c1", "carol"));
        ConnectorObject found = search("c1").get(0);
        assertEquals("c1", found.getUid().getUidValue());
        assertEquals("c1", found.getName().getNameValue());
        assertEquals("carol", AttributeUtil.getStringValue(found.getAttributeByName("username")));
        assertEquals(true, AttributeUtil.getBooleanValue(found.getAttributeByName("enabled")));
    }

    @Test
    void createReturnsUidWhenUsernameAlreadyExists() {
        create("d1", "dave");
        // A second user with an existing username still gets its Uid back, but the search finds
        // nothing, so the duplicate was not stored.
        assertEquals(new Uid("d2"), create("d2", "dave"));
        assertTrue(search("d2").isEmpty());
    }

    @Test
    void updateSendsGivenUid() {
        create("e1", "erin");
        // Update with a new username keeps the Uid it was given, and the user is still found
        // exactly once.
        assertEquals(new Uid("e1"), facade.update(ObjectClass.ACCOUNT, new Uid("e1"), user("Erin", "erin2"), null));
        assertEquals(1, search("e1").size());
    }

    @Test
    void deleteRemovesUserAndThrowsWhenEveryAttemptFails() {
        create("f1", "frank");
        facade.delete(ObjectClass.ACCOUNT, new Uid("f1"), null);
        // The user is already gone, so the second delete must fail and throw ConnectorException
        // instead of passing silently.
        assertThrows(ConnectorException.class, () -> facade.delete(ObjectClass.ACCOUNT, new Uid("f1"), null));
    }

    @Test
    void rejectsOtherObjectClassAndSendsNothingForEmptyAttributes() {
        // A non-account object class is rejected, while an empty attribute set sends nothing and
        // gives null.
        assertThrows(UnsupportedOperationException.class, () -> facade.create(ObjectClass.GROUP, user("G", "g"), null));
        assertNull(facade.create(ObjectClass.ACCOUNT, Set.of(), null));
    }
}
