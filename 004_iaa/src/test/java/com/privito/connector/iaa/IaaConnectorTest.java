/*
 * Tests the IAA connector, which only looks people up: its facade gets a service address, an
 * ivUser and a test ID number, and test() looks up that number. Search by Name or by Uid gives an
 * account whose iaaData attribute holds the service's record as one string. Create sends nothing
 * new; it only confirms that the person exists and returns the number as the Uid. Delete does
 * nothing for accounts. The facade(String) helper lets one test aim the same settings at an
 * address that fails.
 */
package com.privito.connector.iaa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privito.stubs.StubServices;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.identityconnectors.framework.api.ConnectorFacade;
import org.identityconnectors.framework.api.ConnectorFacadeFactory;
import org.identityconnectors.framework.common.exceptions.AlreadyExistsException;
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

class IaaConnectorTest {

    private static HttpServer services;
    private static ConnectorFacade facade;

    @BeforeAll
    static void startServices() throws IOException {
        services = StubServices.start(0, "client", "secret");
        facade = facade("http://localhost:" + services.getAddress().getPort() + "/iaa");
    }

    @AfterAll
    static void stopServices() {
        services.stop(0);
    }

    /**
     * Takes the address as a parameter so the failure test can build a second facade on
     * /iaa/missing with the same ivUser and test ID number.
     */
    private static ConnectorFacade facade(String serviceAddress) {
        IaaConfiguration configuration = new IaaConfiguration();
        configuration.setServiceAddress(serviceAddress);
        configuration.setIvUser("idm");
        // The number that test() looks up; the stub must know it for the health check to pass.
        configuration.setTestIdNumber("8001015009087");
        return ConnectorFacadeFactory.getInstance().newInstance(
                TestHelpers.createTestConfiguration(IaaConnector.class, configuration));
    }

    @Test
    void testLooksUpTestIdNumber() {
        facade.test();
    }

    @Test
    void schemaHasSaIdAndReadOnlyIaaData() {
        ObjectClassInfo account = facade.schema().findObjectClassInfo(ObjectClass.ACCOUNT_NAME);
        AttributeInfo name = account.getAttributeInfo().stream().filter(info -> info.is(Name.NAME)).findFirst().get();
        AttributeInfo data = account.getAttributeInfo().stream().filter(info -> info.is("iaaData")).findFirst().get();
        assertEquals("saID", name.getNativeName());
        // iaaData is read-only: readable but neither createable nor updateable, since the data
        // comes only from the service.
        assertTrue(data.isReadable() && !data.isCreateable() && !data.isUpdateable());
    }

    @Test
    void searchByNameOrUidGivesIaaData() {
        List<ConnectorObject> byName = TestHelpers.searchToList(facade, ObjectClass.ACCOUNT, FilterBuilder.equalTo(new Name("8001015009087")));
        // A search by Name gives an object whose Uid is the same number that was searched for.
        assertEquals("8001015009087", byName.get(0).getUid().getUidValue());
        assertTrue(AttributeUtil.getStringValue(byName.get(0).getAttributeByName("iaaData")).contains("Thandi"));
        // A search by Uid also works with a key of a different form, not just an ID number.
        List<ConnectorObject> byUid = TestHelpers.searchToList(facade, ObjectClass.ACCOUNT, FilterBuilder.equalTo(new Uid("P1000002")));
        assertTrue(AttributeUtil.getStringValue(byUid.get(0).getAttributeByName("iaaData")).contains("Johan"));
        // An unknown number gives an empty result rather than an exception.
        assertTrue(TestHelpers.searchToList(facade, ObjectClass.ACCOUNT, FilterBuilder.equalTo(new Name("0000"))).isEmpty());
    }

    @Test
    void createReturnsUidOnlyForExistingPerson() {
        assertEquals(new Uid("7505055800082"), facade.create(ObjectClass.ACCOUNT, Set.of(new Name("7505055800082")), null));
        // A number the service does not know throws AlreadyExistsException, and an empty set gives
        // null without any request.
        assertThrows(AlreadyExistsException.class, () -> facade.create(ObjectClass.ACCOUNT, Set.of(new Name("0000")), null));
        assertNull(facade.create(ObjectClass.ACCOUNT, Set.of(), null));
    }

    @Test
    void searchAndCreateThrowWhenServiceFails() {
        ConnectorFacade failing = facade("http://localhost:" + services.getAddress().getPort() + "/iaa/missing");
        assertThrows(ConnectorException.class, () -> TestHelpers.searchToList(failing, ObjectClass.ACCOUNT, FilterBuilder.equalTo(new Name("8001015009087"))));
        // AlreadyExistsException is itself a ConnectorException, so assertThrows alone would pass
        // on it; comparing getClass requires a plain ConnectorException when the service fails.
        assertEquals(ConnectorException.class, assertThrows(ConnectorException.class,
                () -> failing.create(ObjectClass.ACCOUNT, Set.of(new Name("8001015009087")), null)).getClass());
    }

    @Test
    void deleteDoesNothingForAccountsAndRejectsOtherObjectClass() {
        // Deleting an account returns without error even though the person stays; another object
        // class is rejected.
        facade.delete(ObjectClass.ACCOUNT, new Uid("7505055800082"), null);
        assertThrows(UnsupportedOperationException.class, () -> facade.delete(ObjectClass.GROUP, new Uid("7505055800082"), null));
    }
}
