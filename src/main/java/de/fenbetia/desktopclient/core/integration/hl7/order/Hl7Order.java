package de.fenbetia.desktopclient.core.integration.hl7.order;

import java.time.Instant;
import java.time.LocalDate;

/**
 * The HL7 terms of a received order: patient master data, service and scheduling, plus message
 * metadata as transmitted.
 *
 * @param patientId identifier of the patient
 * @param lastName master data
 * @param firstName master data
 * @param dateOfBirth patient's date of birth; {@code null} when absent
 * @param gender administrative sex code as transmitted, e.g. {@code "M"}, {@code "F"}
 * @param serviceCode service code of the order
 * @param serviceText free-text service designation
 * @param scheduledDateTime time the service is requested for, as an absolute instant; {@code null} when the order does not schedule it
 * @param orderNumber identifier of the order; {@code null} when the order carries none
 * @param caseNumber PV1-19 as transmitted
 * @param requestingPhysician ordering provider as transmitted
 * @param sendingApplication MSH-3 as transmitted
 * @param sendingFacility MSH-4 as transmitted
 * @param messageType composite message type as transmitted, e.g. {@code "OML^O21"}
 * @param declaredVersion MSH-12 as transmitted
 * @param orderControl ORC-1 as transmitted
 * @param orderCount number of orders in the message, at least one
 */
public record Hl7Order(
        String patientId,
        String lastName,
        String firstName,
        LocalDate dateOfBirth,
        String gender,
        String serviceCode,
        String serviceText,
        Instant scheduledDateTime,
        String orderNumber,
        String caseNumber,
        String requestingPhysician,
        String sendingApplication,
        String sendingFacility,
        String messageType,
        String declaredVersion,
        String orderControl,
        int orderCount
) {
}
