/*
 * Catalogue of predefined return codes: each constant builds its ReturnCode once when the enum is
 * initialised, and get hands every caller that same instance. Because ReturnCode has only final
 * fields and getters, sharing one instance is harmless, and variants are made with toBuilder,
 * which yields a new object. None of the entries set errorCode or pwaError, so these stay null and
 * false.
 */
package de.fenbetia.desktopclient.core.recording.event;

/**
 * Insert here all {@link ReturnCode}s that shall be available to the Session or Measurement class.
 * It transform one code to an object that can be added to the respective object.
 * If a single code should be used multiple times it is only defined/instantiated once.
 */
public enum ReturnCodeProvider {
    /**
     * Code 0 is the only non-PWA entry with a measurement present; pwaRelated keeps its default of
     * false.
     */
    STANDARD_MEASUREMENT(ReturnCode.builder()
                                   .code(0)
                                   .description("Standard measurement")
                                   .type(ReturnCode.Type.SOFTWARE_ACTION)
                                   .measurementPresent(true)
                                   .build()),
    /**
     * Codes 103, 104 and 107 set neither flag, so they mark events with no measurement and no PWA
     * relation.
     */
    RESTARTED(ReturnCode.builder()
                        .code(103)
                        .description("Device was restarted during a 24h measurement.")
                        .type(ReturnCode.Type.USER_ACTION)
                        .build()),
    SWITCHED_OFF(ReturnCode.builder()
                           .code(104)
                           .description("Device switched off.")
                           .type(ReturnCode.Type.USER_ACTION)
                           .build()),
    REBOOT_AFTER_ESD_EVENT(ReturnCode.builder()
                                     .code(107)
                                     .description("Reboot after ESD event")
                                     .type(ReturnCode.Type.SOFTWARE_ACTION)
                                     .build()),
    /**
     * Apart from code and text, codes 123 and 124 differ only in measurementPresent: a press
     * inside the expected timeframe comes with a measurement, a press outside it does not.
     */
    DAY_NIGHT_BUTTON_PRESSED_INSIDE_OF_EXPECTED_TIMEFRAME(ReturnCode.builder()
                                                                        .code(123)
                                                                        .description(
                                                                                "Day/night button pressed within the " +
                                                                                "expected timeframe.")
                                                                        .type(ReturnCode.Type.USER_ACTION)
                                                                        .measurementPresent(true)
                                                                        .pwaRelated(true)
                                                                        .build()),
    DAY_NIGHT_BUTTON_PRESSED_OUTSIDE_OF_EXPECTED_TIMEFRAME(ReturnCode.builder()
                                                                         .code(124)
                                                                         .description(
                                                                                 "Day/night button pressed outside of " +
                                                                                 "the expected timeframe.")
                                                                         .type(ReturnCode.Type.USER_ACTION)
                                                                         .pwaRelated(true)
                                                                         .build()),
    /**
     * Shares its description with code 0 but has code 130 and pwaRelated set to true, so the two
     * are not equal and are told apart by code or flag.
     */
    STANDARD_PWA_MEASUREMENT(ReturnCode.builder()
                                       .code(130)
                                       .description("Standard measurement")
                                       .type(ReturnCode.Type.SOFTWARE_ACTION)
                                       .measurementPresent(true)
                                       .pwaRelated(true)
                                       .build()),
    START_OF_MANUAL_MEASUREMENT(ReturnCode.builder()
                                          .code(230)
                                          .description("Start of a manual measurement.")
                                          .type(ReturnCode.Type.USER_ACTION)
                                          .measurementPresent(true)
                                          .pwaRelated(true)
                                          .build());


    /**
     * Set once in the constructor and never replaced, so get always returns the same object for a
     * given constant.
     */
    private final ReturnCode returnCode;

    ReturnCodeProvider(ReturnCode returnCode) {
        this.returnCode = returnCode;
    }

    /**
     * Returns the shared instance itself; since equality uses the code alone, comparing it with a
     * deserialized ReturnCode of the same code gives true.
     */
    public ReturnCode get() {
        return returnCode;
    }

}
