/*
 * Immutable device record that is stored as a JPA embeddable, identified by its connection UUID,
 * and read from JSON through its builder. Instances are never changed in place: with and toBuilder
 * copy every field into a fresh builder, the caller overrides some of them, and build returns a
 * new Device. equals and hashCode cover all four fields, including the transient device
 * information, so two entries with the same id can still compare unequal. The generic
 * DeviceBuilder, typed on itself, lets chained setters keep the concrete builder type, and
 * DeviceBuilderImpl is the only concrete builder.
 */
package de.fenbetia.desktopclient.core.device;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.fenbetia.desktopclient.core.device.information.DeviceInformation;
import de.fenbetia.desktopclient.core.device.type.DeviceType;
import de.fenbetia.rx.state.IEntity;

import jakarta.persistence.Embeddable;
import jakarta.persistence.Embedded;
import jakarta.persistence.Id;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.util.function.UnaryOperator;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonPOJOBuilder;

@Embeddable
@JsonDeserialize(builder = Device.DeviceBuilderImpl.class)
public class Device implements Serializable, IEntity {

    /**
     * Final like the other fields; a change always goes through the builder and produces a new
     * instance.
     */
    private final String serialNumber;

    @Id
    private final String connectionUuid;

    @Embedded
    final DeviceType deviceType;

    /**
     * Marked transient, so JPA leaves it out of the embedded columns, yet equals, hashCode and the
     * builder copy still include it.
     */
    @Transient
    @OneToOne
    final DeviceInformation deviceInformation;

    @Override
    @JsonIgnore
    public String getId() {
        return connectionUuid;
    }

    /**
     * Copies every field into a new builder, lets the updater override any of them, and builds a
     * new Device; the receiver stays unchanged. For example, with(d -> d.serialNumber("X")) keeps
     * the UUID, type and information but swaps the serial.
     */
    public Device with(UnaryOperator<DeviceBuilder<?, ?>> updater) {
        return updater.apply(this.toBuilder()).build();
    }

    /**
     * Copies the builder's fields without validation, so any of them may be null in the result.
     */
    protected Device(DeviceBuilder<?, ?> builder) {
        serialNumber = builder.serialNumber;
        connectionUuid = builder.connectionUuid;
        deviceType = builder.deviceType;
        deviceInformation = builder.deviceInformation;
    }

    public static DeviceBuilder<?, ?> builder() {
        return new DeviceBuilderImpl();
    }

    public DeviceBuilder<?, ?> toBuilder() {
        // The fresh builder starts as an exact copy of this instance, which is what makes partial
        // updates through with possible.
        return new DeviceBuilderImpl().fillValuesFrom(this);
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getConnectionUuid() {
        return connectionUuid;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public DeviceInformation getDeviceInformation() {
        return deviceInformation;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Device other)) {
            return false;
        }
        // Asking the other object as well keeps equals symmetric if a subclass overrides canEqual
        // to refuse plain Device instances.
        if (!other.canEqual(this)) {
            return false;
        }
        Object thisSerialNumber = getSerialNumber();
        Object otherSerialNumber = other.getSerialNumber();
        if (thisSerialNumber == null ? otherSerialNumber != null : !thisSerialNumber.equals(otherSerialNumber)) {
            return false;
        }
        Object thisConnectionUuid = getConnectionUuid();
        Object otherConnectionUuid = other.getConnectionUuid();
        if (thisConnectionUuid == null ? otherConnectionUuid != null
                : !thisConnectionUuid.equals(otherConnectionUuid)) {
            return false;
        }
        Object thisDeviceType = getDeviceType();
        Object otherDeviceType = other.getDeviceType();
        if (thisDeviceType == null ? otherDeviceType != null : !thisDeviceType.equals(otherDeviceType)) {
            return false;
        }
        Object thisDeviceInformation = getDeviceInformation();
        Object otherDeviceInformation = other.getDeviceInformation();
        if (thisDeviceInformation == null ? otherDeviceInformation != null
                : !thisDeviceInformation.equals(otherDeviceInformation)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof Device;
    }

    @Override
    public int hashCode() {
        // Each field folds in as result * 59 plus its hash, and 43 stands in for null. With all
        // four fields null the steps are 102, 6061, 357642 and finally 21100921.
        final int prime = 59;
        int result = 1;
        Object serialNumberValue = getSerialNumber();
        result = result * prime + (serialNumberValue == null ? 43 : serialNumberValue.hashCode());
        Object connectionUuidValue = getConnectionUuid();
        result = result * prime + (connectionUuidValue == null ? 43 : connectionUuidValue.hashCode());
        Object deviceTypeValue = getDeviceType();
        result = result * prime + (deviceTypeValue == null ? 43 : deviceTypeValue.hashCode());
        Object deviceInformationValue = getDeviceInformation();
        result = result * prime + (deviceInformationValue == null ? 43 : deviceInformationValue.hashCode());
        return result;
    }

    /**
     * C is the Device type that gets built and B is the builder's own type, so setters inherited
     * here return the concrete builder for chaining.
     */
    public abstract static class DeviceBuilder<C extends Device, B extends DeviceBuilder<C, B>> {

        private String serialNumber;
        private String connectionUuid;
        private DeviceType deviceType;
        private DeviceInformation deviceInformation;

        /**
         * Overwrites all four builder fields from the instance and returns the builder typed as B.
         */
        protected B fillValuesFrom(C instance) {
            fillValuesFromInstanceIntoBuilder(instance, this);
            return self();
        }

        private static void fillValuesFromInstanceIntoBuilder(Device instance, DeviceBuilder<?, ?> builder) {
            // Reads the instance's fields directly instead of through getters, so each value is
            // copied exactly as stored.
            builder.serialNumber(instance.serialNumber);
            builder.connectionUuid(instance.connectionUuid);
            builder.deviceType(instance.deviceType);
            builder.deviceInformation(instance.deviceInformation);
        }

        public B serialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
            return self();
        }

        public B connectionUuid(String connectionUuid) {
            this.connectionUuid = connectionUuid;
            return self();
        }

        public B deviceType(DeviceType deviceType) {
            this.deviceType = deviceType;
            return self();
        }

        public B deviceInformation(DeviceInformation deviceInformation) {
            this.deviceInformation = deviceInformation;
            return self();
        }

        /**
         * Each concrete builder returns itself here, which is how the generic setters can return B
         * without a cast.
         */
        protected abstract B self();

        public abstract C build();

        @Override
        public String toString() {
            return "Device.DeviceBuilder(serialNumber=" + serialNumber + ", connectionUuid=" + connectionUuid
                    + ", deviceType=" + deviceType + ", deviceInformation=" + deviceInformation + ")";
        }
    }

    // Builder used by Jackson; setters carry no prefix
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    static final class DeviceBuilderImpl extends DeviceBuilder<Device, DeviceBuilderImpl> {

        /**
         * Private, so code outside Device gets a builder only through builder() or toBuilder().
         */
        private DeviceBuilderImpl() {
        }

        @Override
        protected DeviceBuilderImpl self() {
            return this;
        }

        @Override
        public Device build() {
            // Goes through the protected constructor that copies the builder's fields.
            return new Device(this);
        }
    }
}
