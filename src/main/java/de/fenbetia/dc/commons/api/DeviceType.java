/*
 * Bean describing a device model: name, description, manufacturer, hardware revision, the
 * interfaces it offers with their speeds, and matchers for serial and firmware numbers.
 */
package de.fenbetia.dc.commons.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DeviceType {

    public enum INTERFACE_TYPE {
        USB, BT, IR
    }

    public enum INTERFACE_SPEED {
        BAUD_9600(9600), BAUD_115200(115200);

        private final int baudRate;

        INTERFACE_SPEED(int baudRate) {
            this.baudRate = baudRate;
        }

        public int getBaudRate() {
            return baudRate;
        }
    }

    /**
     * The speeds an interface offers, in the order they were given.
     */
    @Getter
    public static class DeviceInterface implements Serializable {
        private final List<INTERFACE_SPEED> speeds = new ArrayList<>();
    }

    private String name;
    private String description;
    private String manufacturer;
    private Integer hardwareRevision;
    /**
     * Never null; filled in place.
     */
    private final Map<INTERFACE_TYPE, DeviceInterface> interfaces = new EnumMap<>(INTERFACE_TYPE.class);
    private List<String> serialNumberMatchers = new ArrayList<>();
    private List<String> firmwareMatchers = new ArrayList<>();
}
