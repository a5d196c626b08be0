/*
 * Persistable, serializable description of a cable port, built through a Lombok builder. Unless
 * set explicitly, each built instance gets a fresh random UUID string as its id and requires user
 * approval.
 */
package de.fenbetia.desktopclient.core.cable;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;
import java.util.UUID;

import lombok.Builder;
import lombok.Getter;
import lombok.extern.jackson.Jacksonized;

@Entity
@Builder(toBuilder = true)
@Jacksonized
@Getter
public class CablePortDefinition implements Serializable {

    @Id
    @Builder.Default
    private final String id = UUID.randomUUID().toString();

    private final String identifier;

    @Builder.Default
    private final boolean userApprovalMandatory = true;

}
