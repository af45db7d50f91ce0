/*
 * Maps a stack trace to another array of frames; ThrowableData applies it to each throwable it
 * captures.
 */
package unnamed;

interface StackTraceTransformer {
    StackTraceElement[] transform(StackTraceElement[] stackTrace);
}
