package com.elnoro.mds.internal.operation;

import static org.junit.Assert.assertEquals;

import com.elnoro.mds.internal.operation.WbResourceRequestBody.RequestType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WbResourceRequestBodyTest {

    private static String describe(int sdsCallType, String body) {
        WbResourceRequestBody request = WbResourceRequestBody.parse(sdsCallType, body);
        return request.getRequestType() + " " + request.getRequestUri() + " " + request.getContract() + request.getError();
    }

    @Test
    public void theCallTypeAndTheFieldChooseTheRequest() {
        assertEquals("POST a {\"x\":1}", describe(0, "{\"Uri\":\"a\",\"Content\":{\"x\":1},\"Subscription\":{}}"));
        assertEquals("SUBSCRIBE a {}", describe(0, "{\"Uri\":\"a\",\"Subscription\":{}}"));
        assertEquals("GET a {}", describe(1, "{\"Uri\":\"a\",\"Content\":{}}"));
        assertEquals("PUT a {}", describe(2, "{\"Uri\":\"a\",\"Content\":{}}"));
        assertEquals("DEL a {}", describe(3, "{\"Uri\":\"a\",\"Content\":{},\"Unsubscription\":{}}"));
        assertEquals("UNSUBSCRIBE a {}", describe(3, "{\"Uri\":\"a\",\"Unsubscription\":{}}"));
    }

    @Test
    public void aBodyThatCannotBeServedIsAnError() {
        assertEquals("ERROR null Invalid request body.", describe(1, "{\"Uri\":\"a\"}"));
        assertEquals("ERROR null Invalid request body.", describe(2, "{\"Uri\":\"a\",\"Stream\":\"YWJj\",\"Length\":3}"));
        assertEquals("ERROR null Invalid request uri.", describe(0, "{\"Uri\":\"\",\"Content\":{}}"));
        assertEquals("ERROR null Request could not be parsed.", describe(4, "{\"Uri\":\"a\",\"Content\":{}}"));
        assertEquals(RequestType.ERROR, WbResourceRequestBody.parse(1, "{\"Content\":{}}").getRequestType());
    }
}
