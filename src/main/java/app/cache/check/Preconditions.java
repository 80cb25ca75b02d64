/*
 * Assertion helpers that log failures through ErrorReporter and then throw. Checks raise an
 * AssertionError through throwLogged, which passes it to logException and rethrows it unchanged,
 * while failUnreachable wraps its error in a RuntimeException. Logging builds and sends a report
 * only when the shared debugMode flag is false. setDebugMode forbids changing that flag once it is
 * false.
 */
package app.cache.check;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Objects;

public class Preconditions {
    /**
     * Starts as true; checkDebugModeSet treats null as not set.
     */
    private static Boolean debugMode = true;
    private static LogSink logger = new NoopLogSink();

    public interface LogSink {
    }

    private static class NoopLogSink implements LogSink {
    }

    // logs the exception, then throws it unchanged, even when it is a checked one
    public static <ExceptionType extends Throwable> RuntimeException throwLogged(ExceptionType e, Object... objects) {
        logException(e, objects);
        throw sneakyRethrow(e);
    }

    /**
     * Unlike throwLogged, the caller sees a RuntimeException whose cause is e.
     */
    public static <ExceptionType extends Throwable> RuntimeException throwWrapped(ExceptionType e, Object... objects) {
        logException(e, objects);
        throw new RuntimeException(e);
    }

    public static void requireTrue(boolean flag) {
        if (!flag) {
            throwLogged(new AssertionError(), "unknown reason");
        }
    }

    /**
     * The given throwable becomes the cause of the AssertionError that is thrown.
     */
    public static void requireTrueOrThrow(boolean check, Throwable e) {
        if (!check) {
            throwLogged(new AssertionError(e));
        }
    }

    public static void requireTrueWithInfo(boolean flag, Object... objects) {
        if (!flag) {
            throwLogged(new AssertionError(), objects);
        }
    }

    /**
     * Declared to return RuntimeException so callers can write throw before the call; the method
     * itself always throws.
     */
    public static RuntimeException rethrowLogged(Throwable e, Object... objects) {
        throw throwLogged(e, objects);
    }

    public static RuntimeException reportAndThrow(Throwable e, Object... objects) {
        throw throwLogged(e, objects);
    }

    public static void checkState(boolean flag) {
        requireTrue(flag);
    }

    public static void checkStateWithMessage(boolean flag, Object... objects) {
        requireTrueWithInfo(flag, objects);
    }

    public static <T> void ignore(T t) {
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static <T> T requireNonNull(T t) {
        if (t == null) {
            Preconditions.throwLogged(new NullPointerException("notnull failure"));
        }
        return t;
    }

    public static <T> T checkNotNull(T t) {
        return requireNonNull(t);
    }

    public static <T> T checkNonNull(T t) {
        return requireNonNull(t);
    }

    /**
     * The cast is unchecked, so a wrong type surfaces later as a ClassCastException where the
     * caller assigns the result.
     */
    public static <T> T requireNonNullAs(Object t) {
        if (t == null) {
            Preconditions.throwLogged(new NullPointerException("notnull failure"));
        }
        return (T) t;
    }

    @SuppressWarnings("unchecked")
    public static <T> T unreachable() {
        return failUnreachable("none");
    }

    @SuppressWarnings("unchecked")
    public static <T> T failUnreachable(String s) {
        Preconditions.throwWrapped(new AssertionError("This code should not be reached. Info: " + s));
        throw new IllegalStateException(); //never reached
    }

    /**
     * Because T is erased, the cast does nothing at run time, and a checked exception escapes
     * without being declared.
     */
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Skips everything while debugMode is true. Otherwise it writes the joined objects, the
     * exception message and its stack trace, each text part followed by a newline, into one text
     * sent through ErrorReporter.report. Any failure in logging, including report's
     * IllegalStateException before init, is swallowed, so the caller's own exception is still
     * thrown.
     */
    public static void logException(Throwable e, Object... objects) {
        try {
            if (Preconditions.debugMode)
                return;

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            String str;
            if (objects != null && objects.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (Object o : objects)
                    sb.append(o);
                str = sb.toString();
                if (!TextUtils.isEmpty(str)) {
                    out.write(str.getBytes());
                    out.write("\n".getBytes());
                }
            } else {
                str = null;
            }
            if (e != null) {
                str = e.getMessage();
                if (!TextUtils.isEmpty(str)) {
                    out.write(str.getBytes());
                    out.write("\n".getBytes());
                }
                e.printStackTrace(new PrintStream(out));
            }
            ErrorReporter.report(out.toString());
        } catch (Throwable ignored) {
        }
    }

    public static void checkDebugModeSet() {
        Objects.requireNonNull(Preconditions.debugMode, "Application must set Debug.DEBUG_MODE");
    }

    /**
     * Allowed while the flag is true or null; once it is false, further calls throw
     * UnsupportedOperationException.
     */
    public static void setDebugMode(Boolean debugMode) {
        if (Preconditions.debugMode != null && !Preconditions.debugMode)
            throw new UnsupportedOperationException();
        Preconditions.debugMode = debugMode;
    }
}
