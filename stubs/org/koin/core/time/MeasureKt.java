package org.koin.core.time;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Stand-in for koin-core 2.2.3's time measurement (MeasureKt), replacing that class as a whole
 * (stubs/ is compiled over the library's classes). The served class measures with kotlin.time's
 * TimeMark as a class, which the Kotlin standard library of this build has as an interface, so
 * every Koin start at log level INFO (PdfSignPlugin.init's androidLogger) failed with an
 * IncompatibleClassChangeError. Same members, measured with System.nanoTime.
 */
public final class MeasureKt {
    private MeasureKt() {}

    /** Runs the code; its duration in milliseconds. */
    public static double measureDuration(Function0<Unit> code) {
        return measureDurationForResult(code).getSecond();
    }

    public static void measureDuration(String message, Function0<Unit> code) {
        System.out.println(message + " - " + measureDuration(code) + " ms");
    }

    /** Runs the code; its result and its duration in milliseconds. */
    public static <T> Pair<T, Double> measureDurationForResult(Function0<? extends T> code) {
        long start = System.nanoTime();
        T result = code.invoke();
        return new Pair<>(result, (System.nanoTime() - start) / 1_000_000.0);
    }

    public static <T> T measureDurationForResult(String message, Function0<? extends T> code) {
        Pair<T, Double> timed = measureDurationForResult(code);
        System.out.println(message + " - " + timed.getSecond() + " ms");
        return timed.getFirst();
    }
}
