/*
 * Checks that Logger filters messages by the level set through NGBLEWrapper.setDebugLevel and
 * writes the messages that pass to Android logging, where ShadowLog collects them. At info level
 * the debug line is dropped while the info and error lines pass. After switching to trace, isTRACE
 * turns true and a verbose line passes too. Each message is expected as its tag in parentheses
 * followed by the formatted text, and the check keeps only lines that start with that tag.
 */
package com.elnoro.mds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selrozo.komposti.NGBLEWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void theNativeLevelDecidesWhatIsLogged() {
        Logger.setPipeToOSLoggingEnabled(true);
        NGBLEWrapper wrapper = new NGBLEWrapper();
        wrapper.setDebugLevel(NGBLEWrapper.DebugLevel.LOG_LEVEL_INFO);
        Logger.d("Test", "debug %d", 1);
        Logger.i("Test", "info %d", 2);
        Logger.e("Test", "error %s", "x");
        assertFalse(Logger.isTRACE());
        wrapper.setDebugLevel(NGBLEWrapper.DebugLevel.LOG_LEVEL_TRACE);
        assertTrue(Logger.isTRACE());
        Logger.v("Test", "trace");
        assertEquals(Arrays.asList("(Test)info 2", "(Test)error x", "(Test)trace"),
                ShadowLog.getLogs().stream().map(log -> log.msg)
                        .filter(msg -> msg.startsWith("(Test)")).collect(Collectors.toList()));
    }
}
