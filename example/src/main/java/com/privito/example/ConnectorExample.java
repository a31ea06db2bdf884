/*
 * Runs one connector operation from the command line the way a host would. main builds a facade
 * from the settings file in args[0] and dispatches on the operation name in args[1]. Every later
 * argument is a value for that operation. facade(Path) loads the bundle jar and fills the
 * connector's configuration properties from the settings file; BundleLoadTest calls it too.
 * attributes() reads the connector's schema on each call so that values given as text get the type
 * the schema declares.
 */
package com.privito.example;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.identityconnectors.common.logging.Log;
import org.identityconnectors.common.logging.impl.JDKLogger;
import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.framework.api.APIConfiguration;
import org.identityconnectors.framework.api.ConfigurationProperties;
import org.identityconnectors.framework.api.ConnectorFacade;
import org.identityconnectors.framework.api.ConnectorFacadeFactory;
import org.identityconnectors.framework.api.ConnectorInfo;
import org.identityconnectors.framework.api.ConnectorInfoManagerFactory;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeBuilder;
import org.identityconnectors.framework.common.objects.AttributeInfo;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.ObjectClassInfo;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.FilterBuilder;

/**
 * Does the identity manager's part for one connector: loads its bundle jar through ConnId's local
 * ConnectorInfoManager, sets its configuration from a settings file and runs one operation.
 * <p>
 * Usage: ConnectorExample settings-file test | schema | create name=value... |
 * update uid name=value... | delete uid | search name=value
 * <p>
 * The settings file names the bundle jar (bundle=, relative to the file) and holds the connector's
 * configuration properties.
 */
public final class ConnectorExample {

    /**
     * Only static methods; no instances.
     */
    private ConnectorExample() {
    }

    public static void main(String[] args) throws IOException {
        // The framework's own logging goes to java.util.logging, which prints warnings and up.
        System.setProperty(Log.LOGSPI_PROP, JDKLogger.class.getName());
        // At least two arguments are needed; with fewer, indexing args or taking the sublist
        // throws before any operation runs.
        ConnectorFacade facade = facade(Path.of(args[0]));
        // The values after the operation name, e.g. "cred.properties update u1 title=Dr" gives
        // [u1, title=Dr].
        List<String> values = Arrays.asList(args).subList(2, args.length);
        switch (args[1]) {
            case "test":
                facade.test();
                System.out.println("Test passed");
                break;
            case "schema":
                // Prints each object class and then its attributes, indented by two spaces.
                for (ObjectClassInfo objectClass : facade.schema().getObjectClassInfo()) {
                    System.out.println(objectClass.getType());
                    objectClass.getAttributeInfo().forEach(attribute -> System.out.println("  " + attribute));
                }
                break;
            case "create":
                System.out.println("Uid: " + facade.create(ObjectClass.ACCOUNT, attributes(facade, values), null));
                break;
            case "update":
                // The first value is the Uid, and the remaining pairs become the attributes to
                // update.
                Uid uid = new Uid(values.get(0));
                System.out.println("Uid: " + facade.update(ObjectClass.ACCOUNT, uid, attributes(facade, values.subList(1, values.size())), null));
                break;
            case "delete":
                facade.delete(ObjectClass.ACCOUNT, new Uid(values.get(0)), null);
                System.out.println("Deleted " + values.get(0));
                break;
            case "search":
                // Uses a single name=value pair as the equality filter; with no pair, next()
                // throws NoSuchElementException.
                Attribute equality = attributes(facade, values).iterator().next();
                facade.search(ObjectClass.ACCOUNT, FilterBuilder.equalTo(equality), object -> {
                    object.getAttributes().forEach(attribute -> System.out.println(attribute.getName() + " = " + attribute.getValue()));
                    // Returning true tells the framework to keep delivering results.
                    return true;
                }, null);
                break;
            default:
                throw new IllegalArgumentException("Unknown operation " + args[1]);
        }
    }

    /**
     * Loads the bundle that the settings file names and builds its facade, as the host does.
     */
    public static ConnectorFacade facade(Path settingsFile) throws IOException {
        Properties settings = new Properties();
        // Files.newBufferedReader reads UTF-8, and the reader is closed before the bundle loads.
        try (Reader reader = Files.newBufferedReader(settingsFile)) {
            settings.load(reader);
        }
        // The bundle path is resolved next to the settings file, e.g. /opt/x/cred.properties with
        // bundle=cred.jar gives /opt/x/cred.jar.
        Path bundle = settingsFile.resolveSibling(settings.getProperty("bundle"));
        // Only the first connector info in the bundle is used.
        ConnectorInfo info = ConnectorInfoManagerFactory.getInstance()
                .getLocalManager(bundle.toUri().toURL()).getConnectorInfos().get(0);
        System.out.println("Loaded " + info.getConnectorKey() + " from " + bundle);

        APIConfiguration configuration = info.createDefaultAPIConfiguration();
        ConfigurationProperties properties = configuration.getConfigurationProperties();
        // Every key except bundle is a configuration property; a property typed GuardedString gets
        // its value wrapped, and any other property receives the raw string.
        for (String name : settings.stringPropertyNames()) {
            if (!name.equals("bundle")) {
                String value = settings.getProperty(name);
                boolean guarded = properties.getProperty(name).getType() == GuardedString.class;
                properties.setPropertyValue(name, guarded ? new GuardedString(value.toCharArray()) : value);
            }
        }
        return ConnectorFacadeFactory.getInstance().newInstance(configuration);
    }

    /**
     * Turns name=value pairs into attributes of the type that the connector's schema gives.
     */
    private static Set<Attribute> attributes(ConnectorFacade facade, List<String> pairs) {
        ObjectClassInfo account = facade.schema().findObjectClassInfo(ObjectClass.ACCOUNT_NAME);
        Set<Attribute> attributes = new HashSet<>();
        for (String pair : pairs) {
            // The limit of 2 keeps any later '=' in the value, e.g. "note=a=b" gives note and
            // "a=b"; a pair with no '=' has no value element.
            String[] nameAndValue = pair.split("=", 2);
            // An attribute the schema does not list defaults to String.
            Class<?> type = account.getAttributeInfo().stream().filter(info -> info.is(nameAndValue[0]))
                    .map(AttributeInfo::getType).findFirst().orElse(String.class);
            // Boolean.valueOf gives true only for "true" in any case, so enabled=yes becomes
            // false.
            attributes.add(AttributeBuilder.build(nameAndValue[0],
                    type == Boolean.class ? Boolean.valueOf(nameAndValue[1]) : nameAndValue[1]));
        }
        return attributes;
    }
}
