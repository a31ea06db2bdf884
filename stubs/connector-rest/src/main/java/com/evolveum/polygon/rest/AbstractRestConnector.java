/*
 * Stand-in for AbstractRestConnector of com.evolveum.polygon:connector-rest, which no reachable
 * registry serves. It holds only the members that the connectors of this project call: the
 * configuration, an HTTP client, sending and closing requests, and reading attribute values.
 */
package com.evolveum.polygon.rest;

import java.io.IOException;
import java.util.Set;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.exceptions.ConnectorIOException;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeUtil;
import org.identityconnectors.framework.spi.Configuration;
import org.identityconnectors.framework.spi.Connector;

public abstract class AbstractRestConnector<C extends AbstractRestConfiguration> implements Connector {

    private C configuration;
    private CloseableHttpClient httpClient;

    @Override
    @SuppressWarnings("unchecked")
    public void init(Configuration configuration) {
        this.configuration = (C) configuration;
        this.httpClient = HttpClients.createDefault();
    }

    @Override
    public void dispose() {
        try {
            httpClient.close();
        } catch (IOException e) {
            throw new ConnectorIOException(e.getMessage(), e);
        }
    }

    @Override
    public C getConfiguration() {
        return configuration;
    }

    public CloseableHttpClient getHttpClient() {
        return httpClient;
    }

    public CloseableHttpResponse execute(HttpUriRequest request) {
        try {
            return httpClient.execute(request);
        } catch (IOException e) {
            throw new ConnectorIOException(e.getMessage(), e);
        }
    }

    /**
     * Releases the response, and throws when its status is not 2xx.
     */
    public void processResponseErrors(CloseableHttpResponse response) {
        int status = response.getStatusLine().getStatusCode();
        if (status >= 200 && status < 300) {
            closeResponse(response);
            return;
        }
        String body;
        try {
            body = EntityUtils.toString(response.getEntity());
        } catch (IOException | IllegalArgumentException e) {
            body = "";
        }
        closeResponse(response);
        // Every status outside 2xx gives a plain ConnectorException in this stub, unlike
        // connector-rest, which maps statuses such as 401, 404 and 409 to more specific ConnId
        // exceptions.
        throw new ConnectorException("HTTP error " + status + " " + response.getStatusLine().getReasonPhrase() + " : " + body);
    }

    public void closeResponse(CloseableHttpResponse response) {
        try {
            EntityUtils.consume(response.getEntity());
            response.close();
        } catch (IOException e) {
            throw new ConnectorIOException(e.getMessage(), e);
        }
    }

    public String getStringAttr(Set<Attribute> attributes, String attrName) {
        return getAttr(attributes, attrName, String.class);
    }

    /**
     * The single value of the attribute, or null when the set does not hold it.
     */
    public <T> T getAttr(Set<Attribute> attributes, String attrName, Class<T> type) {
        Attribute attribute = AttributeUtil.find(attrName, attributes);
        return attribute == null ? null : type.cast(AttributeUtil.getSingleValue(attribute));
    }
}
