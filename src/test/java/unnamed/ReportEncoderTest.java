/*
 * Tests ReportEncoder by writing records into an in-memory ProtoOutput and parsing the bytes back
 * with protobuf's UnknownFieldSet, so each record is checked by field number without a schema. The
 * sub helper opens a nested message, and the fields helper flattens a message into a list of each
 * field number followed by its first value. The assertions compare those lists, often as sublists
 * that skip fields they don't check. Robolectric runs the tests so that Android classes such as
 * RunningAppProcessInfo and the Log shadow work.
 */
package unnamed;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.ActivityManager.RunningAppProcessInfo;

import com.google.protobuf.UnknownFieldSet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReportEncoderTest {

    /**
     * JUnit creates a new instance for each test method, so each test gets its own stream and the
     * parsed bytes hold only that test's records.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final ProtoOutput out = new ProtoOutput(bytes);

    /**
     * Parses the index-th length-delimited value of a field as a nested message; an index past the
     * end of that list throws.
     */
    private static UnknownFieldSet sub(UnknownFieldSet set, int field, int index) throws Exception {
        return UnknownFieldSet.parseFrom(set.getField(field).getLengthDelimitedList().get(index));
    }

    // field number, first value, ...
    private static List<Object> fields(UnknownFieldSet set) {
        List<Object> values = new ArrayList<>();
        // The sublist positions in the tests assume these keys come in ascending field-number
        // order.
        for (int n : set.asMap().keySet()) {
            UnknownFieldSet.Field f = set.getField(n);
            values.add(n);
            // Varints come back as Long and fixed32 values as Integer, hence the L suffixes below
            // and the int from floatToIntBits. A nested message falls to the last branch and shows
            // up as its raw bytes read as text, so the sublists step over those positions; for
            // example, index 7 of app is field 5's bytes.
            values.add(!f.getVarintList().isEmpty() ? f.getVarintList().get(0)
                    : !f.getFixed32List().isEmpty() ? f.getFixed32List().get(0) : f.getLengthDelimitedList().get(0).toStringUtf8());
        }
        return values;
    }

    @Test
    public void sessionRecordsReadBack() throws Exception {
        ReportEncoder.writeUserInfo(out, "s-1", "gen", 1500000000L);
        // The null first id is expected as an empty string in field 1, while the null last
        // argument leaves no field at all.
        ReportEncoder.writeIdentifiers(out, null, "Zoë", null);
        ReportEncoder.writeApplication(out, "pkg", "org", "42", "4.2", "in", 3, "5.6");
        ReportEncoder.writeOperatingSystem(out, "9", "PQ3A", true);
        // 6L << 30 is 6442450944 and 1L << 36 is 68719476736; the ANDROID_ID entry is expected
        // back as a nested field 11 holding type 100 and the value "a1".
        ReportEncoder.writeDevice(out, 5, "Pixel", 8, 6L << 30, 1L << 36, false,
                singletonMap(IdentifierManager.IdType.ANDROID_ID, "a1"), 1, "LG", "wal");
        // With null strings and a null map, fields 4, 11, 13 and 14 are expected to be absent,
        // while zero numbers still appear (fields 7 and 12 read 0).
        ReportEncoder.writeDevice(out, -1, null, 2, 1L, 0L, true, null, 0, null, null);

        UnknownFieldSet all = UnknownFieldSet.parseFrom(bytes.toByteArray());
        assertEquals(asList(1, "gen", 2, "s-1", 3, 1500000000L), fields(all).subList(0, 6));
        assertEquals(asList(1, "", 2, "Zoë"), fields(sub(all, 6, 0)));
        UnknownFieldSet app = sub(all, 7, 0);
        assertEquals(asList(1, "pkg", 2, "42", 3, "4.2", 5), fields(app).subList(0, 7));
        assertEquals(asList(6, "in", 8, "Unity", 9, "5.6", 10, 3L), fields(app).subList(8, 16));
        assertEquals(asList(1, "org"), fields(sub(app, 5, 0)));
        assertEquals(asList(1, 3L, 2, "9", 3, "PQ3A", 4, 1L), fields(sub(all, 8, 0)));
        UnknownFieldSet device = sub(all, 9, 0);
        assertEquals(asList(3, 5L, 4, "Pixel", 5, 8L, 6, 6L << 30, 7, 1L << 36, 10, 0L, 11), fields(device).subList(0, 13));
        assertEquals(asList(12, 1L, 13, "LG", 14, "wal"), fields(device).subList(14, 20));
        assertEquals(asList(1, 100L, 2, "a1"), fields(sub(device, 11, 0)));
        assertEquals(asList(3, -1L, 5, 2L, 6, 1L, 7, 0L, 10, 1L, 12, 0L), fields(sub(all, 9, 1)));
    }

    @Test
    public void eventReadsBackWithItsCauseChainCutAtEight() throws Exception {
        Throwable error = new IllegalStateException("e9");
        // Builds the chain e0 → e1 → … → e8 → e9 with e0 outermost, and gives e3 no message.
        for (int i = 8; i >= 0; i--) {
            error = new RuntimeException(i == 3 ? null : "e" + i, error);
        }
        final StackTraceElement[] frames = {new StackTraceElement("a.B", "run", "B.java", 42), new StackTraceElement("a.C", "nat", null, -2)};
        ThrowableData data = new ThrowableData(error, new StackTraceTransformer() {
            @Override
            public StackTraceElement[] transform(StackTraceElement[] stackTrace) {
                return frames;
            }
        });
        File log = File.createTempFile("log", null);
        Files.write(log.toPath(), "started".getBytes());
        SessionLogManager logs = new SessionLogManager(log);
        RunningAppProcessInfo process = new RunningAppProcessInfo();
        process.importance = 100;
        Thread main = Thread.currentThread();

        ReportEncoder.writeEvent(out, 77L, "crash", data, main, frames, new Thread[]{new Thread("worker")},
                singletonList(frames), singletonMap("k", (String) null), logs, process, 2, "pkg", "ab-cd", 0.5f, -3, true, 1000L, 2000L);
        ReportEncoder.writeEvent(out, 78L, "error", data, main, frames, new Thread[0],
                emptyList(), null, logs, null, 1, "x", null, null, 0, false, 0L, 0L);

        UnknownFieldSet all = UnknownFieldSet.parseFrom(bytes.toByteArray());
        UnknownFieldSet event = sub(all, 10, 0);
        assertEquals(asList(1, 77L, 2, "crash", 3), fields(event).subList(0, 5));
        UnknownFieldSet app = sub(event, 3, 0);
        UnknownFieldSet execution = sub(app, 1, 0);
        UnknownFieldSet crashed = sub(execution, 1, 0);
        assertEquals(asList(1, main.getName(), 2, 4L), fields(crashed).subList(0, 4));
        // The first frame gives class and method joined by a dot, plus file and line; the native
        // frame, with no file and line -2, is expected without fields 3 and 4.
        assertEquals(asList(1, 0L, 2, "a.B.run", 3, "B.java", 4, 42L, 5, 4L), fields(sub(crashed, 3, 0)));
        assertEquals(asList(1, 0L, 2, "a.C.nat", 5, 4L), fields(sub(crashed, 3, 1)));
        UnknownFieldSet cause = sub(execution, 2, 0);
        // Starts at e0 in execution field 2, and each step follows the nested cause in field 6; at
        // depth 4 the cursor is e3, whose null message leaves field 3 out.
        for (int depth = 1; depth < 8; depth++) {
            assertEquals(depth == 4 ? null : "e" + (depth - 1), cause.hasField(3) ? fields(cause).get(3) : null);
            cause = sub(cause, 6, 0);
        }
        // After seven steps the cursor is e7, the eighth level. It has no field 6, and its field 7
        // counts the two dropped causes, e8 and e9.
        assertEquals(asList(3, "e7", 4), fields(cause).subList(2, 5));
        assertEquals(asList(7, 2L), fields(cause).subList(6, 8));
        // The hyphen in "ab-cd" is expected to be stripped.
        assertEquals(asList(1, 0L, 2, 0L, 3, "pkg", 4, "abcd"), fields(sub(execution, 4, 0)));
        // A null attribute value reads back as an empty string.
        assertEquals(asList(1, "k", 2, ""), fields(sub(app, 2, 0)));
        assertEquals(asList(3, 0L, 4, 2L), fields(app).subList(4, 8));
        // battery level as fixed32, velocity -3 zigzagged to 5
        assertEquals(asList(1, Float.floatToIntBits(0.5f), 2, 5L, 3, 1L, 4, 2L, 5, 1000L, 6, 2000L), fields(sub(event, 5, 0)));
        assertEquals(asList(1, "started"), fields(sub(event, 6, 0)));

        UnknownFieldSet second = sub(all, 10, 1);
        // With no attributes and no process, the second event is expected to carry only fields 1,
        // 2, 3 and 5, so neither field 4 nor the log field 6.
        assertEquals(asList(1, 2, 3, 5), new ArrayList<>(second.asMap().keySet()));
        // The null battery level leaves field 1 out.
        assertFalse(sub(second, 5, 0).hasField(1));
        // The temporary log file is expected to be deleted once the events are written.
        assertFalse(log.exists());
    }

    @Test
    public void errorLoggerLogsTheMessage() {
        ErrorLogger.log("full");
        // ShadowLog keeps the Log calls that Robolectric captured, so this checks both the tag and
        // the text ErrorLogger used.
        assertEquals("full", ShadowLog.getLogsForTag("DigitalRecorder").get(0).msg);
    }
}
