package com.privito.connector.iaa;

import com.evolveum.polygon.rest.AbstractRestConnector;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connector to the IAA through REST.
 * 
 * HTTP Post request, search for user.
 * 
 * Returns Json with some unknown structure.
 * No sense in mapping all the fields.  
 */
@ConnectorClass(displayNameKey = "iaa.connector.display",
 configurationClass = IaaConfiguration.class)
public class IaaConnector extends AbstractRestConnector<IaaConfiguration> 
	implements CreateOp, TestOp, SchemaOp, SearchOp<IaaFilter>, DeleteOp {
	private static final Log LOG = Log.getLog(IaaConnector.class);
	private static final String ATTR_IAA_DATA = "iaaData";
	/**
	 * The loop in doRequest runs this many times. With 1, the request is sent once, and a failed
	 * send sleeps one second and then throws.
	 */
	private static final int MAX_RETRIES = 1;

	/**
	 * Connector test
	 */
	@Override
	public void test() {
		// This is the same POST as a user lookup, using the configured test id instead of a user's
		// saID.
		HttpPost request = new HttpPost(getConfiguration().getServiceAddress());
		addRequestHeaders(request);
		addRequestData(request, getConfiguration().getTestIdNumber());
		LOG.warn("Test request: {0}", request);
		CloseableHttpResponse response = execute(request);
		// whatever but throw error if connection is not ok, such as 401
		processResponseErrors(response);
	}

	/**
	 * Solve the schema
	 */
	@Override
	public Schema schema() {
		SchemaBuilder schemaBuilder = new SchemaBuilder(IaaConnector.class);
		buildUserObjectClass(schemaBuilder);
		return schemaBuilder.build();
	}

	private void buildUserObjectClass(SchemaBuilder schemaBuilder) {
		ObjectClassInfoBuilder objectClassInfoBuilder = new ObjectClassInfoBuilder();
		objectClassInfoBuilder.setType(ObjectClass.ACCOUNT_NAME);
		// specified by SAID of the user
		AttributeInfoBuilder attrSaID = new AttributeInfoBuilder(Name.NAME);
		// The saID value also becomes the Uid, so Name and Uid always hold the same value on read.
		attrSaID.setNativeName("saID");
		attrSaID.setReadable(true);
		attrSaID.setReturnedByDefault(true);
		attrSaID.setUpdateable(false);
		attrSaID.setCreateable(true);
		attrSaID.setRequired(true);
		objectClassInfoBuilder.addAttributeInfo(attrSaID.build());
		// attrs
		AttributeInfoBuilder attrIaaData = new AttributeInfoBuilder(ATTR_IAA_DATA);
		setAttributeReadonly(attrIaaData);
		objectClassInfoBuilder.addAttributeInfo(attrIaaData.build());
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
	public FilterTranslator<IaaFilter> createFilterTranslator(ObjectClass objectClass,
			OperationOptions operationOptions) {
		return new IaaFilterTranslator();
	}


	/**
	 * Create user.
	 * If user exists, nothing to do. Otherwise, throw exception and fail.
	 */
	@Override
	public Uid create(ObjectClass objectClass, Set<Attribute> attributes,
                      OperationOptions operationOptions) {
		if (objectClass.is(ObjectClass.ACCOUNT_NAME)) {
			if (null == attributes || attributes.isEmpty()) {
				return null;
			}
			// The Name becomes the Uid, matching the Uid that a search builds from the saID.
			Uid uid = new Uid(getStringAttr(attributes, Name.NAME));
			// nothing is created, the user has to exist already
			if (null != getUserDetails(uid.getUidValue())) {
				return uid;
			}
			// throw exception
			LOG.warn("create account on iaa triggered but account not found, throwing exception");
			throw new AlreadyExistsException("No option to create -- except the user to be already in iaa.");
		} else {
			throw new UnsupportedOperationException("Unsupported object class " + objectClass);
		}
	}

	/**
	 * Delete user.
	 * Nothing is deleted for accounts.
	 */
	@Override
	public void delete(ObjectClass objectClass, Uid uid,
                       OperationOptions operationOptions) {
		// Returns without contacting the remote, so deleting an account always succeeds.
		if (objectClass.is(ObjectClass.ACCOUNT_NAME)) {
			// do nothing
		} else {
			throw new UnsupportedOperationException("Unsupported object class " + objectClass);
		}
	}

	@Override
	public void executeQuery(ObjectClass objectClass, IaaFilter query,
                             ResultsHandler resultsHandler, OperationOptions operationOptions) {
		LOG.warn("executeQuery on {0}, query: {1}, options: {2}", objectClass, query, operationOptions);
		// A null query means the filter could not be translated. Nothing is returned, rather than
		// every user.
		if (query == null) {
			return;
		}
		if (objectClass.is(ObjectClass.ACCOUNT_NAME)) {
			// user will be only by Name (= SAID, means the primary identity in the request)
			if (null == query.bySaID) {
				throw new UnsupportedOperationException("Unsupported search operation");
			} else {
				ConnectorObject connectorObject = getUserDetails(query.bySaID);
				if (null != connectorObject) {
					resultsHandler.handle(connectorObject);
				}
			}
		} else {
			throw new UnsupportedOperationException("Unsupported object class " + objectClass);
		}
	}

	/**
	 * Get user details from remote Iaa
	 */
	private ConnectorObject getUserDetails(String saID) {
		HttpPost request = new HttpPost(getConfiguration().getServiceAddress());
		addRequestHeaders(request);
		addRequestData(request, saID);
		LOG.warn("Outgoing request: {0}", request);
		// A failed send, an unreadable body or a status other than 200 or 400 throws. Empty means
		// a 400 reply, which gives a null result here.
		String result = doRequest(request);
		LOG.warn("Response: {0} {1}", saID, result);
		if (result != null && !result.isEmpty()) {
			try {
				// The reply must be a JSON array. Anything else is logged and treated as not
				// found.
				return convertUserToConnectorObject(new JSONArray(result), saID);
			} catch (JSONException je) {
				LOG.error("Failed to parse user json result: {0}", result);
				return null;
			}
		}
		return null;
	}

	/**
	 * Map user object from iaa onto the ConnectorObject
	 */
	private ConnectorObject convertUserToConnectorObject(JSONArray user, String saID) {
		// An empty array means no user matched.
		if (user.length() == 0) {
			return null;
		}
		ConnectorObjectBuilder builder = new ConnectorObjectBuilder();
		builder.setUid(new Uid(saID));
		builder.setName(saID);
		builder.addAttribute(ATTR_IAA_DATA, user.toString());
		return builder.build();
	}

	private String doRequest(HttpUriRequest request) {
		String result = null;
		// retries
		for (int retry = 0; retry < MAX_RETRIES; retry++) {
			CloseableHttpResponse response = null;
			try {
				// An IOException leaves the response null, which leads to waitForRetry.
				response = getHttpClient().execute(request);
			} catch (IOException ioe) {
				LOG.warn("Request IOException encountered: " + ioe.getMessage());
			}
			if (response != null) {
				logResponse(response);
				try {
					// Any status other than 200 or 400 keeps the result null, which throws below.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						result = EntityUtils.toString(response.getEntity());
					}
					// http 400 is treated as no user found
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_REQUEST) {
						result = "";
					}
				} catch (IOException ioe) {
					LOG.warn("Response entity could not be read: " + ioe.getMessage());
					result = null;
				}
				// Only the status line is read after closing.
				closeResponse(response);
				// See the response from the remote
				LOG.info("Response contents: {0}, status {1}", result, response.getStatusLine().getStatusCode());
				// Any received response ends the loop, whatever its status.
				break;
			} else {
				waitForRetry();
			}
		}
		if (result == null) {
			throw new ConnectorException("IAA request failed: " + request);
		}
		return result;
	}

	private void addRequestHeaders(HttpPost request) {
		request.addHeader("iv-user", this.getConfiguration().getIvUser());
	}

	/**
	 * Lets the checked UnsupportedEncodingException from the StringEntity constructor escape
	 * without a throws clause.
	 */
	@SneakyThrows
	private void addRequestData(HttpPost request, String saID) {
		request.addHeader("Content-Type", "application/json");
		JSONObject jsonObject = new JSONObject();
		// The same value fills both idNumber and passportNumber.
		jsonObject.put("idNumber", saID);
		jsonObject.put("passportNumber", saID);
		StringEntity postString = new StringEntity(jsonObject.toString());
		request.setEntity(postString);
	}
	
	private void logResponse(CloseableHttpResponse response) {
		LOG.warn("Response: {0}", response);
	}
	
	/**
	 * Called only when no response was received.
	 */
	private void waitForRetry() {
		LOG.warn("Response status != 200, retrying in 1 sec");
		try {
			TimeUnit.SECONDS.sleep(1);
		} catch (InterruptedException ex) {
			LOG.warn("Error during sleep");
			Thread.currentThread().interrupt();
		}		
	}

}
