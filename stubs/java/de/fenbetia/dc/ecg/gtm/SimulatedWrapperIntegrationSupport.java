/*
 * Stand-in for loading the native CommLibWrapper library: a WrapperIntegrationSupport around
 * SimulatedNativeCommLibBridge that extracts and loads nothing (no libusb, no wrapper binary, no
 * symbol lookup), so initWrapperIntegration only runs the stand-in's Version health check and
 * registers the log callback. WrapperIntegrationSupport.get() returns it when the system property
 * device.simulator is true (which also lets PlatformSupport accept this machine);
 * -Ddevice.simulator.ecg-type picks the recorder's device type (default the EDF recorder).
 */
package de.fenbetia.dc.ecg.gtm;

import de.fenbetia.dc.commons.internal.PlatformSupport;

import java.nio.file.Path;

public class SimulatedWrapperIntegrationSupport extends WrapperIntegrationSupport {

    private final SimulatedEcgRecorder recorder;

    SimulatedWrapperIntegrationSupport() {
        this(new SimulatedEcgRecorder(System.getProperty(PlatformSupport.SIMULATOR_PROPERTY + ".ecg-type", SimulatedEcgRecorder.EDF_DEVICE_TYPE)));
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
