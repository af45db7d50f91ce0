/*
 * Encodes protobuf wire-format fields onto an OutputStream, and the static compute methods count
 * the same bytes without writing them, so a size is known before the data is written. Each field
 * write puts a tag first (field number shifted left three bits, or'd with the wire type), then the
 * value as a varint or as length-prefixed bytes. Int values are widened as unsigned 32-bit before
 * varint encoding, except in the enum methods, which sign-extend to 64 bits. The write and compute
 * paths share the same loop logic, so each compute method's result matches the byte count its
 * write counterpart produces.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/** Writes protobuf's wire format to a stream, and computes the sizes of the fields written. */
final class ProtoOutput {

    private static final int WIRETYPE_VARINT = 0;
    private static final int WIRETYPE_LENGTH_DELIMITED = 2;

    private final OutputStream out;

    ProtoOutput(OutputStream out) {
        this.out = out;
    }

    void writeTag(int fieldNumber, int wireType) throws IOException {
        // Example: field 2 with wire type 2 gives (2 << 3) | 2 = 18, written as the single byte
        // 0x12.
        writeRawVarint32((fieldNumber << 3) | wireType);
    }

    void writeRawVarint32(int value) throws IOException {
        // Masking with 0xFFFFFFFFL widens without sign extension, so -1 becomes 0xFFFFFFFF and
        // takes five bytes rather than ten.
        writeRawVarint64(value & 0xFFFFFFFFL);
    }

    private void writeRawVarint64(long value) throws IOException {
        // While more than seven bits remain, the low seven bits go out with the continuation bit
        // 0x80 set; for example, 300 is written as 0xAC then 0x02.
        while ((value & ~0x7FL) != 0) {
            this.out.write((int) ((value & 0x7F) | 0x80));
            // The unsigned shift drains the sign bit too, so a negative long ends after ten bytes
            // instead of looping forever.
            value >>>= 7;
        }
        this.out.write((int) value);
    }

    void writeRawByte(byte value) throws IOException {
        this.out.write(value);
    }

    void writeBytes(int fieldNumber, ProtoBytes value) throws IOException {
        writeTag(fieldNumber, WIRETYPE_LENGTH_DELIMITED);
        writeRawVarint32(value.bytes.length);
        this.out.write(value.bytes);
    }

    void writeUInt32(int fieldNumber, int value) throws IOException {
        writeTag(fieldNumber, WIRETYPE_VARINT);
        writeRawVarint32(value);
    }

    void writeUInt64(int fieldNumber, long value) throws IOException {
        writeTag(fieldNumber, WIRETYPE_VARINT);
        writeRawVarint64(value);
    }

    /** As protobuf writes an int32: a negative value takes ten bytes. */
    void writeEnum(int fieldNumber, int value) throws IOException {
        writeTag(fieldNumber, WIRETYPE_VARINT);
        // The int is sign-extended to long here, unlike writeUInt32, which is what makes a
        // negative enum ten bytes long.
        writeRawVarint64(value);
    }

    void writeBool(int fieldNumber, boolean value) throws IOException {
        writeTag(fieldNumber, WIRETYPE_VARINT);
        // A boolean is the one-byte varint 0 or 1.
        this.out.write(value ? 1 : 0);
    }

    static int encodeZigZag32(int value) {
        // The arithmetic shift gives all ones for negatives, so -1 maps to 1, 1 to 2 and -2 to 3,
        // keeping small magnitudes short as varints.
        return (value << 1) ^ (value >> 31);
    }

    static int computeRawVarint32Size(int value) {
        return computeRawVarint64Size(value & 0xFFFFFFFFL);
    }

    private static int computeRawVarint64Size(long value) {
        int size = 1;
        // Mirrors writeRawVarint64's loop: 0 to 127 count 1, 128 to 16383 count 2, and any
        // negative long counts 10.
        while ((value & ~0x7FL) != 0) {
            value >>>= 7;
            size++;
        }
        return size;
    }

    static int computeTagSize(int fieldNumber) {
        // The wire type sits in the low three bits, which never change the varint length, so it is
        // left out of the size.
        return computeRawVarint32Size(fieldNumber << 3);
    }

    static int computeBytesSize(int fieldNumber, ProtoBytes value) {
        // Tag, length varint, then the payload; for example, field 1 with 200 bytes counts 1 + 2 +
        // 200 = 203.
        return computeTagSize(fieldNumber) + computeRawVarint32Size(value.bytes.length) + value.bytes.length;
    }

    static int computeUInt32Size(int fieldNumber, int value) {
        return computeTagSize(fieldNumber) + computeRawVarint32Size(value);
    }

    static int computeUInt64Size(int fieldNumber, long value) {
        return computeTagSize(fieldNumber) + computeRawVarint64Size(value);
    }

    static int computeEnumSize(int fieldNumber, int value) {
        return computeTagSize(fieldNumber) + computeRawVarint64Size(value);
    }

    static int computeBoolSize(int fieldNumber) {
        // The value is always a single byte, as writeBool writes it.
        return computeTagSize(fieldNumber) + 1;
    }

    /** The float ReportEncoder writes as field 1: its tag and four bytes. */
    static int computeFloatSize() {
        return computeTagSize(1) + 4;
    }

    /** The zigzag-encoded value ReportEncoder writes as field 2, with its tag. */
    static int computeSInt32Size(int value) {
        // For example, -1 zigzags to 1, so the size is 1 tag byte plus 1 value byte, giving 2.
        return computeTagSize(2) + computeRawVarint32Size(encodeZigZag32(value));
    }
}
