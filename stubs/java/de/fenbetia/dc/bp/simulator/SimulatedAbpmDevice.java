/*
 * Stand-in for a Mobil-O-Graph ABPM recorder (no device is available here): a device model that
 * answers every command of the driver's command table in the byte layout of
 * de/fenbetia/dc/bp/internal/builder/PROTOCOL.md. It holds serial number, firmware, clock,
 * calibration date, voltages, protocol, patient key, stored measurements, header and license and,
 * for firmware other than 200007, signs commands with hash keys and stores pulse wave data.
 * System properties: device.simulator.firmware (default 200007) and
 * device.simulator.recording-hours (default 0): when above 0, writing a patient key to an empty
 * device records that many hours at once, as if the patient had worn it. record, plugged and the
 * counters dropReplies and corruptReplies let tests drive the device; received lists the opcodes
 * of the commands it heard.
 */
package de.fenbetia.dc.bp.simulator;

import de.fenbetia.dc.bp.domain.Protocol;
import de.fenbetia.dc.bp.internal.builder.Frames;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
public class SimulatedAbpmDevice {

    public static final int PLAIN_FIRMWARE = 200007;
    private static final int HASH_KEYS = 2 * Frames.DATA_LENGTH;
    private static final int PWA_SAMPLES = 768;

    /**
     * One stored event.
     */
    public record Measurement(int index, LocalDateTime time, int sys, int dia, int map, int hr, int code) {
    }

    private boolean plugged = true;
    private String serialNumber = "SIM000000001";
    private int firmwareNumber = Integer.getInteger("device.simulator.firmware", PLAIN_FIRMWARE);
    private int recordingHours = Integer.getInteger("device.simulator.recording-hours", 0);
    private int baudRate = 9600;
    private Duration clockOffset = Duration.ZERO;
    private LocalDateTime calibrationDate = LocalDateTime.of(2025, 1, 15, 10, 0);
    private int accumulatorMillivolts = 2850;
    private int memoryMillivolts = 3100;
    private Protocol protocol = defaultProtocol();
    private String patientKey = "";
    private List<Measurement> measurements = new ArrayList<>();
    private byte[][] header = new byte[4][20];
    private String license = "\0".repeat(17);
    private byte[] hashKeys;
    /**
     * Number of coming commands left unanswered, and answered with a broken checksum.
     */
    private int dropReplies;
    private int corruptReplies;
    private int pendingIntervalCount;
    private final List<Integer> received = Collections.synchronizedList(new ArrayList<>());
    /**
     * Seeded with 1, so every run yields the same readings, unlike a real recorder, whose values
     * come from measuring the patient.
     */
    private final Random random = new Random(1);

    public boolean isEncrypted() {
        return firmwareNumber != PLAIN_FIRMWARE;
    }

    public LocalDateTime now() {
        return LocalDateTime.now().plus(clockOffset).truncatedTo(ChronoUnit.SECONDS);
    }

    /**
     * Handles one command received at the given speed and hands the reply to out. Nothing is
     * answered while unplugged or at another speed than the device's.
     */
    public synchronized void answer(byte[] command, int portBaudRate, Consumer<byte[]> out) {
        if (!plugged || portBaudRate != baudRate || command.length == 0) {
            return;
        }
        received.add(command[0] & 0xFF);
        if (dropReplies > 0) {
            dropReplies--;
            return;
        }
        byte[] reply = reply(command);
        if (corruptReplies > 0 && reply.length >= Frames.REPLY_LENGTH) {
            corruptReplies--;
            reply[Frames.ID + Frames.DATA_LENGTH + 1] ^= 0x55;
        }
        out.accept(reply);
        if ((command[0] & 0xFF) == 0x75 && reply[0] == Frames.ACK) {
            baudRate = (command[1] & 0xFF) * 9600;
        }
    }

    private byte[] reply(byte[] command) {
        int opcode = command[0] & 0xFF;
        boolean signed = isEncrypted() && (opcode == 0x66 || opcode == 0x67 || opcode == 0x6E);
        if (signed ? !signatureValid(command) : command.length > 1 && !checksumValid(command)) {
            return nak();
        }
        if (!isEncrypted() && (opcode == 0x6E || opcode == 0x71 || opcode == 0xCB || opcode == 0xCC || opcode == 0xDA)) {
            return nak();
        }
        byte[] data = new byte[Frames.DATA_LENGTH];
        switch (opcode) {
            case 0x05, 0x9C:
                return ack();
            case 0x7C:
                System.arraycopy(Frames.text(serialNumber, 12), 0, data, 0, 12);
                data[12] = (byte) Frames.crc4(data, 0, 12);
                return Frames.reply(0x18, data);
            case 0xA0:
                System.arraycopy(Frames.text(firmwareNumber + "-04.21", 19), 0, data, 1, 19);
                return Frames.reply(0x3D, data);
            case 0x97:
                Frames.putU16(data, 0, accumulatorMillivolts);
                return Frames.reply(0x35, data);
            case 0x9B:
                Frames.putU16(data, 0, memoryMillivolts);
                return Frames.reply(0x37, data);
            case 0x7F:
                return Frames.reply(0x1B, Frames.dateTime(now()));
            case 0x8F:
                return Frames.reply(0x2B, Frames.dateTime(calibrationDate));
            case 0x8D:
                clockOffset = Duration.between(LocalDateTime.now(), Frames.dateTime(command, 1));
                return ack();
            case 0xA7:
                return Frames.reply(0x43, new byte[] {(byte) protocol.getProtocolNumber()});
            case 0xA8:
                protocol.setProtocolNumber(command[1] & 0xFF);
                return ack();
            case 0x6F:
                pendingIntervalCount = Math.min(command[1], 4);
                protocol.setShowFiguresAfterMeasurement(command[2] != 0);
                protocol.setIntervals(new ArrayList<>());
                storeIntervals(command, 3, 0);
                return ack();
            case 0x73:
                storeIntervals(command, 1, 2);
                return ack();
            case 0x70:
                return protocolSettings();
            case 0x79:
                patientKey = StringUtils.stripEnd(Frames.text(command, 1, 16), "\0");
                if (!patientKey.isEmpty() && measurements.isEmpty() && recordingHours > 0) {
                    record(Duration.ofHours(recordingHours));
                }
                return ack();
            case 0x7A:
                return Frames.reply(0x16, Frames.text(patientKey, 15));
            case 0x75:
                return command[1] == 1 || command[1] == 12 ? ack() : nak();
            case 0x66:
                Frames.putU16(data, 0, measurements.size());
                return Frames.reply(0x67, data);
            case 0x67:
                return dump();
            case 0xE1:
                measurements.clear();
                return Frames.reply(0x46, data);
            case 0xE6:
                header[command[1]] = Arrays.copyOfRange(command, 2, 22);
                return ack();
            case 0xE7:
                return Frames.reply(0xE8, header[command[1]]);
            case 0xCC, 0xCB, 0xDA:
                if (opcode == 0xDA) {
                    license = "\0".repeat(17);
                }
                // a license key is never accepted by this stand-in
                data[0] = (byte) (opcode == 0xCB ? 1 : 0);
                System.arraycopy(Frames.text(license, 17), 0, data, 4, 17);
                return Frames.reply(opcode, data);
            case 0x71:
                return hashes();
            case 0x6E:
                return pwa(Frames.u16(command, 2));
            default:
                return nak();
        }
    }

    /**
     * Stores measurements of the given time span up to now, as many per hour as the protocol's
     * interval at each hour asks for; with PWA measurements in an interval of an encrypted device
     * they are pulse wave measurements (return code 130).
     */
    public synchronized void record(Duration duration) {
        LocalDateTime end = now();
        LocalDateTime start = end.minus(duration);
        for (LocalDateTime hour = start.truncatedTo(ChronoUnit.HOURS); hour.isBefore(end); hour = hour.plusHours(1)) {
            int intervalIndex = intervalAt(hour.getHour());
            Protocol.Interval interval = intervalIndex < 0 ? null : protocol.getIntervals().get(intervalIndex);
            int perHour = interval == null ? 0 : interval.getMeasurementsPerHour();
            boolean night = intervalIndex == 3;
            for (int i = 0; i < perHour; i++) {
                LocalDateTime time = hour.plusMinutes(i * 60L / perHour);
                if (time.isBefore(start) || time.isAfter(end)) {
                    continue;
                }
                int sys = (int) ((night ? 112 : 128) + random.nextGaussian() * 8);
                int dia = (int) ((night ? 68 : 82) + random.nextGaussian() * 6);
                int hr = (int) ((night ? 58 : 72) + random.nextGaussian() * 5);
                int code = isEncrypted() && interval.getPwaMeasurementsPerHour() > 0 ? 130 : 0;
                measurements.add(new Measurement(measurements.size() + 1, time, sys, dia, dia + (sys - dia) / 3, hr, code));
            }
        }
    }

    private int intervalAt(int hour) {
        List<Protocol.Interval> intervals = protocol.getIntervals();
        for (int i = 0; i < intervals.size(); i++) {
            int from = intervals.get(i).getStartHour();
            int to = intervals.get(i).getEndHour();
            if (from <= to ? hour >= from && hour <= to : hour >= from || hour <= to) {
                return i;
            }
        }
        return -1;
    }

    private void storeIntervals(byte[] command, int offset, int first) {
        for (int i = first; i < Math.min(first + 2, pendingIntervalCount); i++) {
            protocol.getIntervals().add(Frames.interval(command, offset + (i - first) * Frames.INTERVAL_LENGTH));
        }
    }

    private byte[] protocolSettings() {
        byte[] first = new byte[Frames.DATA_LENGTH];
        byte[] second = new byte[Frames.DATA_LENGTH];
        List<Protocol.Interval> intervals = protocol.getIntervals();
        first[0] = (byte) intervals.size();
        first[1] = (byte) (protocol.isShowFiguresAfterMeasurement() ? 1 : 0);
        for (int i = 0; i < intervals.size(); i++) {
            Frames.putInterval(i < 2 ? first : second, (i < 2 ? 2 : -10) + i * Frames.INTERVAL_LENGTH, intervals.get(i));
        }
        byte[] reply = new byte[1 + 2 * Frames.BLOCK_LENGTH];
        reply[0] = Frames.STX;
        Frames.block(reply, 1, 0, 0x0D, first);
        Frames.block(reply, 1 + Frames.BLOCK_LENGTH, 1, 0x0E, second);
        return reply;
    }

    private byte[] dump() {
        int count = measurements.size();
        byte[] dump = new byte[Frames.REPLY_LENGTH + count * Frames.BLOCK_LENGTH];
        dump[0] = Frames.STX;
        for (int k = 0; k < count; k++) {
            Frames.block(dump, 1 + k * Frames.BLOCK_LENGTH, k, 0x67, encode(measurements.get(k)));
        }
        Frames.block(dump, 1 + count * Frames.BLOCK_LENGTH, count, 0x07, new byte[Frames.DATA_LENGTH]);
        return dump;
    }

    private byte[] encode(Measurement measurement) {
        byte[] data = new byte[Frames.DATA_LENGTH];
        Frames.putU16(data, 0, measurement.index());
        System.arraycopy(Frames.dateTime(measurement.time()), 0, data, 2, 6);
        Frames.putU16(data, 8, measurement.sys());
        Frames.putU16(data, 10, measurement.dia());
        Frames.putU16(data, 12, measurement.map());
        data[14] = (byte) measurement.hr();
        Frames.putU16(data, 15, measurement.code());
        Frames.putU16(data, 17, accumulatorMillivolts);
        data[19] = (byte) (measurement.code() == 130 ? 3 : 0);
        data[20] = (byte) (accumulatorMillivolts / 20);
        return data;
    }

    private byte[] hashes() {
        hashKeys = new byte[HASH_KEYS];
        random.nextBytes(hashKeys);
        byte[] reply = new byte[1 + 2 * Frames.BLOCK_LENGTH];
        reply[0] = Frames.STX;
        Frames.block(reply, 1, 0, 0x71, Arrays.copyOf(hashKeys, Frames.DATA_LENGTH));
        Frames.block(reply, 1 + Frames.BLOCK_LENGTH, 1, 0x71, Arrays.copyOfRange(hashKeys, Frames.DATA_LENGTH, HASH_KEYS));
        return reply;
    }

    /**
     * ACK and status 0 followed by 1536 bytes of pulse wave samples and status 0, or ACK and
     * status 1 when the measurement at that position has no pulse wave data.
     */
    private byte[] pwa(int position) {
        if (position >= measurements.size() || measurements.get(position).code() != 130) {
            return new byte[] {Frames.ACK, 1};
        }
        byte[] reply = new byte[2 + 2 * PWA_SAMPLES + 1];
        reply[0] = Frames.ACK;
        for (int i = 0; i < PWA_SAMPLES; i++) {
            int phase = (i + position * 7) % 96;
            // The samples are a damped sine that repeats every 96 samples and is shifted by the
            // measurement's position, whereas a real recorder returns the patient's measured pulse
            // wave.
            Frames.putU16(reply, 2 + 2 * i, (int) (2048 + 900 * Math.sin(2 * Math.PI * phase / 96) * Math.exp(-phase / 40.0)));
        }
        return reply;
    }

    private boolean checksumValid(byte[] command) {
        return Frames.checksum(command, 0, command.length - 2) == (command[command.length - 1] & 0xFF);
    }

    private boolean signatureValid(byte[] command) {
        int index = command.length > 1 ? command[1] & 0xFF : HASH_KEYS;
        return hashKeys != null && index < HASH_KEYS
               && ((Frames.checksum(command, 0, command.length - 2) + (hashKeys[index] & 0xFF)) & 0xFF)
                  == (command[command.length - 1] & 0xFF);
    }

    private static byte[] ack() {
        return new byte[] {Frames.ACK};
    }

    private static byte[] nak() {
        return new byte[] {Frames.NAK};
    }

    private static Protocol defaultProtocol() {
        Protocol protocol = new Protocol();
        protocol.setProtocolNumber(1);
        protocol.getIntervals().add(Protocol.IntervalBuilder.builder().startHour(7).endHour(7).measurementsPerHour(4).build());
        protocol.getIntervals().add(Protocol.IntervalBuilder.builder().startHour(8).endHour(8).measurementsPerHour(4).build());
        protocol.getIntervals().add(Protocol.IntervalBuilder.builder().startHour(9).endHour(21).measurementsPerHour(4).build());
        protocol.getIntervals().add(Protocol.IntervalBuilder.builder().startHour(22).endHour(6).measurementsPerHour(2).build());
        return protocol;
    }
}
