package com.brameno;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;

/** Waits for the SDK's worker, running what it posts to the main looper, and reads what reached Unity. */
public final class Await {
    public static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Messages sent through UnityPlayer.UnitySendMessage, as "gameObject.method: message". */
    public static List<String> unity() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            messages.add(item.msg);
        return messages;
    }

    /** Waits for the first message to Unity that starts with the given prefix and returns its content. */
    public static String unity(String prefix) throws InterruptedException {
        until(() -> unity().stream().anyMatch(m -> m.startsWith(prefix)));
        return unity().stream().filter(m -> m.startsWith(prefix)).findFirst().get().substring(prefix.length());
    }
}
