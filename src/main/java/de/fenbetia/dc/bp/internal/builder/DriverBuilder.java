/*
 * Assembles blood-pressure device drivers by filling them with prebuilt commands, each keyed by an
 * Operation from Capability. Every command is made by a CommandBuilder chain that sets an opcode,
 * an optional conversion policy for outgoing data, a response policy, and value checks or checksum
 * validators for the reply. build picks a plain or encrypted driver from the device profile, then
 * adds the discovery group, the main group and, for encrypted profiles, a licensing, hash and PWA
 * group. buildDiscovery makes a lighter driver over the basic profile that holds only the
 * discovery group. Each group method returns a fresh HashMap of freshly built commands on every
 * call, so no two drivers share command objects.
 */
package de.fenbetia.dc.bp.internal.builder;

import de.fenbetia.dc.bp.domain.AbpmDeviceProfile;
import de.fenbetia.dc.bp.internal.DeviceProfileProvider;
import de.fenbetia.dc.bp.internal.builder.conversion.BaudRateCommandConversionPolicy;
import de.fenbetia.dc.bp.internal.builder.conversion.ChecksumCommandConversionPolicy;
import de.fenbetia.dc.bp.internal.builder.conversion.HashedCommandChecksumConversionPolicy;
import de.fenbetia.dc.bp.internal.builder.conversion.HeaderCommandConversionPolicy;
import de.fenbetia.dc.bp.internal.builder.conversion.ProtocolProgrammingPart1CommandConversionPolicy;
import de.fenbetia.dc.bp.internal.builder.conversion.ProtocolProgrammingPart2CommandConversionPolicy;
import de.fenbetia.dc.bp.internal.builder.conversion.ProtocolSettingsCommandConversionPolicy;
import de.fenbetia.dc.bp.internal.builder.conversion.SetTimeAndDateCommandConversionPolicy;
import de.fenbetia.dc.bp.internal.builder.conversion.SimpleCommandConversionPolicy;
import de.fenbetia.dc.bp.internal.builder.conversion.SinglePwaMeasurementConversionPolicy;
import de.fenbetia.dc.bp.internal.builder.conversion.StringPayloadConversionPolicy;
import de.fenbetia.dc.bp.internal.builder.response.BaudRateResponsePolicy;
import de.fenbetia.dc.bp.internal.builder.response.ByteResponsePolicy;
import de.fenbetia.dc.bp.internal.builder.response.DateTimeResponsePolicy;
import de.fenbetia.dc.bp.internal.builder.response.DoNothingResponsePolicy;
import de.fenbetia.dc.bp.internal.builder.response.FloatResponsePolicy;
import de.fenbetia.dc.bp.internal.builder.response.HashResponsePolicy;
import de.fenbetia.dc.bp.internal.builder.response.HeaderDataResponsePolicy;
import de.fenbetia.dc.bp.internal.builder.response.IntegerResponsePolicy;
import de.fenbetia.dc.bp.internal.builder.response.ProtocolSettingsResponsePolicy;
import de.fenbetia.dc.bp.internal.builder.response.PwaRawDataResponsePolicy;
import de.fenbetia.dc.bp.internal.builder.response.ReferenceTokenResponsePolicy;
import de.fenbetia.dc.bp.internal.builder.response.SerialNumberResponsePolicy;
import de.fenbetia.dc.bp.internal.builder.response.SinglePwaMeasurementResponsePolicy;
import de.fenbetia.dc.bp.internal.builder.response.StringResponsePolicy;
import de.fenbetia.dc.bp.internal.builder.response.validation.CRC4ChecksumResponseValidator;
import de.fenbetia.dc.bp.internal.builder.response.validation.ConfiguredChecksumResponseValidator;
import de.fenbetia.dc.bp.internal.builder.response.validation.LicenseResponseValidator;
import de.fenbetia.dc.bp.internal.builder.response.validation.MultiChecksumResponseValidator;
import de.fenbetia.dc.bp.internal.builder.response.validation.PWARawDataResponseCodeValidator;
import de.fenbetia.dc.bp.internal.driver.Capability;
import de.fenbetia.dc.bp.internal.driver.DeviceDiscoverDriver;
import de.fenbetia.dc.bp.internal.driver.MobNgDriver;
import de.fenbetia.dc.bp.internal.driver.MobNgEncryptedDriver;
import de.fenbetia.dc.bp.internal.reader.CompositeDataHandler;
import de.fenbetia.dc.commons.api.driver.IDiscoveryDriver;
import de.fenbetia.dc.commons.api.driver.Operation;
import de.fenbetia.dc.commons.internal.ICommand;
import de.fenbetia.dc.commons.internal.ICommandConversionPolicy;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds no fields apart from one constant, so one instance can build any number of drivers, and
 * calls on it never depend on earlier calls.
 */
public class DriverBuilder
{
    /**
     * Shared label passed to the value checks of both READ_MEASUREMENT_COUNT and READ_MEASUREMENT;
     * it is public, so code outside this class can use the same text.
     */
    public static final String MEASUREMENT_COUNT = "Measurement count: ";

    /**
     * Returns a driver whose command set depends on the profile: discovery and main commands
     * always, plus the encrypted group only when isCommandsEncrypted is true.
     */
    public MobNgDriver build(AbpmDeviceProfile deviceProfile)
    {
        // The driver must exist before any addCommands call, and createDriver already returns the
        // encrypted subclass when needed, so the commands below land on the right driver type.
        MobNgDriver driver = createDriver(deviceProfile);
        driver.addCommands(discoveryCommands());
        driver.addCommands(mobCommands(deviceProfile));
        // The same profile flag is checked here and in createDriver, so an encrypted driver always
        // gets the licensing, hash and PWA commands and a plain driver never does.
        if (deviceProfile.isCommandsEncrypted())
            driver.addCommands(encryptedCommands());
        return driver;
    }

    /**
     * Always builds a MobNgDriver first and replaces it with a MobNgEncryptedDriver when the
     * profile says commands are encrypted, so the return type stays MobNgDriver either way.
     */
    private MobNgDriver createDriver(final AbpmDeviceProfile deviceProfile)
    {
        MobNgDriver driver = new MobNgDriver(deviceProfile);
        if (deviceProfile.isCommandsEncrypted())
            driver = new MobNgEncryptedDriver(deviceProfile);
        return driver;
    }

    /**
     * Unlike build, this ignores any caller profile and uses the basic profile from the
     * DeviceProfileProvider singleton, because discovery runs before the real device profile is
     * known.
     */
    public IDiscoveryDriver buildDiscovery()
    {
        // getInstance().getBasic() is read on every call, so each discovery driver reflects
        // whatever basic profile the provider holds at that moment.
        DeviceDiscoverDriver driver = new DeviceDiscoverDriver(DeviceProfileProvider.getInstance()
                                                                                    .getBasic());
        driver.addCommands(discoveryCommands());
        return driver;
    }

    /**
     * Builds the commands that both build and buildDiscovery install, so any change here affects
     * full drivers and discovery drivers alike.
     */
    private Map<Operation, ICommand> discoveryCommands()
    {
        Map<Operation, ICommand> discoveryCommands = new HashMap<>();
        // BEEP sends only an opcode and expects a success reply, with no conversion policy and no
        // payload.
        discoveryCommands.put(Capability.BEEP,
                new CommandBuilder(Capability.BEEP).command(0x9C)
                                                   .expectSuccess()
                                                   .build());

        // SYNC and SYNC_SILENT send the same opcode 0x05 and the same conversion policy; they
        // differ only in retries (2 here, 0 below) and in the silent flag, so pick the operation
        // by how failures should be handled, not by what is sent.
        discoveryCommands.put(Capability.SYNC,
                new CommandBuilder(Capability.SYNC).command(0x05)
                                                   .expectSuccess()
                                                   .retries(2)
                                                   .conversionPolicy(new SimpleCommandConversionPolicy())
                                                   .build());
        // Silent variant of SYNC with no retries; one failed exchange ends the attempt.
        discoveryCommands.put(Capability.SYNC_SILENT,
                new CommandBuilder(Capability.SYNC_SILENT).command(0x05)
                                                          .expectSuccess()
                                                          .silent(true)
                                                          .retries(0)
                                                          .conversionPolicy(new SimpleCommandConversionPolicy())
                                                          .build());

        // The reply is checked twice: once by the generic checksum validation and once by a CRC4
        // validator built with (3, 15, 15), so a serial number reply must pass both to be
        // accepted.
        discoveryCommands.put(Capability.READ_SN,
                new CommandBuilder(Capability.READ_SN).command(0x7C)
                                                      .expect(new SerialNumberResponsePolicy())
                                                      .withValueCheck(0x18)
                                                      .withCheckSumValidation()
                                                      .withValidation(new CRC4ChecksumResponseValidator(3, 15, 15))
                                                      .build());

        // StringResponsePolicy gets the bounds 4 and 23, and the license commands below use the
        // same policy with 7 and 24, so change these pairs one command at a time.
        discoveryCommands.put(Capability.READ_FW,
                new CommandBuilder(Capability.READ_FW).command(0xA0)
                                                      .expect(new StringResponsePolicy(4, 23))
                                                      .withValueCheck(0x3D)
                                                      .withCheckSumValidation()
                                                      .build());
        return discoveryCommands;
    }

    /**
     * The profile is passed in only so getConversionPolicyForDriver can choose the checksum style
     * for the two measurement commands; every other command here is the same for plain and
     * encrypted devices.
     */
    private Map<Operation, ICommand> mobCommands(AbpmDeviceProfile deviceProfile)
    {
        Map<Operation, ICommand> commands = new HashMap<>();
        // The reply content is discarded by DoNothingResponsePolicy, so this command only proves
        // that a well-formed reply came back.
        commands.put(Capability.DELETE_MEASUREMENTS,
                new CommandBuilder(Capability.DELETE_MEASUREMENTS).command(0xE1)
                                                                  .expect(new DoNothingResponsePolicy())
                                                                  .withValueCheck(0x02, 0x46)
                                                                  .withCheckSumValidation()
                                                                  .build());

        // READ_ACC_VOLTAGE and READ_MEMO_VOLTAGE share FloatResponsePolicy and differ only in
        // opcode, expected value and label.
        commands.put(Capability.READ_ACC_VOLTAGE,
                new CommandBuilder(Capability.READ_ACC_VOLTAGE).command(0x97)
                                                               .expect(new FloatResponsePolicy())
                                                               .withValueCheck(0x35, "Accumulator-Voltage")
                                                               .withCheckSumValidation()
                                                               .build());

        commands.put(Capability.READ_MEMO_VOLTAGE,
                new CommandBuilder(Capability.READ_MEMO_VOLTAGE).command(0x9B)
                                                                .expect(new FloatResponsePolicy())
                                                                .withValueCheck(0x37, "Memo-Voltage")
                                                                .withCheckSumValidation()
                                                                .build());

        // READ_TIME and READ_CALIBRATION_DATE both decode with DateTimeResponsePolicy; only
        // opcode, expected value and label change.
        commands.put(Capability.READ_TIME,
                new CommandBuilder(Capability.READ_TIME).command(0x7F)
                                                        .expect(new DateTimeResponsePolicy())
                                                        .withValueCheck(0x1B, "Time of device")
                                                        .withCheckSumValidation()
                                                        .build());

        commands.put(Capability.READ_CALIBRATION_DATE,
                new CommandBuilder(Capability.READ_CALIBRATION_DATE).command(0x8F)
                                                                    .expect(new DateTimeResponsePolicy())
                                                                    .withValueCheck(0x2B, "Calibration date")
                                                                    .withCheckSumValidation()
                                                                    .build());

        // The reply is decoded as a single byte by ByteResponsePolicy, with no label passed to the
        // value check.
        commands.put(Capability.READ_CURRENT_PROTOCOL,
                new CommandBuilder(Capability.READ_CURRENT_PROTOCOL).command(0xA7)
                                                                    .expect(new ByteResponsePolicy())
                                                                    .withValueCheck(0x43)
                                                                    .withCheckSumValidation()
                                                                    .build());

        // One request returns two blocks, so there are two value checks and two checksum
        // validators instead of the single withCheckSumValidation used elsewhere.
        commands.put(Capability.READ_PROTOCOL_SETTINGS,
                new CommandBuilder(Capability.READ_PROTOCOL_SETTINGS).command(0x70)
                                                                     .conversionPolicy(new ProtocolSettingsCommandConversionPolicy())
                                                                     .expect(new ProtocolSettingsResponsePolicy(51))
                                                                     .withValueCheck(0x02, 0x0D, "Protocol settings")
                                                                     .withValueCheck(27, 14, "Protocol settings")
                                                                     .withValidation((response, job) -> {
                                                                         // Checks the first block, covering positions 2 to 23
                                                                         // against the checksum at 24.
                                                                         new ConfiguredChecksumResponseValidator(2, 23, 24).validate(response, job);
                                                                         // Runs only after the first validator returns
                                                                         // normally; if that one throws, the second block is
                                                                         // never checked. It covers 27 to 48 against 49.
                                                                         new ConfiguredChecksumResponseValidator(27, 48, 49).validate(response, job);
                                                                     })
                                                                     .build());

        // The label passed with the value check, "Reference-Token: ", is the text attached to that
        // check for this command.
        commands.put(Capability.READ_REFERENCE_TOKEN,
                new CommandBuilder(Capability.READ_REFERENCE_TOKEN).command(0x7A)
                                                                   .expect(new ReferenceTokenResponsePolicy())
                                                                   .withValueCheck(0x16, "Reference-Token: ")
                                                                   .withCheckSumValidation()
                                                                   .build());

        // Has no checksum validation, unlike most reading commands here; the reply is checked only
        // by withValueCheck(0, 6) and decoded by BaudRateResponsePolicy(1).
        commands.put(Capability.SWITCH_BAUD_RATE,
                new CommandBuilder(Capability.SWITCH_BAUD_RATE).command(0x75)
                                                               .conversionPolicy(new BaudRateCommandConversionPolicy())
                                                               .expect(new BaudRateResponsePolicy(1))
                                                               .withValueCheck(0, 6)
                                                               .build());

        // Takes its conversion policy from the profile, hashed for encrypted devices and plain
        // checksum otherwise, so this outgoing command carries a different checksum style per
        // device type.
        commands.put(Capability.READ_MEASUREMENT_COUNT,
                new CommandBuilder(Capability.READ_MEASUREMENT_COUNT).command(0x66)
                                                                     .conversionPolicy(getConversionPolicyForDriver(deviceProfile))
                                                                     .expect(new IntegerResponsePolicy())
                                                                     .withValueCheck(0x67, MEASUREMENT_COUNT)
                                                                     .withCheckSumValidation()
                                                                     .build());

        // The validator is created inside the lambda, not when the driver is built, because its
        // third argument is the measurement count read from the job's device information at
        // validation time. The count in the job must therefore be set before a READ_MEASUREMENTS
        // reply is validated.
        commands.put(Capability.READ_MEASUREMENTS,
                new CommandBuilder(Capability.READ_MEASUREMENTS).command(0x67)
                                                                .conversionPolicy(getConversionPolicyForDriver(deviceProfile))
                                                                .withValidation((response, job) -> new MultiChecksumResponseValidator(2, 25, job.getDeviceInformation()
                                                                                                                                                .getMeasurementCount())
                                                                        .validate(response, job))
                                                                .withValueCheck(0x67, MEASUREMENT_COUNT)
                                                                .build());

        // This and the other write commands below have a conversion policy that shapes the
        // outgoing data and accept any success reply; none of them decodes a value.
        commands.put(Capability.SET_TIME_AND_DATE,
                new CommandBuilder(Capability.SET_TIME_AND_DATE).command(0x8D)
                                                                .conversionPolicy(new SetTimeAndDateCommandConversionPolicy())
                                                                .expectSuccess()
                                                                .build());
        // Reuses ProtocolSettingsCommandConversionPolicy, the same policy as
        // READ_PROTOCOL_SETTINGS, so a change to that policy affects both commands.
        commands.put(Capability.SET_PROTOCOL_NUMBER,
                new CommandBuilder(Capability.SET_PROTOCOL_NUMBER).command(0xA8)
                                                                  .conversionPolicy(new ProtocolSettingsCommandConversionPolicy())
                                                                  .expectSuccess()
                                                                  .build());
        // The two protocol-programming commands use separate opcodes and separate conversion
        // policies.
        commands.put(Capability.PROGRAM_PROTOCOL_PART1,
                new CommandBuilder(Capability.PROGRAM_PROTOCOL_PART1).command(0x6F)
                                                                     .conversionPolicy(new ProtocolProgrammingPart1CommandConversionPolicy())
                                                                     .expectSuccess()
                                                                     .build());
        commands.put(Capability.PROGRAM_PROTOCOL_PART2,
                new CommandBuilder(Capability.PROGRAM_PROTOCOL_PART2).command(0x73)
                                                                     .conversionPolicy(new ProtocolProgrammingPart2CommandConversionPolicy())
                                                                     .expectSuccess()
                                                                     .build());
        // StringPayloadConversionPolicy gets 15 here and 16 for WRITE_LICENSE, so the two payload
        // settings are configured independently.
        commands.put(Capability.WRITE_PATIENT_KEY,
                new CommandBuilder(Capability.WRITE_PATIENT_KEY).command(0x79)
                                                                .conversionPolicy(new StringPayloadConversionPolicy(15))
                                                                .expectSuccess()
                                                                .build());

        // WRITE_HEADER and READ_HEADER share HeaderCommandConversionPolicy but differ in whether a
        // decoded reply is expected.
        commands.put(Capability.WRITE_HEADER,
                new CommandBuilder(Capability.WRITE_HEADER).command(0xE6)
                                                           .conversionPolicy(new HeaderCommandConversionPolicy())
                                                           .expectSuccess()
                                                           .build());

        // The value check uses 0xe8, one above this command's opcode 0xE7, so the expected reply
        // value does not simply echo the command.
        commands.put(Capability.READ_HEADER,
                new CommandBuilder(Capability.READ_HEADER).command(0xE7)
                                                          .conversionPolicy(new HeaderCommandConversionPolicy())
                                                          .expect(new HeaderDataResponsePolicy())
                                                          .withValueCheck(0xe8, "READ_HEADER: invalid response")
                                                          .withCheckSumValidation()

                                                          .build());
        return commands;
    }

    /**
     * Installed only when the profile marks commands as encrypted; none of these operations exist
     * on plain or discovery drivers.
     */
    private Map<Operation, ICommand> encryptedCommands()
    {
        Map<Operation, ICommand> commands = new HashMap<>();
        // The three license commands share StringResponsePolicy(7, 24) and
        // LicenseResponseValidator, and their value check repeats each command's own opcode.
        commands.put(Capability.READ_LICENSE,
                new CommandBuilder(Capability.READ_LICENSE).command(0xCC)
                                                           .expect(new StringResponsePolicy(7, 24))
                                                           .withValueCheck(0xCC, "License: ")
                                                           .withValidation(new LicenseResponseValidator())
                                                           .withCheckSumValidation()

                                                           .build());
        // Sends a payload through StringPayloadConversionPolicy(16) and then decodes the returned
        // license like READ_LICENSE.
        commands.put(Capability.WRITE_LICENSE,
                new CommandBuilder(Capability.WRITE_LICENSE).command(0xCB)
                                                            .conversionPolicy(new StringPayloadConversionPolicy(16))
                                                            .expect(new StringResponsePolicy(7, 24))
                                                            .withValueCheck(0xCB, "License: ")
                                                            .withValidation(new LicenseResponseValidator())
                                                            .withCheckSumValidation()

                                                            .build());
        // Calls the same builder steps as the other license commands, but with checksum validation
        // set before LicenseResponseValidator instead of after.
        commands.put(Capability.RESET_LICENSE,
                new CommandBuilder(Capability.RESET_LICENSE).command(0xDA)
                                                            .expect(new StringResponsePolicy(7, 24))
                                                            .withValueCheck(0xDA, "License: ")
                                                            .withCheckSumValidation()
                                                            .withValidation(new LicenseResponseValidator())

                                                            .build());
        // readBufferSize and HashResponsePolicy both receive 51, and there is no checksum
        // validation, only the value check against the opcode 0x71.
        commands.put(Capability.GENERATE_HASH,
                new CommandBuilder(Capability.GENERATE_HASH).command(0x71)
                                                            .readBufferSize(51)
                                                            .expect(new HashResponsePolicy(51))
                                                            .withValueCheck(0x71)

                                                            .build());
        // The main reply is decoded by SinglePwaMeasurementResponsePolicy, and further data goes
        // through a CompositeDataHandler. That handler carries its own validator and a nested
        // READ_PWA_RAW_DATA command built with opcode -1. The nested command is never put into the
        // map, so it can only run through this handler. Both the outer and the nested command call
        // extendedCodes.
        commands.put(Capability.READ_PWA_MEASUREMENT,
                new CommandBuilder(Capability.READ_PWA_MEASUREMENT).command(0x6E)
                                                                   .conversionPolicy(new SinglePwaMeasurementConversionPolicy(21))
                                                                   .expect(new SinglePwaMeasurementResponsePolicy())
                                                                   .withValueCheck(0, 6)
                                                                   .dataHandler(new CompositeDataHandler()
                                                                           .withValidation(new PWARawDataResponseCodeValidator())
                                                                           .addCommand(new CommandBuilder(Capability.READ_PWA_RAW_DATA)
                                                                                   .command(-1)
                                                                                   .expect(new PwaRawDataResponsePolicy(1536))
                                                                                   .extendedCodes()
                                                                                   .build()))
                                                                   .extendedCodes()
                                                                   .build());
        // Returns only the encrypted-only commands; build adds them after the main group, and
        // their keys differ from those in the other groups.
        return commands;
    }

    /**
     * Returns a new policy on each call, so READ_MEASUREMENT_COUNT and READ_MEASUREMENTS never
     * share a policy instance.
     */
    private ICommandConversionPolicy getConversionPolicyForDriver(AbpmDeviceProfile deviceProfile)
    {
        // An encrypted profile gets HashedCommandChecksumConversionPolicy(21), the same 21 passed
        // to SinglePwaMeasurementConversionPolicy; otherwise the plain
        // ChecksumCommandConversionPolicy is used.
        if (deviceProfile.isCommandsEncrypted())
            return new HashedCommandChecksumConversionPolicy(21);
        return new ChecksumCommandConversionPolicy();
    }
}
