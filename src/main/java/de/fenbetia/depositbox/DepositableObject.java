/*
 * Base class for stored entities. It holds the immutable id, used both as the JPA id and as the
 * repository key, and reports the model version from the concrete class's annotation.
 */
package de.fenbetia.depositbox;

import com.fasterxml.jackson.annotation.JsonCreator;

import de.fenbetia.rx.state.IEntity;

import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

import lombok.EqualsAndHashCode;
import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
@EqualsAndHashCode
@MappedSuperclass
public abstract class DepositableObject implements IEntity {
    @Id
    public final String id;

    @JsonCreator
    protected DepositableObject(String id) {
        this.id = id;
    }

    public Integer modelVersion() {
        // Looks only at the runtime class itself. A missing annotation or a value of 0 throws, so
        // every concrete entity must declare a nonzero version.
        ModelVersion mv = this.getClass().getDeclaredAnnotation(ModelVersion.class);

        if (null == mv || mv.value() == 0) {
            throw new IllegalStateException("Missing @ModelVersion on Entity");
        }

        return mv.value();
    }

    @Override
    @Id
    public String getId() {
        return id;
    }
}
