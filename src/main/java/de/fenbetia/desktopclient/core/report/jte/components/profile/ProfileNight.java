/*
 * Start and end of one sleep interval drawn on the profile.
 */
package de.fenbetia.desktopclient.core.report.jte.components.profile;

import jakarta.persistence.Embeddable;

import java.time.LocalDateTime;

@Embeddable
public record ProfileNight(LocalDateTime start, LocalDateTime end) {}
