package com.privito.connector.cred.model;

import lombok.Builder;

/**
 * The values that the registration notification is filled with.
 */
@Builder
public class RegistrationNotificationContext {

    private String title;
    private String membername;
    private String surname;
}
