/*
 * Immutable notification value built through Lombok's builder, which Jackson also uses to
 * deserialise it. As a JPA embeddable it maps only message; every other field is transient.
 */
package de.fenbetia.desktopclient.core.notification;

import jakarta.persistence.Embeddable;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.util.UUID;

import lombok.Builder;
import lombok.Getter;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonPOJOBuilder;

@Getter
@Builder(toBuilder = true)
@Embeddable
@JsonDeserialize(builder = Notification.NotificationBuilder.class)
public class Notification implements Serializable {

    /**
     * Each build without an explicit uuid draws a fresh random one, while toBuilder carries the
     * existing uuid over.
     */
    @Transient
    @Builder.Default
    private final String uuid = UUID.randomUUID().toString();

    @Transient
    private final String title;

    private final String message;

    @Transient
    @Builder.Default
    private final NotificationSeverity severity = NotificationSeverity.INFO;

    @Transient
    @Builder.Default
    private final NotificationType type = NotificationType.OK;

    @Transient
    private final String confirmLabel;

    @Transient
    private final String cancelLabel;

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class NotificationBuilder {
    }
}
