/*
 * Implements create, test and schema for a connector that stores no accounts; instead, a create
 * sends a registration notification to a remote service. create reads the account attributes,
 * builds a JSON notification, and fetches a bearer token from the configured token endpoint with
 * Basic client authentication. It then posts the notification, returning the account name as Uid
 * only if the post succeeded. Both the token call and the notification call go through doRequest,
 * which retries. test only calls the health endpoint, and schema declares one account class whose
 * attributes can only be set at create.
 */
package com.privito.connector.cred;

import com.evolveum.polygon.rest.AbstractRestConnector;
import com.google.gson.Gson;
import com.privito.connector.cred.model.RegistrationNotification;
import com.privito.connector.cred.model.RegistrationNotificationContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeInfoBuilder;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.ObjectClassInfoBuilder;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.Schema;
import org.identityconnectors.framework.common.objects.SchemaBuilder;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.spi.ConnectorClass;
import org.identityconnectors.framework.spi.operations.CreateOp;
import org.identityconnectors.framework.spi.operations.SchemaOp;
import org.identityconnectors.framework.spi.operations.TestOp;
import org.json.JSONObject;

@ConnectorClass(displayNameKey = "cred.connector.display", configurationClass = CredMgmtConfiguration.class)
public class CredMgmtConnector extends AbstractRestConnector<CredMgmtConfiguration> implements CreateOp, TestOp, SchemaOp {

    private static final Log LOG = Log.getLog(CredMgmtConnector.class);

    /**
     * Both paths are joined to the configured service address by plain string concatenation, with
     * no separator handling.
     */
    private static final String CRED_MGMT_NOTIFICATION_TRIGGER = "/api/notification/trigger";
    private static final String CRED_MGMT_HEALTH_CHECK = "/actuator/health";

    /**
     * These names serve both as schema attribute names and as the keys read from the create
     * attributes, so the two uses must stay equal.
     */
    private static final String ATTR_OUT_EMAIL = "email";
    private static final String ATTR_OUT_TITLE = "title";
    private static final String ATTR_OUT_SURNAME = "surname";
    private static final String ATTR_OUT_NAME = "name";

    private static final String OIDC_GRANT_TYPE_VALUE = "client_credentials";
    /**
     * Two scopes in one space-separated value, sent as a single form field.
     */
    private static final String OIDC_SCOPES_VALUE = "credMgt:notification credMgt:endpoint";

    /**
     * Counts total attempts in doRequest, the first one included. Every failed attempt, the last
     * one too, is followed by a one-second wait, so five failures spend about five seconds
     * sleeping.
     */
    private static final int MAX_RETRIES = 5;

    @Override
    public void test() {
        // Unlike create, this goes through the inherited execute and processResponseErrors, so a
        // health check gets no retry loop.
        HttpGet request = new HttpGet(getConfiguration().getServiceAddress() + CRED_MGMT_HEALTH_CHECK);
        LOG.warn("Test request: {0}", request);
        CloseableHttpResponse response = execute(request);
        processResponseErrors(response);
    }

    @Override
    public Schema schema() {
        final SchemaBuilder schemaBuilder = new SchemaBuilder(CredMgmtConnector.class);
        buildUserObjectClass(schemaBuilder);
        return schemaBuilder.build();
    }

    private void buildUserObjectClass(SchemaBuilder schemaBuilder) {
        ObjectClassInfoBuilder objectClassInfoBuilder = new ObjectClassInfoBuilder();
        objectClassInfoBuilder.setType(ObjectClass.ACCOUNT_NAME);

        // The account name is sent out under the native name userId and is write-once: it cannot
        // be read back or updated, and it must be given at create.
        AttributeInfoBuilder attrUsername = new AttributeInfoBuilder(Name.NAME);
        attrUsername.setNativeName("userId");
        attrUsername.setReadable(false);
        attrUsername.setReturnedByDefault(false);
        attrUsername.setUpdateable(false);
        attrUsername.setCreateable(true);
        attrUsername.setRequired(true);
        objectClassInfoBuilder.addAttributeInfo(attrUsername.build());

        AttributeInfoBuilder attrEmail = new AttributeInfoBuilder(ATTR_OUT_EMAIL);
        setAttributeCreatable(attrEmail);
        objectClassInfoBuilder.addAttributeInfo(attrEmail.build());

        AttributeInfoBuilder attrTitle = new AttributeInfoBuilder(ATTR_OUT_TITLE);
        setAttributeCreatable(attrTitle);
        // This must come after setAttributeCreatable, which sets required to true; in the other
        // order title would become required again.
        attrTitle.setRequired(false);
        objectClassInfoBuilder.addAttributeInfo(attrTitle.build());

        AttributeInfoBuilder attrSurname = new AttributeInfoBuilder(ATTR_OUT_SURNAME);
        setAttributeCreatable(attrSurname);
        objectClassInfoBuilder.addAttributeInfo(attrSurname.build());

        AttributeInfoBuilder attrName = new AttributeInfoBuilder(ATTR_OUT_NAME);
        setAttributeCreatable(attrName);
        objectClassInfoBuilder.addAttributeInfo(attrName.build());

        schemaBuilder.defineObjectClass(objectClassInfoBuilder.build());
    }

    /**
     * Makes an attribute write-only: settable at create, never read or returned, and required
     * unless the caller overrides it afterwards.
     */
    private void setAttributeCreatable(AttributeInfoBuilder attribute) {
        attribute.setReadable(false);
        attribute.setReturnedByDefault(false);
        attribute.setUpdateable(false);
        attribute.setCreateable(true);
        attribute.setRequired(true);
    }

    @Override
    public Uid create(ObjectClass objectClass, Set<Attribute> attributes, OperationOptions operationOptions) {
        final Uid uid;
        // Only accounts are handled. An empty or null attribute set returns a null Uid without
        // sending any request.
        if (objectClass.is(ObjectClass.ACCOUNT_NAME)) {
            if (attributes == null || attributes.isEmpty()) {
                return null;
            }
            uid = new Uid(getStringAttr(attributes, Name.NAME));
            LOG.warn("Create on CredMgmtConnector triggered - sending notification for user: {0}", uid);
            // Failure is reported as a null Uid, not an exception, so the caller must check for
            // null.
            if (sendRegistrationNotification(attributes)) {
                return uid;
            } else {
                return null;
            }
        } else {
            throw new UnsupportedOperationException("Unsupported object class " + objectClass);
        }
    }

    /**
     * Sends one notification for a create. It returns false when doRequest gives null, which
     * happens after a 400 or 401, or when no attempt got a 200.
     */
    private boolean sendRegistrationNotification(Set<Attribute> attributes) {
        HttpPost request = new HttpPost(getConfiguration().getServiceAddress() + CRED_MGMT_NOTIFICATION_TRIGGER);

        // The name attribute is passed as membername; title, name and surname are all read with
        // the inherited getStringAttr.
        RegistrationNotificationContext registrationNotificationContext =
                RegistrationNotificationContext.builder()
                        .title(getStringAttr(attributes, ATTR_OUT_TITLE))
                        .membername(getStringAttr(attributes, ATTR_OUT_NAME))
                        .surname(getStringAttr(attributes, ATTR_OUT_SURNAME))
                        .build();

        RegistrationNotification registrationNotification =
                RegistrationNotification.builder()
                        .to(getStringAttr(attributes, ATTR_OUT_EMAIL))
                        .registrationNotificationContext(registrationNotificationContext)
                        .build();

        // The JSON shape follows the model classes' fields as Gson serializes them. The body is
        // UTF-8 bytes, matching the JSON content type set next.
        HttpEntity entity = new ByteArrayEntity(new Gson().toJson(registrationNotification).getBytes(StandardCharsets.UTF_8));
        request.setEntity(entity);
        request.setHeader("Content-Type", "application/json");

        // A new token is fetched for every notification, so each create makes at least two HTTP
        // calls, each with its own retries.
        String accessToken = getOidcAccessToken();
        request.setHeader("Authorization", "Bearer " + accessToken);

        LOG.warn("Outgoing send registration notification request: {0}", request);
        String result = doRequest(request);
        return (result != null);
    }

    /**
     * SneakyThrows lets the checked exception from UrlEncodedFormEntity propagate without a throws
     * clause.
     */
    @SneakyThrows
    private String getOidcAccessToken() {
        String result = null;
        HttpPost tokenRequest = new HttpPost(getConfiguration().getOidcTokenEndpoint());
        // A one-element array is used because the lambda can only assign through an effectively
        // final local. It copies the secret out of the GuardedString callback.
        final String[] tmpOidcClientSecret = new String[1];
        getConfiguration().getOidcClientSecret().access(chars -> tmpOidcClientSecret[0] = new String(chars));
        // Basic credentials are the Base64 of id:secret. For example, id abc and secret xyz give
        // abc:xyz, which encodes to YWJjOnh5eg==.
        String authValue = getConfiguration().getOidcClientId() + ":" + tmpOidcClientSecret[0];
        String encodedAuthValue = Base64.getEncoder().encodeToString(authValue.getBytes());
        tokenRequest.setHeader("Authorization", "Basic " + encodedAuthValue);
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("grant_type", OIDC_GRANT_TYPE_VALUE));
        params.add(new BasicNameValuePair("scope", OIDC_SCOPES_VALUE));
        // The form entity URL-encodes the values, so the space between the two scopes goes out as
        // a plus sign.
        tokenRequest.setEntity(new UrlEncodedFormEntity(params));
        tokenRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
        String tokenResponse = doRequest(tokenRequest);
        // Null comes from doRequest after 400, 401 or exhausted retries. An empty string comes
        // from a 200 whose body could not be read.
        if (tokenResponse == null || tokenResponse.isEmpty()) {
            return null;
        }
        JSONObject tokenResponseJson = new JSONObject(tokenResponse);
        // A response without access_token yields null rather than an exception.
        if (tokenResponseJson.keySet().contains("access_token")) {
            result = tokenResponseJson.getString("access_token");
        }
        return result;
    }

    /**
     * Sends the request up to MAX_RETRIES times. A 200 stops at once, and 400 or 401 returns null
     * with no retry. Any other status or an IOException waits and tries again. After the last
     * failed attempt it returns null.
     */
    private String doRequest(HttpUriRequest request) {
        String result = null;

        for(int i = 0; i < MAX_RETRIES; i ++) {
            // Reset for each attempt; an IOException leaves it null, which skips straight to the
            // wait.
            CloseableHttpResponse response = null;
            try{
                response = getHttpClient().execute(request);
            } catch (IOException exception) {
                LOG.warn("Request IOException encountered: " + exception.getMessage());
            }

            if(response != null) {
                logResponse(response);

                try {
                    // The body is read before the status check and before closeResponse, since
                    // closing releases the entity stream.
                    result = EntityUtils.toString(response.getEntity());
                } catch (IOException e) {
                    LOG.warn("Response entity could not be read: " + e.getMessage());
                    // An unreadable body becomes an empty string, which is returned as is if the
                    // status is 200.
                    result = "";
                }

                int status = response.getStatusLine().getStatusCode();
                // Closed on every attempt so the connection is freed before the next try.
                closeResponse(response);
                // response body is not logged, it may hold an access token
                LOG.info("Response status {0}", status);

                if (status == HttpStatus.SC_OK) {
                    break;
                } else if (status == HttpStatus.SC_BAD_REQUEST || status == HttpStatus.SC_UNAUTHORIZED) {
                    return null;
                }
                // Cleared so the body of a failed attempt is not returned when the loop runs out.
                result = null;
            }

            // Reached only after a failed attempt, because a 200 breaks out and a 400 or 401
            // returns.
            waitForRetry();
        }

        return result;
    }

    private void logResponse(CloseableHttpResponse response) {
        LOG.warn("Response: {0}", response);
    }

    private void waitForRetry() {
        LOG.warn("Response status != 200, retrying in 1 sec");
        try {
            // Once the thread is interrupted, the restored flag makes later sleeps in the same
            // loop throw at once, so the remaining retries run without delay.
            TimeUnit.SECONDS.sleep(1);
        } catch (InterruptedException exception) {
            LOG.error("Error during sleep");
            Thread.currentThread().interrupt();
        }
    }
}
