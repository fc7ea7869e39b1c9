/*
 * Checks that the success range of MdsHeader holds at both edges of 2xx, that a missing status
 * counts as a failure, and that malformed or null text throws MdsException.
 */
package com.elnoro.mds;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MdsHeaderTest {

    @Test
    public void onlyA2xxStatusIsASuccessAndTextThatIsNotJsonThrows() {
        assertTrue(MdsHeader.fromJsonString("{\"Status\":200}").isSuccess());
        assertTrue(MdsHeader.fromJsonString("{\"Status\":299}").isSuccess());
        assertFalse(MdsHeader.fromJsonString("{\"Status\":199}").isSuccess());
        assertFalse(MdsHeader.fromJsonString("{\"Status\":300}").isSuccess());
        // With no Status key the status reads as 0.
        assertFalse(MdsHeader.fromJsonString("{}").isSuccess());
        assertThrows(MdsException.class, () -> MdsHeader.fromJsonString("Status: 200"));
        // null is rejected in the same way as malformed text.
        assertThrows(MdsException.class, () -> MdsHeader.fromJsonString(null));
    }
}
