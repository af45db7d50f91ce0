/*
 * Wraps a string's UTF-8 encoding, made only through fromUtf8, which names the charset rather than
 * using the platform default.
 */
package unnamed;

import java.nio.charset.Charset;

/** Immutable UTF-8 bytes of a string field */
final class ProtoBytes {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    final byte[] bytes;

    private ProtoBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    static ProtoBytes fromUtf8(String text) {
        return new ProtoBytes(text.getBytes(UTF_8));
    }
}
