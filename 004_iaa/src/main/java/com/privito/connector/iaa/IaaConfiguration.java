package com.privito.connector.iaa;

import com.evolveum.polygon.rest.AbstractRestConfiguration;

import org.identityconnectors.framework.spi.ConfigurationProperty;

/**
 * Extension of the abstract REST configuration class that defines
 * important configuration variables, such as the home system URI.
 * 
 * This connector configuration is used to communicate with a connected IAA
 */
public class IaaConfiguration extends AbstractRestConfiguration {

	private String ivUser;
	@ConfigurationProperty(displayMessageKey = "iaa.config.ivUser",
			helpMessageKey = "iaa.config.ivUser.help")
	public String getIvUser() {
		return ivUser;
	}

	/**
	 * Sent as the iv-user header on every request, including the test.
	 */
	public void setIvUser(String ivUser) {
		this.ivUser = ivUser;
	}

	private String testIdNumber;
	@ConfigurationProperty(displayMessageKey = "iaa.config.testIdNumber",
			helpMessageKey = "iaa.config.testIdNumber.help")
	public String getTestIdNumber() {
		return testIdNumber;
	}

	/**
	 * test() sends this value in the same lookup request a user search uses.
	 */
	public void setTestIdNumber(String testIdNumber) {
		this.testIdNumber = testIdNumber;
	}


}
