/*
 * Stand-in for loading the native CommLibWrapper library: a WrapperIntegrationSupport around
 * SimulatedNativeCommLibBridge that extracts and loads nothing (no libusb, no wrapper binary, no
 * symbol lookup), so initWrapperIntegration only runs the stand-in's Version health check and
 * registers the log callback. WrapperIntegrationSupport.get() returns it when the system property
 * device.simulator is true; -Ddevice.simulator.ecg-type picks the recorder's device type.
 */
package de.fenbetia.dc.ecg.gtm;

import de.fenbetia.dc.commons.internal.PlatformSupport;

import java.nio.file.Path;

public class SimulatedWrapperIntegrationSupport extends WrapperIntegrationSupport {

    public static final String PROPERTY = "device.simulator";

    private final SimulatedEcgRecorder recorder;

    SimulatedWrapperIntegrationSupport() {
        this(new SimulatedEcgRecorder(System.getProperty(PROPERTY + ".ecg-type", SimulatedEcgRecorder.EDF_DEVICE_TYPE)));
    }

    private SimulatedWrapperIntegrationSupport(final SimulatedEcgRecorder recorder) {
        super(new SimulatedNativeCommLibBridge(recorder));
        this.recorder = recorder;
    }

    public SimulatedEcgRecorder getRecorder() {
        return recorder;
    }

    @Override
    Path initLibUSB(final Path runDir, final PlatformSupport.Platform platform) {
        return null;
    }

    @Override
    void copy(final String resourceName, final Path libPath) {
        // nothing to extract
    }

    @Override
    void loadSymbolLookup(final Path wrapperLibPath) {
        // nothing to load
    }
}
