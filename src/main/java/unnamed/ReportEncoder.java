/*
 * Serializes crash-session data as protobuf fields written straight to a ProtoOutput. Each nested
 * message is written as a tag with wire type 2, then a varint length, then its fields, so its
 * exact byte size must be known before any of its fields are streamed. The sizeOf helpers compute
 * those sizes and mirror the writers field by field. Any field added, removed or made conditional
 * in a writer must change its helper the same way, or a length prefix will disagree with the bytes
 * that follow. writeEvent is the largest, combining threads, the cause chain, attributes, runtime
 * state and the session log.
 */
package unnamed;

import android.app.ActivityManager;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/** Writes crash session data as length-delimited protobuf messages. */
final class ReportEncoder {

    /**
     * Written into both string fields of the header submessage in writeEvent; sizeOfHeader sizes
     * the same bytes.
     */
    private static final ProtoBytes ZERO_VALUE = ProtoBytes.fromUtf8("0");

    /**
     * Value of field 8 in the application message, written only when a Unity version is given.
     */
    private static final ProtoBytes UNITY_NAME = ProtoBytes.fromUtf8("Unity");

    /**
     * Writes three top-level fields rather than a nested message, so no length prefix is needed.
     */
    public static void writeUserInfo(ProtoOutput output, String identifier, String name, long timestamp) throws IOException {
        output.writeBytes(1, ProtoBytes.fromUtf8(name));
        output.writeBytes(2, ProtoBytes.fromUtf8(identifier));
        output.writeUInt64(3, timestamp);
    }

    public static void writeApplication(ProtoOutput output, String appId, String organizationKey, String versionCode, String versionName, String installId, int deliveryMechanism, String unityVersion) throws IOException {
        ProtoBytes appIdBytes = ProtoBytes.fromUtf8(appId);
        ProtoBytes organizationKeyBytes = ProtoBytes.fromUtf8(organizationKey);
        ProtoBytes versionCodeBytes = ProtoBytes.fromUtf8(versionCode);
        ProtoBytes versionNameBytes = ProtoBytes.fromUtf8(versionName);
        ProtoBytes installIdBytes = ProtoBytes.fromUtf8(installId);
        ProtoBytes unityVersionBytes = null;
        if (unityVersion != null) {
            unityVersionBytes = ProtoBytes.fromUtf8(unityVersion);
        }
        // Field 7 is length-delimited, so its whole body is summed below before any field is
        // written.
        output.writeTag(7, 2);
        int size = 0 + ProtoOutput.computeBytesSize(1, appIdBytes) + ProtoOutput.computeBytesSize(2, versionCodeBytes) + ProtoOutput.computeBytesSize(3, versionNameBytes);
        int organizationSize = ProtoOutput.computeBytesSize(1, organizationKeyBytes) + 0;
        // The organization key is a nested message under field 5, so its tag, length varint and
        // body are all counted; e.g. a 10-byte body adds 1 + 1 + 10 bytes.
        int appSize = size + ProtoOutput.computeRawVarint32Size(organizationSize) + ProtoOutput.computeTagSize(5) + organizationSize + ProtoOutput.computeBytesSize(6, installIdBytes);
        if (unityVersionBytes != null) {
            appSize += ProtoOutput.computeBytesSize(8, UNITY_NAME) + ProtoOutput.computeBytesSize(9, unityVersionBytes);
        }
        // The delivery-mechanism enum is added to the length here rather than to appSize, and is
        // written last.
        output.writeRawVarint32(appSize + ProtoOutput.computeEnumSize(10, deliveryMechanism));
        output.writeBytes(1, appIdBytes);
        output.writeBytes(2, versionCodeBytes);
        output.writeBytes(3, versionNameBytes);
        output.writeTag(5, 2);
        output.writeRawVarint32(0 + ProtoOutput.computeBytesSize(1, organizationKeyBytes));
        output.writeBytes(1, organizationKeyBytes);
        output.writeBytes(6, installIdBytes);
        if (unityVersionBytes != null) {
            output.writeBytes(8, UNITY_NAME);
            output.writeBytes(9, unityVersionBytes);
        }
        output.writeEnum(10, deliveryMechanism);
    }

    public static void writeOperatingSystem(ProtoOutput output, String version, String buildVersion, boolean rooted) throws IOException {
        ProtoBytes versionBytes = ProtoBytes.fromUtf8(version);
        ProtoBytes buildVersionBytes = ProtoBytes.fromUtf8(buildVersion);
        // Field 1 is written as enum value 3 whatever the arguments are.
        output.writeTag(8, 2);
        output.writeRawVarint32(0 + ProtoOutput.computeEnumSize(1, 3) + ProtoOutput.computeBytesSize(2, versionBytes) + ProtoOutput.computeBytesSize(3, buildVersionBytes) + ProtoOutput.computeBoolSize(4));
        output.writeEnum(1, 3);
        output.writeBytes(2, versionBytes);
        output.writeBytes(3, buildVersionBytes);
        output.writeBool(4, rooted);
    }

    /**
     * A null model, manufacturer or model class leaves its field out of both the size and the
     * write; null identifiers means no identifier entries.
     */
    public static void writeDevice(ProtoOutput output, int architecture, String model, int coreCount, long totalRam, long diskSpace, boolean emulator, Map<IdentifierManager.IdType, String> identifiers, int state, String manufacturer, String modelClass) throws IOException {
        ProtoBytes modelBytes = toNullableBytes(model);
        ProtoBytes modelClassBytes = toNullableBytes(modelClass);
        ProtoBytes manufacturerBytes = toNullableBytes(manufacturer);
        output.writeTag(9, 2);
        int start = 0;
        int size = start + ProtoOutput.computeEnumSize(3, architecture) + (modelBytes == null ? 0 : ProtoOutput.computeBytesSize(4, modelBytes)) + ProtoOutput.computeUInt32Size(5, coreCount) + ProtoOutput.computeUInt64Size(6, totalRam) + ProtoOutput.computeUInt64Size(7, diskSpace) + ProtoOutput.computeBoolSize(10);
        if (identifiers != null) {
            // Each identifier becomes a repeated field-11 submessage whose size is recomputed in
            // the write loop, so both loops must see the same map contents in the same order.
            for (Map.Entry<IdentifierManager.IdType, String> entry : identifiers.entrySet()) {
                int entrySize = entrySize(entry.getKey(), entry.getValue());
                size += ProtoOutput.computeTagSize(11) + ProtoOutput.computeRawVarint32Size(entrySize) + entrySize;
            }
        }
        output.writeRawVarint32(size + ProtoOutput.computeUInt32Size(12, state) + (manufacturerBytes == null ? 0 : ProtoOutput.computeBytesSize(13, manufacturerBytes)) + (modelClassBytes == null ? 0 : ProtoOutput.computeBytesSize(14, modelClassBytes)));
        output.writeEnum(3, architecture);
        if (modelBytes != null) {
            output.writeBytes(4, modelBytes);
        }
        output.writeUInt32(5, coreCount);
        output.writeUInt64(6, totalRam);
        output.writeUInt64(7, diskSpace);
        output.writeBool(10, emulator);
        if (identifiers != null) {
            for (Map.Entry<IdentifierManager.IdType, String> entry : identifiers.entrySet()) {
                output.writeTag(11, 2);
                output.writeRawVarint32(entrySize(entry.getKey(), entry.getValue()));
                output.writeEnum(1, entry.getKey().protobufIndex);
                output.writeBytes(2, ProtoBytes.fromUtf8(entry.getValue()));
            }
        }
        output.writeUInt32(12, state);
        if (manufacturerBytes != null) {
            output.writeBytes(13, manufacturerBytes);
        }
        if (modelClassBytes != null) {
            output.writeBytes(14, modelClassBytes);
        }
    }

    /**
     * A null id is written as an empty string, so field 1 is always present; a null name or email
     * leaves its field out.
     */
    public static void writeIdentifiers(ProtoOutput output, String id, String name, String email) throws IOException {
        if (id == null) {
            id = "";
        }
        ProtoBytes idBytes = ProtoBytes.fromUtf8(id);
        ProtoBytes nameBytes = toNullableBytes(name);
        ProtoBytes emailBytes = toNullableBytes(email);
        int size = 0 + ProtoOutput.computeBytesSize(1, idBytes);
        if (name != null) {
            size += ProtoOutput.computeBytesSize(2, nameBytes);
        }
        if (email != null) {
            size += ProtoOutput.computeBytesSize(3, emailBytes);
        }
        output.writeTag(6, 2);
        output.writeRawVarint32(size);
        output.writeBytes(1, idBytes);
        if (name != null) {
            output.writeBytes(2, nameBytes);
        }
        if (email != null) {
            output.writeBytes(3, emailBytes);
        }
    }

    /**
     * Writes field 10: timestamp, event type, the event body (field 3), runtime state (field 5)
     * and, when the log has content, the log (field 6). Each length is recomputed from the same
     * inputs, so the throwable, thread stacks and attributes must not change during the call.
     */
    public static void writeEvent(ProtoOutput output, long timestamp, String eventType, ThrowableData throwableData, Thread thread, StackTraceElement[] stackTrace, Thread[] threads, List<StackTraceElement[]> threadStacks, Map<String, String> attributes, SessionLogManager logManager, ActivityManager.RunningAppProcessInfo processInfo, int orientation, String imageName, String imageUuid, Float batteryLevel, int batteryVelocity, boolean proximityOn, long usedMemory, long usedStorage) throws IOException {
        ProtoBytes imageNameBytes = ProtoBytes.fromUtf8(imageName);
        ProtoBytes imageUuidBytes = imageUuid == null ? null : ProtoBytes.fromUtf8(imageUuid.replace("-", ""));
        // The log is read and then cleared before anything is written, so it is consumed even if a
        // later write throws.
        ProtoBytes logBytes = logManager.currentLog.getLogBytes();
        if (logBytes == null) {
            // nothing was logged during this session
            Sdk.getLogger();
        }
        logManager.clearLog();
        output.writeTag(10, 2);
        int size = 0 + ProtoOutput.computeUInt64Size(1, timestamp) + ProtoOutput.computeBytesSize(2, ProtoBytes.fromUtf8(eventType));
        // Sizes are built outer to inner: the event body wraps the core submessage plus
        // attributes, the process flag and orientation.
        int sizeOfEventWithExtras = sizeOfEventWithExtras(throwableData, thread, stackTrace, threads, threadStacks, imageNameBytes, imageUuidBytes, attributes, processInfo, orientation);
        int withEvent = size + ProtoOutput.computeRawVarint32Size(sizeOfEventWithExtras) + ProtoOutput.computeTagSize(3) + sizeOfEventWithExtras;
        int sizeOfRuntimeState = sizeOfRuntimeState(batteryLevel, batteryVelocity, orientation, usedMemory, usedStorage);
        int total = withEvent + ProtoOutput.computeRawVarint32Size(sizeOfRuntimeState) + ProtoOutput.computeTagSize(5) + sizeOfRuntimeState;
        if (logBytes != null) {
            int logSize = ProtoOutput.computeBytesSize(1, logBytes);
            total += ProtoOutput.computeTagSize(6) + ProtoOutput.computeRawVarint32Size(logSize) + logSize;
        }
        output.writeRawVarint32(total);
        output.writeUInt64(1, timestamp);
        output.writeBytes(2, ProtoBytes.fromUtf8(eventType));
        output.writeTag(3, 2);
        output.writeRawVarint32(sizeOfEventWithExtras(throwableData, thread, stackTrace, threads, threadStacks, imageNameBytes, imageUuidBytes, attributes, processInfo, orientation));
        output.writeTag(1, 2);
        // The core length covers the crashed thread, the other threads, the cause chain, the
        // header and identifiers, in the order they are written next.
        output.writeRawVarint32(sizeOfEventCore(throwableData, thread, stackTrace, threads, threadStacks, imageNameBytes, imageUuidBytes));
        // The crashed thread goes first with importance 4; the others follow with importance 0,
        // pairing threads[i] with threadStacks.get(i), so the list needs at least threads.length
        // entries.
        writeThread(output, thread, stackTrace, 4, true);
        for (int index = 0; index < threads.length; index++) {
            writeThread(output, threads[index], threadStacks.get(index), 0, false);
        }
        // The top throwable goes in field 2 and each cause in field 6 inside its parent, down to
        // depth 8; throwableData must not be null.
        ThrowableData current = throwableData;
        int fieldNumber = 2;
        int depth = 1;
        while (true) {
            output.writeTag(fieldNumber, 2);
            // The size at this depth includes every deeper cause, so each cause's bytes fall
            // inside its parent's length.
            output.writeRawVarint32(sizeOfCauseChain(current, depth, 8));
            output.writeBytes(1, ProtoBytes.fromUtf8(current.className));
            String message = current.message;
            if (message != null) {
                output.writeBytes(3, ProtoBytes.fromUtf8(message));
            }
            for (StackTraceElement frame : current.stackTrace) {
                writeFrame(output, 4, frame, true);
            }
            current = current.cause;
            if (current == null) {
                break;
            }
            // E.g. a chain of 10 throwables writes depths 1 to 8 in full, and the last 2 are only
            // counted into field 7 of the eighth.
            if (depth < 8) {
                depth++;
                fieldNumber = 6;
                continue;
            }
            // chain is too deep: only record how many causes were left out
            int omitted = 0;
            while (current != null) {
                current = current.cause;
                omitted++;
            }
            output.writeUInt32(7, omitted);
            break;
        }
        // Header submessage holding two ZERO_VALUE strings and a zero uint64, so its size is the
        // constant from sizeOfHeader.
        output.writeTag(3, 2);
        output.writeRawVarint32(sizeOfHeader());
        output.writeBytes(1, ZERO_VALUE);
        output.writeBytes(2, ZERO_VALUE);
        output.writeUInt64(3, 0L);
        // Identifiers submessage: two zero uint64 fields, the image name, and the UUID with its
        // dashes removed when one was given.
        output.writeTag(4, 2);
        output.writeRawVarint32(sizeOfIdentifiers(imageNameBytes, imageUuidBytes));
        output.writeUInt64(1, 0L);
        output.writeUInt64(2, 0L);
        output.writeBytes(3, imageNameBytes);
        if (imageUuidBytes != null) {
            output.writeBytes(4, imageUuidBytes);
        }
        // A null or empty map writes no entries; a null value is written as an empty string, as
        // sizeOfStringPair also assumes.
        if (!(attributes == null || attributes.isEmpty())) {
            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                output.writeTag(2, 2);
                output.writeRawVarint32(sizeOfStringPair(entry.getKey(), entry.getValue()));
                output.writeBytes(1, ProtoBytes.fromUtf8(entry.getKey()));
                String value = entry.getValue();
                if (value == null) {
                    value = "";
                }
                output.writeBytes(2, ProtoBytes.fromUtf8(value));
            }
        }
        if (processInfo != null) {
            // True when the process importance differs from 100; the field is left out when
            // processInfo is null.
            output.writeBool(3, processInfo.importance != 100);
        }
        output.writeUInt32(4, orientation);
        output.writeTag(5, 2);
        output.writeRawVarint32(sizeOfRuntimeState(batteryLevel, batteryVelocity, orientation, usedMemory, usedStorage));
        // Battery level is a fixed 32-bit field (wire type 5), written as the four little-endian
        // bytes of its raw float bits and left out when null.
        if (batteryLevel != null) {
            float floatValue = batteryLevel.floatValue();
            output.writeTag(1, 5);
            int floatToRawIntBits = Float.floatToRawIntBits(floatValue);
            output.writeRawByte((byte) (floatToRawIntBits & 255));
            output.writeRawByte((byte) ((floatToRawIntBits >> 8) & 255));
            output.writeRawByte((byte) ((floatToRawIntBits >> 16) & 255));
            output.writeRawByte((byte) ((floatToRawIntBits >> 24) & 255));
        }
        // Velocity is zigzag-encoded, so small negatives stay short: -1 becomes 1 and 1 becomes 2.
        output.writeTag(2, 0);
        output.writeRawVarint32(ProtoOutput.encodeZigZag32(batteryVelocity));
        output.writeBool(3, proximityOn);
        output.writeUInt32(4, orientation);
        output.writeUInt64(5, usedMemory);
        output.writeUInt64(6, usedStorage);
        if (logBytes != null) {
            output.writeTag(6, 2);
            output.writeRawVarint32(ProtoOutput.computeBytesSize(1, logBytes));
            output.writeBytes(1, logBytes);
        }
    }

    /**
     * Thread submessage under field 1: name, importance, then each frame as field 3.
     */
    private static void writeThread(ProtoOutput output, Thread thread, StackTraceElement[] stackTrace, int importance, boolean crashed) throws IOException {
        output.writeTag(1, 2);
        output.writeRawVarint32(sizeOfThread(thread, stackTrace, importance, crashed));
        output.writeBytes(1, ProtoBytes.fromUtf8(thread.getName()));
        output.writeUInt32(2, importance);
        for (StackTraceElement frame : stackTrace) {
            writeFrame(output, 3, frame, crashed);
        }
    }

    /**
     * Native frames carry their line number, clamped at 0, in field 1 and omit field 4; other
     * frames put 0 in field 1 and a positive line number in field 4.
     */
    private static void writeFrame(ProtoOutput output, int fieldNumber, StackTraceElement stackTraceElement, boolean crashed) throws IOException {
        output.writeTag(fieldNumber, 2);
        output.writeRawVarint32(sizeOfFrame(stackTraceElement, crashed));
        if (stackTraceElement.isNativeMethod()) {
            output.writeUInt64(1, (long) Math.max(stackTraceElement.getLineNumber(), 0));
        } else {
            output.writeUInt64(1, 0L);
        }
        output.writeBytes(2, ProtoBytes.fromUtf8(stackTraceElement.getClassName() + "." + stackTraceElement.getMethodName()));
        if (stackTraceElement.getFileName() != null) {
            output.writeBytes(3, ProtoBytes.fromUtf8(stackTraceElement.getFileName()));
        }
        if (!stackTraceElement.isNativeMethod() && stackTraceElement.getLineNumber() > 0) {
            output.writeUInt64(4, (long) stackTraceElement.getLineNumber());
        }
        output.writeUInt32(5, crashed ? 4 : 0);
    }

    /**
     * Body size of one identifier submessage, enum index plus UTF-8 value, without its outer tag
     * and length.
     */
    private static int entrySize(IdentifierManager.IdType idType, String value) {
        return ProtoOutput.computeEnumSize(1, idType.protobufIndex) + 0 + ProtoOutput.computeBytesSize(2, ProtoBytes.fromUtf8(value));
    }

    private static ProtoBytes toNullableBytes(String value) {
        if (value == null) {
            return null;
        }
        return ProtoBytes.fromUtf8(value);
    }

    private static int sizeOfIdentifiers(ProtoBytes nameBytes, ProtoBytes uuidBytes) {
        int uuidSize;
        int size = 0 + ProtoOutput.computeUInt64Size(1, 0L) + ProtoOutput.computeUInt64Size(2, 0L) + ProtoOutput.computeBytesSize(3, nameBytes);
        if (uuidBytes == null) {
            uuidSize = 0;
        } else {
            uuidSize = ProtoOutput.computeBytesSize(4, uuidBytes);
        }
        return size + uuidSize;
    }

    /**
     * Mirrors the body of writeEvent's field 3: the core submessage, one pair per attribute, the
     * process flag when processInfo is non-null, and orientation.
     */
    private static int sizeOfEventWithExtras(ThrowableData throwableData, Thread thread, StackTraceElement[] stackTrace, Thread[] threads, List<StackTraceElement[]> threadStacks, ProtoBytes nameBytes, ProtoBytes uuidBytes, Map<String, String> attributes, ActivityManager.RunningAppProcessInfo processInfo, int orientation) {
        int sizeOfEventCore = sizeOfEventCore(throwableData, thread, stackTrace, threads, threadStacks, nameBytes, uuidBytes);
        int size = 0 + ProtoOutput.computeRawVarint32Size(sizeOfEventCore) + ProtoOutput.computeTagSize(1) + sizeOfEventCore;
        if (attributes != null) {
            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                int sizeOfStringPair = sizeOfStringPair(entry.getKey(), entry.getValue());
                size += ProtoOutput.computeRawVarint32Size(sizeOfStringPair) + ProtoOutput.computeTagSize(2) + sizeOfStringPair;
            }
        }
        if (processInfo != null) {
            size += ProtoOutput.computeBoolSize(3);
        }
        return size + ProtoOutput.computeUInt32Size(4, orientation);
    }

    /**
     * Adds each part's tag, length varint and body in the order writeEvent writes them.
     */
    private static int sizeOfEventCore(ThrowableData throwableData, Thread thread, StackTraceElement[] stackTrace, Thread[] threads, List<StackTraceElement[]> threadStacks, ProtoBytes nameBytes, ProtoBytes uuidBytes) {
        int sizeOfThread = sizeOfThread(thread, stackTrace, 4, true);
        int size = 0 + ProtoOutput.computeRawVarint32Size(sizeOfThread) + ProtoOutput.computeTagSize(1) + sizeOfThread;
        for (int index = 0; index < threads.length; index++) {
            int otherThreadSize = sizeOfThread(threads[index], threadStacks.get(index), 0, false);
            size += ProtoOutput.computeRawVarint32Size(otherThreadSize) + ProtoOutput.computeTagSize(1) + otherThreadSize;
        }
        // Starts at depth 1 with a limit of 8, the same bounds as writeEvent's cause loop.
        int sizeOfCauseChain = sizeOfCauseChain(throwableData, 1, 8);
        int withCauses = size + ProtoOutput.computeRawVarint32Size(sizeOfCauseChain) + ProtoOutput.computeTagSize(2) + sizeOfCauseChain;
        int sizeOfHeader = sizeOfHeader();
        int withHeader = withCauses + ProtoOutput.computeRawVarint32Size(sizeOfHeader) + ProtoOutput.computeTagSize(3) + sizeOfHeader;
        int sizeOfIdentifiers = sizeOfIdentifiers(nameBytes, uuidBytes);
        return withHeader + ProtoOutput.computeRawVarint32Size(sizeOfIdentifiers) + ProtoOutput.computeTagSize(3) + sizeOfIdentifiers;
    }

    /**
     * A null value is sized as an empty string, matching the write.
     */
    private static int sizeOfStringPair(String key, String value) {
        return ProtoOutput.computeBytesSize(1, ProtoBytes.fromUtf8(key)) + ProtoOutput.computeBytesSize(2, ProtoBytes.fromUtf8(value == null ? "" : value));
    }

    /**
     * Counts the optional float when batteryLevel is non-null, plus the five fields that are
     * always written.
     */
    private static int sizeOfRuntimeState(Float batteryLevel, int batteryVelocity, int orientation, long usedMemory, long usedStorage) {
        return (batteryLevel != null ? 0 + ProtoOutput.computeFloatSize() : 0) + ProtoOutput.computeSInt32Size(batteryVelocity) + ProtoOutput.computeBoolSize(3) + ProtoOutput.computeUInt32Size(4, orientation) + ProtoOutput.computeUInt64Size(5, usedMemory) + ProtoOutput.computeUInt64Size(6, usedStorage);
    }

    /**
     * Each level adds its class name, optional message and frames. It then adds either the nested
     * cause's tag, length and body, or at maxDepth the count of causes left out, e.g. 3 further
     * causes below depth 8 add a field-7 value of 3.
     */
    private static int sizeOfCauseChain(ThrowableData throwableData, int depth, int maxDepth) {
        int size = 0 + ProtoOutput.computeBytesSize(1, ProtoBytes.fromUtf8(throwableData.className));
        if (throwableData.message != null) {
            size += ProtoOutput.computeBytesSize(3, ProtoBytes.fromUtf8(throwableData.message));
        }
        for (StackTraceElement frame : throwableData.stackTrace) {
            int sizeOfFrame = sizeOfFrame(frame, true);
            size += ProtoOutput.computeRawVarint32Size(sizeOfFrame) + ProtoOutput.computeTagSize(4) + sizeOfFrame;
        }
        ThrowableData cause = throwableData.cause;
        if (cause != null) {
            if (depth < maxDepth) {
                int sizeOfCauseChain = sizeOfCauseChain(cause, depth + 1, maxDepth);
                size += ProtoOutput.computeRawVarint32Size(sizeOfCauseChain) + ProtoOutput.computeTagSize(6) + sizeOfCauseChain;
            } else {
                int omitted = 0;
                while (cause != null) {
                    cause = cause.cause;
                    omitted++;
                }
                size += ProtoOutput.computeUInt32Size(7, omitted);
            }
        }
        return size;
    }

    /**
     * Fixed, because every field of the header is a constant.
     */
    private static int sizeOfHeader() {
        return 0 + ProtoOutput.computeBytesSize(1, ZERO_VALUE) + ProtoOutput.computeBytesSize(2, ZERO_VALUE) + ProtoOutput.computeUInt64Size(3, 0L);
    }

    private static int sizeOfFrame(StackTraceElement stackTraceElement, boolean crashed) {
        int size = 0;
        if (stackTraceElement.isNativeMethod()) {
            size = 0 + ProtoOutput.computeUInt64Size(1, (long) Math.max(stackTraceElement.getLineNumber(), 0));
        } else {
            size = 0 + ProtoOutput.computeUInt64Size(1, 0L);
        }
        size = size + ProtoOutput.computeBytesSize(2, ProtoBytes.fromUtf8(stackTraceElement.getClassName() + "." + stackTraceElement.getMethodName()));
        if (stackTraceElement.getFileName() != null) {
            size = size + ProtoOutput.computeBytesSize(3, ProtoBytes.fromUtf8(stackTraceElement.getFileName()));
        }
        if (!stackTraceElement.isNativeMethod() && stackTraceElement.getLineNumber() > 0) {
            size += ProtoOutput.computeUInt64Size(4, (long) stackTraceElement.getLineNumber());
        }
        return size + ProtoOutput.computeUInt32Size(5, crashed ? 2 : 0);
    }

    /**
     * Same layout as writeThread; crashed only changes each frame's field 5.
     */
    private static int sizeOfThread(Thread thread, StackTraceElement[] stackTrace, int importance, boolean crashed) {
        int size = 0 + ProtoOutput.computeBytesSize(1, ProtoBytes.fromUtf8(thread.getName())) + ProtoOutput.computeUInt32Size(2, importance);
        for (StackTraceElement frame : stackTrace) {
            int sizeOfFrame = sizeOfFrame(frame, crashed);
            size += ProtoOutput.computeRawVarint32Size(sizeOfFrame) + ProtoOutput.computeTagSize(3) + sizeOfFrame;
        }
        return size;
    }
}
