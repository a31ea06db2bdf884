/*
 * Manages accounts on a remote HTTP service, with each account keyed by one user id. create first
 * looks up the user's tokens and posts a create request only when that lookup finds nothing.
 * executeQuery answers only the equality lookup built by MfaFilterTranslator, returning at most
 * one object whose tokens are held as JSON text. Token lookup, user creation and delete all go
 * through doRequest, which retries with one-second pauses and treats 200 as success and 400 as a
 * plain negative answer. test instead uses the inherited execute path against a health endpoint.
 */
package com.privito.connector.mfa;

import com.evolveum.polygon.rest.AbstractRestConnector;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;
import org.identityconnectors.common.logging.Log;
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
import org.json.JSONArray;
import org.json.JSONObject;

@ConnectorClass(
        displayNameKey = "mfa.connector.display",
        configurationClass = MfaConfiguration.class
)
public class MfaConnector extends AbstractRestConnector<MfaConfiguration> implements CreateOp, TestOp, SchemaOp, SearchOp<MfaFilter>, DeleteOp {

    private static final Log LOG = Log.getLog(MfaConnector.class);

    /**
     * Each path is appended to the configured service address, and delete adds the user id as a
     * final path segment to the user path.
     */
    private static final String MFA_TOKEN_PATH = "/api/mfa/internal/token";
    private static final String MFA_USER_PATH = "/api/mfa/internal/user";
    private static final String MFA_HEALTH_CHECK_PATH = "/actuator/health";

    /**
     * Holds the user's token array serialized back to JSON text, for example "[]" for a user with
     * no tokens.
     */
    private static final String ATTR_IN_MFA_TOKENS = "mfaTokens";

    /**
     * The number of attempts doRequest makes before it throws.
     */
    private static final int MAX_RETRIES = 5;

    @Override
    public void test() {
        // Unlike the other calls, this goes through the inherited execute and
        // processResponseErrors, so the health check gets one attempt without the retry loop.
        HttpGet request = new HttpGet(getConfiguration().getServiceAddress() + MFA_HEALTH_CHECK_PATH);
        LOG.warn("Test request: {0}", request);
        CloseableHttpResponse response = execute(request);
        processResponseErrors(response);
    }

    @Override
    public Schema schema() {
        SchemaBuilder schemaBuilder = new SchemaBuilder(MfaConnector.class);

        buildUserObjectClass(schemaBuilder);

        return schemaBuilder.build();
    }

    /**
     * Defines only the account class, where Name maps to the native userId and is the one
     * creatable, required attribute.
     */
    private void buildUserObjectClass(SchemaBuilder schemaBuilder) {
        ObjectClassInfoBuilder objectClassInfoBuilder = new ObjectClassInfoBuilder();
        objectClassInfoBuilder.setType(ObjectClass.ACCOUNT_NAME);

        AttributeInfoBuilder attrUsername = new AttributeInfoBuilder(Name.NAME);
        attrUsername.setNativeName("userId");
        attrUsername.setReadable(true);
        attrUsername.setReturnedByDefault(true);
        attrUsername.setUpdateable(false);
        attrUsername.setCreateable(true);
        attrUsername.setRequired(true);

        objectClassInfoBuilder.addAttributeInfo(attrUsername.build());

        // Tokens come back from the service and cannot be set through create.
        AttributeInfoBuilder attrTokens = new AttributeInfoBuilder(ATTR_IN_MFA_TOKENS);
        setAttributeReadonly(attrTokens);

        objectClassInfoBuilder.addAttributeInfo(attrTokens.build());

        schemaBuilder.defineObjectClass(objectClassInfoBuilder.build());
    }

    private void setAttributeReadonly(AttributeInfoBuilder attribute) {
        attribute.setReadable(true);
        attribute.setReturnedByDefault(true);
        attribute.setUpdateable(false);
        attribute.setCreateable(false);
        attribute.setRequired(false);
    }

    @Override
    public FilterTranslator<MfaFilter> createFilterTranslator(ObjectClass objectClass, OperationOptions operationOptions) {
        // Unsupported filters come back from the translator as null.
        return new MfaFilterTranslator();
    }

    @Override
    public Uid create(ObjectClass objectClass, Set<Attribute> attributes, OperationOptions operationOptions) {
        if (objectClass.is(ObjectClass.ACCOUNT_NAME)) {
            // An empty attribute set returns null instead of contacting the service.
            if (attributes == null || attributes.isEmpty()) {
                return null;
            }

            // The Name value becomes the Uid unchanged, so name "u1" gives Uid "u1", and search
            // and delete use that same value.
            Uid uid = new Uid(getStringAttr(attributes, Name.NAME));

            /**
             * Account already exists. Instead of throwing an exception we just return UID of the existing user.
             */
            if (getTokenDetails(uid.getUidValue()) != null) {
                return uid;
            }

            /**
             * Create user if we could not find it
             */
            LOG.warn("create account on mfa-facade triggered");
            // createUser is false only on a 400, because other failures throw out of doRequest,
            // and that 400 case leads to the null below.
            if (createUser(uid.getUidValue())) {
                return uid;
            }

            return null;
        }
        throw new UnsupportedOperationException("Unsupported object class " + objectClass);
    }

    @Override
    public void executeQuery(ObjectClass objectClass, MfaFilter query, ResultsHandler resultsHandler, OperationOptions operationOptions) {
        LOG.warn("executeQuery on {0}, query: {1}, options: {2}", objectClass, query, operationOptions);

        // A null query, as for a search with no usable filter, ends with no results.
        if (query == null) {
            return;
        }

        if (objectClass.is(ObjectClass.ACCOUNT_NAME)) {
            // A query without a username ends at the final throw below.
            if (query.byUsername != null) {

                // A missing user (empty body or 400) gives an empty result, and a service outage
                // throws from doRequest.
                ConnectorObject connectorObject = getTokenDetails(query.byUsername);
                if (connectorObject != null) {
                    resultsHandler.handle(connectorObject);
                }

                return;
            }
        } else {
            throw new UnsupportedOperationException("Unsupported object class " + objectClass);
        }
        throw new UnsupportedOperationException("Unsupported search operation");
    }

    /**
     * Returns null when the service gives an empty body or a 400. A non-empty body must
     * be a JSON array, or parsing throws.
     */
    private ConnectorObject getTokenDetails(String userId) {
        HttpPost request = new HttpPost(getConfiguration().getServiceAddress() + MFA_TOKEN_PATH);
        JSONObject requestBody = new JSONObject();
        // For user "u1" the body is {"userId":"u1"}, sent as UTF-8.
        requestBody.put("userId", userId);
        // A byte array entity can be sent again, so each retry in doRequest resends the same body.
        HttpEntity entity = new ByteArrayEntity(requestBody.toString().getBytes(StandardCharsets.UTF_8));
        request.setEntity(entity);
        request.setHeader("Content-Type", "application/json");

        LOG.warn("Outgoing getTokens request: {0}", request);

        String result = doRequest(request);

        if (result != null && !result.isEmpty()) {
            // Any non-empty body counts as a found user, so "[]" still means the user exists with
            // no tokens.
            JSONArray userTokens = new JSONArray(result);
            return convertUserToConnectorObject(userTokens, userId);
        }

        return null;
    }

    /**
     * Sends the same body shape as the token lookup but to the user path, and ignores the response
     * body.
     */
    private boolean createUser(String userId) {
        HttpPost request = new HttpPost(getConfiguration().getServiceAddress() + MFA_USER_PATH);
        JSONObject requestBody = new JSONObject();
        requestBody.put("userId", userId);
        HttpEntity entity = new ByteArrayEntity(requestBody.toString().getBytes(StandardCharsets.UTF_8));
        request.setEntity(entity);
        request.setHeader("Content-Type", "application/json");

        LOG.warn("Outgoing createUser request: {0}", request);

        // This is true only for a 200 response.
        return doRequest(request) != null;
    }

    /**
     * The user id serves as both Uid and Name, so search results match the Uid that create
     * returns.
     */
    private ConnectorObject convertUserToConnectorObject(JSONArray userTokens, String userId) {
        ConnectorObjectBuilder builder = new ConnectorObjectBuilder();
        builder.setUid(new Uid(userId));
        builder.setName(userId);

        builder.addAttribute(ATTR_IN_MFA_TOKENS, userTokens.toString());

        return builder.build();
    }

    /**
     * Makes up to MAX_RETRIES attempts. A 200 response returns its body. A 400 response returns
     * null at once, without retrying. An IOException or any other status waits one second and
     * tries again. When the attempts run out, the method throws. The worst case is 5
     * attempts and 5 one-second waits, so at least 5 seconds.
     */
    private String doRequest(HttpUriRequest request) {
        String result = null;

        for (int i = 0; i < MAX_RETRIES; i++) {
            CloseableHttpResponse response = null;
            try {
                // An IOException leaves response null, so this attempt goes straight to the wait.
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
                    // An unreadable body becomes "", so a 200 still returns, and getTokenDetails
                    // then reports no user while createUser reports success.
                    result = "";
                }

                int status = response.getStatusLine().getStatusCode();

                // The response is closed before the status check, so each attempt releases it
                // whether it returns or retries.
                closeResponse(response);

                LOG.info("Response contents: {0}, status {1}", result, status);

                if (status == HttpStatus.SC_OK) {
                    return result;
                } else if (status == HttpStatus.SC_BAD_REQUEST) {
                    return null;
                }
            }

            // Every status other than 200 or 400, such as 500, leads here and then to the next
            // attempt.
            waitForRetry();
        }

        // Reached only after all attempts fail without a 200 or a 400, and the message names the
        // request.
        throw new ConnectorException("Request failed after " + MAX_RETRIES + " attempts: " + request);
    }

    private void logResponse(CloseableHttpResponse response) {
        LOG.warn("Response: {0}", response);
    }

    /**
     * If the thread is interrupted, the flag is set again and the method returns early. Later
     * sleeps then throw at once, so the remaining retries run without delay.
     */
    private void waitForRetry() {
        LOG.warn("Response status != 200, retrying in 1 sec");
        try {
            TimeUnit.SECONDS.sleep(1);
        } catch (InterruptedException exception) {
            LOG.error("Error during sleep");
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void delete(ObjectClass objectClass, Uid uid, OperationOptions operationOptions) {
        // The object class is not checked, and Uid "u1" gives DELETE on the service address plus
        // /api/mfa/internal/user/u1.
        HttpDelete request = new HttpDelete(getConfiguration().getServiceAddress() + MFA_USER_PATH + "/" + uid.getUidValue());

        LOG.warn("Outgoing deleteUser request: {0}", request);

        // A 400 gives null and spent attempts throw, so delete returns normally only after a 200.
        if (doRequest(request) == null) {
            throw new ConnectorException("Failed to delete user: " + uid.getUidValue());
        }
    }
}
