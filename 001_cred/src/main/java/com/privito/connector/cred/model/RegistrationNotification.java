package com.privito.connector.cred.model;

import lombok.Builder;

/**
 * Body of the notification trigger. Gson writes the fields under these names.
 */
@Builder
public class RegistrationNotification {

    private String to;
    private RegistrationNotificationContext registrationNotificationContext;
}
