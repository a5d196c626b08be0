/*
 * Byte layout of the ABPM serial protocol, shared by the command conversion policies, the reply
 * policies and validators, and device simulations. PROTOCOL.md in this folder describes it.
 */
package de.fenbetia.dc.bp.internal.builder;

import de.fenbetia.dc.bp.domain.Protocol;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Arrays;

public final class Frames {

    public static final int ACK = 0x06;
    public static final int NAK = 0x15;
    public static final int STX = 0x02;
    public static final int ETX = 0x03;
    /**
     * A reply block: sequence number, identifier, 21 data bytes, checksum, ETX.
     */
    public static final int BLOCK_LENGTH = 25;
    public static final int DATA_LENGTH = 21;
    /**
     * STX and one block.
     */
    public static final int REPLY_LENGTH = 26;
    /**
     * Position of the identifier and of the first data byte in a reply of one block.
     */
    public static final int ID = 2;
    public static final int DATA = 3;
    public static final int INTERVAL_LENGTH = 5;

    private Frames() {
    }

    /**
     * @return the sum of the bytes from..to (both inclusive), modulo 256
     */
    public static int checksum(byte[] bytes, int from, int to) {
        int sum = 0;
        for (int i = from; i <= to; i++) {
            sum += bytes[i] & 0xFF;
        }
        return sum & 0xFF;
    }

    /**
     * @return CRC-4/G-704 (polynomial x^4+x+1, reflected, initial value 0) of the bytes from
     * (inclusive) to to (exclusive)
     */
    public static int crc4(byte[] bytes, int from, int to) {
        int crc = 0;
        for (int i = from; i < to; i++) {
            crc ^= bytes[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x0C : crc >>> 1;
            }
        }
        return crc & 0x0F;
    }

    /**
     * @return opcode, payload and the checksum of both
     */
    public static byte[] command(int opcode, byte... payload) {
        byte[] frame = new byte[payload.length + 2];
        frame[0] = (byte) opcode;
        System.arraycopy(payload, 0, frame, 1, payload.length);
        frame[frame.length - 1] = (byte) checksum(frame, 0, frame.length - 2);
        return frame;
    }

    /**
     * @return a reply of STX followed by one block per data array (each up to 21 bytes), all with
     * the same identifier
     */
    public static byte[] reply(int id, byte[]... data) {
        byte[] reply = new byte[1 + data.length * BLOCK_LENGTH];
        reply[0] = STX;
        for (int k = 0; k < data.length; k++) {
            block(reply, 1 + k * BLOCK_LENGTH, k, id, data[k]);
        }
        return reply;
    }

    /**
     * Writes a block at offset: sequence number, identifier, data, checksum over identifier and
     * data, ETX.
     */
    public static void block(byte[] target, int offset, int sequence, int id, byte[] data) {
        target[offset] = (byte) sequence;
        target[offset + 1] = (byte) id;
        System.arraycopy(data, 0, target, offset + 2, Math.min(data.length, DATA_LENGTH));
        target[offset + 23] = (byte) checksum(target, offset + 1, offset + 22);
        target[offset + 24] = ETX;
    }

    public static int u16(byte[] bytes, int index) {
        return (bytes[index] & 0xFF) << 8 | bytes[index + 1] & 0xFF;
    }

    public static void putU16(byte[] bytes, int index, int value) {
        bytes[index] = (byte) (value >> 8);
        bytes[index + 1] = (byte) value;
    }

    /**
     * @return year - 2000, month, day, hour, minute, second
     */
    public static byte[] dateTime(LocalDateTime time) {
        return new byte[] {(byte) (time.getYear() - 2000), (byte) time.getMonthValue(), (byte) time.getDayOfMonth(),
                (byte) time.getHour(), (byte) time.getMinute(), (byte) time.getSecond()};
    }

    /**
     * @return the time at index, null when all six bytes are 0 (not set)
     */
    public static LocalDateTime dateTime(byte[] bytes, int index) {
        if (Arrays.equals(bytes, index, index + 6, new byte[6], 0, 6)) {
            return null;
        }
        return LocalDateTime.of(2000 + (bytes[index] & 0xFF), bytes[index + 1], bytes[index + 2],
                                bytes[index + 3], bytes[index + 4], bytes[index + 5]);
    }

    /**
     * @return the text in ISO-8859-1, cut or padded with NUL to length
     */
    public static byte[] text(String text, int length) {
        return Arrays.copyOf((text == null ? "" : text).getBytes(StandardCharsets.ISO_8859_1), length);
    }

    /**
     * @return the bytes from (inclusive) to to (exclusive) as ISO-8859-1 text, unchanged
     */
    public static String text(byte[] bytes, int from, int to) {
        return new String(bytes, from, to - from, StandardCharsets.ISO_8859_1);
    }

    /**
     * Writes start hour, end hour (both modulo 24), measurements and PWA measurements per hour and
     * the buzzer flag.
     */
    public static void putInterval(byte[] bytes, int index, Protocol.Interval interval) {
        bytes[index] = (byte) Math.floorMod(interval.getStartHour(), 24);
        bytes[index + 1] = (byte) Math.floorMod(interval.getEndHour(), 24);
        bytes[index + 2] = (byte) interval.getMeasurementsPerHour();
        bytes[index + 3] = (byte) interval.getPwaMeasurementsPerHour();
        bytes[index + 4] = (byte) (interval.getBuzzer() ? 1 : 0);
    }

    public static Protocol.Interval interval(byte[] bytes, int index) {
        return Protocol.IntervalBuilder.builder()
                                       .startHour(bytes[index])
                                       .endHour(bytes[index + 1])
                                       .measurementsPerHour(bytes[index + 2] & 0xFF)
                                       .pwaMeasurementsPerHour(bytes[index + 3] & 0xFF)
                                       .buzzer(bytes[index + 4] != 0)
                                       .build();
    }
}
