/*
 * Bridges identity-connector operations to a REST user service: create, update, search by Uid,
 * delete and a health test. Writes go through createOrUpdateUser and reads through getUserDetails,
 * and both use doRequest. doRequest sends a request up to MAX_RETRIES times with one-second pauses
 * and returns a body only for HTTP 200. delete runs its own copy of that loop. URLs come from
 * FidoproxyConfiguration and the HTTP client from the inherited REST base, and executeQuery serves
 * each query built by FidoproxyTranslator with a single GET for one Uid.
 */
package com.privito.connector.fidoproxy;

import com.evolveum.polygon.rest.AbstractRestConnector;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.exceptions.AlreadyExistsException;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeInfoBuilder;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.ConnectorObjectBuilder;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.ObjectClassInfoBuilder;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.ResultsHandler;
import org.identityconnectors.framework.common.objects.Schema;
import org.identityconnectors.framework.common.objects.SchemaBuilder;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.FilterTranslator;
import org.identityconnectors.framework.spi.ConnectorClass;
import org.identityconnectors.framework.spi.operations.CreateOp;
import org.identityconnectors.framework.spi.operations.DeleteOp;
import org.identityconnectors.framework.spi.operations.SchemaOp;
import org.identityconnectors.framework.spi.operations.SearchOp;
import org.identityconnectors.framework.spi.operations.TestOp;
import org.identityconnectors.framework.spi.operations.UpdateOp;
import org.json.JSONObject;

@ConnectorClass(displayNameKey = "fidoproxy.connector.display", configurationClass = FidoproxyConfiguration.class)
public class FidoproxyConnector extends AbstractRestConnector<FidoproxyConfiguration> implements TestOp, CreateOp, DeleteOp, UpdateOp, SchemaOp, SearchOp<FidoproxyFilter> {

    private static final Log LOG = Log.getLog(FidoproxyConnector.class);
    private static final String USER_OBJECT_CLASS = ObjectClass.ACCOUNT_NAME;
    /**
     * Native name of the Name attribute, and also the JSON key that carries the Uid in write
     * bodies.
     */
    private static final String ATTR_USER_ICRYPTO_UID = "icryptoUid";
    private static final String ATTR_USER_DISPLAY_NAME = "displayName";
    private static final String ATTR_USER_USERNAME = "username";
    private static final String ATTR_USER_ENABLED = "enabled";
    /**
     * Counts attempts, not retries after the first: 5 means at most five requests and, if all of
     * them fail, five one-second pauses, about five seconds.
     */
    private static final int MAX_RETRIES = 5;

    @Override
    public void test() {
        // Only the health URL is checked, and the test counts as passed when neither inherited
        // call throws.
        final HttpGet request = new HttpGet(getConfiguration().getHealthUrl());
        LOG.warn("Test request: {0}", request);
        CloseableHttpResponse response = execute(request);
        processResponseErrors(response);
    }

    @Override
    public Schema schema() {
        SchemaBuilder schemaBuilder = new SchemaBuilder(FidoproxyConnector.class);
        buildUserObjectClass(schemaBuilder);
        return schemaBuilder.build();
    }

    /**
     * Defines one account class whose Name maps to the native icryptoUid. displayName and username
     * keep the builder's default String type, and enabled is typed Boolean.
     */
    private void buildUserObjectClass(SchemaBuilder schemaBuilder) {
        ObjectClassInfoBuilder userObjectClassInfoBuilder = new ObjectClassInfoBuilder();
        userObjectClassInfoBuilder.setType(USER_OBJECT_CLASS);

        AttributeInfoBuilder attrIcryptoUid = new AttributeInfoBuilder(Name.NAME);
        attrIcryptoUid.setNativeName(ATTR_USER_ICRYPTO_UID);
        setAttributeCreatableUpdatableAndReadable(attrIcryptoUid);
        userObjectClassInfoBuilder.addAttributeInfo(attrIcryptoUid.build());

        AttributeInfoBuilder attrUserDisplayName = new AttributeInfoBuilder(ATTR_USER_DISPLAY_NAME);
        setAttributeCreatableUpdatableAndReadable(attrUserDisplayName);
        userObjectClassInfoBuilder.addAttributeInfo(attrUserDisplayName.build());

        AttributeInfoBuilder attrUserUsername = new AttributeInfoBuilder(ATTR_USER_USERNAME);
        setAttributeCreatableUpdatableAndReadable(attrUserUsername);
        userObjectClassInfoBuilder.addAttributeInfo(attrUserUsername.build());

        AttributeInfoBuilder attrUserEnabled = new AttributeInfoBuilder(ATTR_USER_ENABLED);
        setAttributeCreatableUpdatableAndReadable(attrUserEnabled);
        attrUserEnabled.setType(Boolean.class);
        userObjectClassInfoBuilder.addAttributeInfo(attrUserEnabled.build());

        schemaBuilder.defineObjectClass(userObjectClassInfoBuilder.build());
    }

    /**
     * Also marks each attribute required, so the schema reports all four as required.
     */
    private void setAttributeCreatableUpdatableAndReadable(AttributeInfoBuilder attribute) {
        attribute.setReadable(true);
        attribute.setReturnedByDefault(true);
        attribute.setUpdateable(true);
        attribute.setCreateable(true);
        attribute.setRequired(true);
    }

    @Override
    public FilterTranslator<FidoproxyFilter> createFilterTranslator(final ObjectClass objectClass, final OperationOptions operationOptions) {
        return new FidoproxyTranslator();
    }

    @Override
    public void executeQuery(final ObjectClass objectClass, final FidoproxyFilter query, final ResultsHandler resultsHandler, final OperationOptions operationOptions) {
        LOG.warn("executeQuery on {0}, query: {1}, options: {2}", objectClass, query, operationOptions);
        // The translator returns null for anything other than a positive Uid equality, and a
        // search without a filter arrives as null as well, so such searches return no objects
        // rather than failing.
        if (query == null) {
            return;
        }

        if (objectClass.is(USER_OBJECT_CLASS)) {
            // A Uid lookup yields at most one object, and none when no attempt ends in an HTTP 200
            // with a body.
            if (query.byUid != null) {
                ConnectorObject connectorObject = getUserDetails(query.byUid);
                if (connectorObject != null) {
                    resultsHandler.handle(connectorObject);
                }
                return;
            } else {
                throw new UnsupportedOperationException("Unsupported search operation");
            }
        } else {
            throw new UnsupportedOperationException("Unsupported object class " + objectClass);
        }
    }

    private ConnectorObject getUserDetails(final String uid) {
        // The uid is appended as is, without URL encoding. For example, userUrl X and uid u1 give
        // a GET to X/u1.
        final HttpGet request = new HttpGet(getConfiguration().getUserUrl() + "/" + uid);
        LOG.warn("Outgoing request: {0}", request);

        String result = doRequest(request);
        // null means every attempt failed. An empty string comes from a 200 whose body was empty
        // or could not be read. Both cases yield no object.
        if (result == null || result.isEmpty()) {
            return null;
        }

        // The body must parse as a JSON object or org.json throws.
        return convertUserToConnectorObject(new JSONObject(result), uid);
    }

    /**
     * Returns the body of the first HTTP 200 response, or null after MAX_RETRIES attempts without
     * one. A non-200 body containing "already exist" throws AlreadyExistsException at once, with
     * no further attempts. The same request object is sent each time, which for a POST relies on a
     * repeatable entity such as the ByteArrayEntity built in createOrUpdateUser.
     */
    private String doRequest(final HttpUriRequest request) {
        String result = null;
        // RETRY LOGIC
        CloseableHttpResponse response;
        for (int i = 0; i < MAX_RETRIES; i++) {
            response = null;
            try {
                // An IOException leaves response null, so that attempt counts as failed and is
                // followed by a pause.
                response = getHttpClient().execute(request);
            } catch (IOException exception) {
                LOG.warn("Request IOException encountered: " + exception.getMessage());
            }
            if (response != null) {
                logResponse(response);

                try {
                    result = EntityUtils.toString(response.getEntity());
                } catch (IOException e) {
                    LOG.warn("Response entity could not be read: " + e.getMessage());
                    // An unreadable body becomes empty so that the status checks below still run,
                    // and for a 200 the empty string is what gets returned.
                    result = "";
                }

                // The status is read before the response is closed, and after closing only this
                // int and the body string are used.
                int status = response.getStatusLine().getStatusCode();
                closeResponse(response);
                LOG.warn("Response contents: {0}, status {1}", result, status);

                if (status == HttpStatus.SC_OK) {
                    break;
                } else if (result.contains("already exist")) {
                    throw new AlreadyExistsException("Create/Update failed -- object already exists on the resource");
                }

                // Clearing result makes a failed last attempt return null instead of the error
                // body.
                result = null;
            }
            // Reached after every failed attempt, the last one included.
            waitForRetry();
        }
        // END RETRY LOGIC
        return result;
    }

    /**
     * Uid and Name are both filled from uid, the other schema attributes from the user's fields.
     */
    private ConnectorObject convertUserToConnectorObject(final JSONObject user, final String uid) {
        final ConnectorObjectBuilder builder = new ConnectorObjectBuilder();
        builder.setUid(new Uid(uid));
        builder.setName(uid);
        builder.addAttribute(ATTR_USER_DISPLAY_NAME, user.optString(ATTR_USER_DISPLAY_NAME, null));
        builder.addAttribute(ATTR_USER_USERNAME, user.optString(ATTR_USER_USERNAME, null));
        // A missing or non-boolean enabled gives null here, just as optString does for the two
        // missing strings.
        builder.addAttribute(ATTR_USER_ENABLED, user.optBooleanObject(ATTR_USER_ENABLED, null));

        return builder.build();
    }

    // CREATE
    @Override
    public Uid create(ObjectClass objectClass, Set<Attribute> set, OperationOptions operationOptions) {
        if (objectClass.is(USER_OBJECT_CLASS)) {
            // Create passes no Uid, so createOrUpdateUser takes it from the Name attribute.
            return createOrUpdateUser(null, set, true);
        }
        throw new UnsupportedOperationException("Unsupported object class " + objectClass);
    }

    // UPDATE
    @Override
    public Uid update(ObjectClass objectClass, Uid uid, Set<Attribute> set, OperationOptions operationOptions) {
        if (objectClass.is(USER_OBJECT_CLASS)) {
            // Update sends the same POST to userUrl as create, keyed by the given Uid.
            return createOrUpdateUser(uid, set, false);
        }
        throw new UnsupportedOperationException("Unsupported object class " + objectClass);
    }

    private Uid createOrUpdateUser(Uid uid, final Set<Attribute> attributes, boolean isCreate) {
        // No attributes means no request: update returns the given Uid and create returns null.
        if (attributes == null || attributes.isEmpty()) {
            return uid;
        }

        JSONObject jo = new JSONObject();
        // org.json's put removes the key when the value is null, so any attribute whose getter
        // yields null is left out of the body. For example, an update carrying only displayName
        // sends displayName and icryptoUid.
        jo.put(ATTR_USER_DISPLAY_NAME, getStringAttr(attributes, ATTR_USER_DISPLAY_NAME));
        jo.put(ATTR_USER_USERNAME, getStringAttr(attributes, ATTR_USER_USERNAME));
        jo.put(ATTR_USER_ENABLED, getAttr(attributes, ATTR_USER_ENABLED, Boolean.class));

        if (isCreate) {
            // On create the Uid is the Name value, which keeps Uid and Name equal, the same way
            // convertUserToConnectorObject fills both from uid.
            uid = new Uid(getStringAttr(attributes, Name.NAME));
        }

        final HttpEntityEnclosingRequestBase request = new HttpPost(getConfiguration().getUserUrl());
        // Example body: {"displayName":"Ann","username":"ann","enabled":true,"icryptoUid":"u1"}.
        jo.put(ATTR_USER_ICRYPTO_UID, uid.getUidValue());
        // The body is encoded as UTF-8 bytes, and a ByteArrayEntity can be sent again on each
        // retry in doRequest.
        final HttpEntity entity = new ByteArrayEntity(jo.toString().getBytes(StandardCharsets.UTF_8));
        request.setEntity(entity);
        request.setHeader("Content-Type", "application/json");

        logRequest(request);
        LOG.warn("JO {0}", jo);
        LOG.warn("Entity: {0}", entity);

        try {
            String result = doRequest(request);
            // null means that none of the attempts returned HTTP 200.
            if (result == null) {
                throw new ConnectorException("Failed to create or update user: " + uid.getUidValue());
            }
            return uid;
        } catch (AlreadyExistsException exception) {
            return uid;
        }
    }

    // DELETE
    @Override
    public void delete(ObjectClass objectClass, Uid uid, OperationOptions operationOptions) {
        HttpUriRequest request = null;
        if (objectClass.is(USER_OBJECT_CLASS)) {
            request = new HttpDelete(getConfiguration().getUserUrl() + "/" + uid.getUidValue());
        } else {
            throw new UnsupportedOperationException("Unsupported object class " + objectClass);
        }
        LOG.warn("Outgoing request: {0}", request);

        // RETRY LOGIC
        CloseableHttpResponse response;
        // Same loop as doRequest, except that the body is never read and there is no
        // already-exists check. Only a 200 ends it, so any other status, such as 404, is retried.
        for (int i = 0; i < MAX_RETRIES; i++) {
            response = null;
            try {
                response = getHttpClient().execute(request);
            } catch (IOException exception) {
                LOG.warn("Request IOException encountered: " + exception.getMessage());
            }
            if (response != null) {
                logResponse(response);
                int status = response.getStatusLine().getStatusCode();
                closeResponse(response);
                LOG.warn("Response status {0}", status);
                if (status == HttpStatus.SC_OK) {
                    return;
                }
            }
            waitForRetry();
        }
        // Reached only after all MAX_RETRIES attempts have failed.
        throw new ConnectorException("Failed to delete object: " + uid.getUidValue());
        // END RETRY LOGIC
    }

    private void logRequest(HttpEntityEnclosingRequestBase request) {
        LOG.warn("Outgoing request: {0}", request);
    }

    private void logResponse(CloseableHttpResponse response) {
        LOG.warn("Response: {0}", response);
    }

    /**
     * Fixed 1-second pause. An interrupt cuts it short and is set again, so the caller still
     * sees it.
     */
    private void waitForRetry() {
        LOG.warn("Response status != 200, retrying in 1 sec");
        try {
            TimeUnit.SECONDS.sleep(1);
        } catch (InterruptedException exception) {
            LOG.warn("Error during sleep");
            // Because the flag stays set, later sleeps in the same loop throw at once, so the
            // remaining attempts run with no pause.
            Thread.currentThread().interrupt();
        }
    }
}
