/*
 * Checks how WbResourceRequestBody.parse turns a call type and a JSON body into a request type,
 * URI and contract, and which bodies instead give an ERROR request with a message.
 */
package com.elnoro.mds.internal.operation;

import static com.elnoro.mds.SDSInternalDelegate.SDS_DEL;
import static com.elnoro.mds.SDSInternalDelegate.SDS_GET;
import static com.elnoro.mds.SDSInternalDelegate.SDS_POST;
import static com.elnoro.mds.SDSInternalDelegate.SDS_PUT;
import static com.elnoro.mds.SDSInternalDelegate.SDS_RESPONSE;
import static org.junit.Assert.assertEquals;

import com.elnoro.mds.internal.operation.WbResourceRequestBody.RequestType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WbResourceRequestBodyTest {

    /**
     * The error text is appended with no separator. The expected strings therefore show nothing
     * appended for valid requests, and show the URI printed as null for errors.
     */
    private static String describe(int sdsCallType, String body) {
        WbResourceRequestBody request = WbResourceRequestBody.parse(sdsCallType, body);
        return request.getRequestType() + " " + request.getRequestUri() + " " + request.getContract() + request.getError();
    }

    @Test
    public void theCallTypeAndTheFieldChooseTheRequest() {
        // Under SDS_POST, a Content field makes a POST even when Subscription is also present.
        // Without Content, Subscription makes a SUBSCRIBE. The contract is the JSON text of
        // whichever field was chosen.
        assertEquals("POST a {\"x\":1}", describe(SDS_POST, "{\"Uri\":\"a\",\"Content\":{\"x\":1},\"Subscription\":{}}"));
        assertEquals("SUBSCRIBE a {}", describe(SDS_POST, "{\"Uri\":\"a\",\"Subscription\":{}}"));
        assertEquals("GET a {}", describe(SDS_GET, "{\"Uri\":\"a\",\"Content\":{}}"));
        assertEquals("PUT a {}", describe(SDS_PUT, "{\"Uri\":\"a\",\"Content\":{}}"));
        // SDS_DEL follows the same pattern: Content gives DEL and wins over Unsubscription, which
        // alone gives UNSUBSCRIBE.
        assertEquals("DEL a {}", describe(SDS_DEL, "{\"Uri\":\"a\",\"Content\":{},\"Unsubscription\":{}}"));
        assertEquals("UNSUBSCRIBE a {}", describe(SDS_DEL, "{\"Uri\":\"a\",\"Unsubscription\":{}}"));
    }

    @Test
    public void aBodyThatCannotBeServedIsAnError() {
        // A GET without Content, a PUT with only Stream and Length, an empty Uri, and a call type
        // that is not a request each give their own message.
        assertEquals("ERROR null Invalid request body.", describe(SDS_GET, "{\"Uri\":\"a\"}"));
        assertEquals("ERROR null Invalid request body.", describe(SDS_PUT, "{\"Uri\":\"a\",\"Stream\":\"YWJj\",\"Length\":3}"));
        assertEquals("ERROR null Invalid request uri.", describe(SDS_POST, "{\"Uri\":\"\",\"Content\":{}}"));
        assertEquals("ERROR null Request could not be parsed.", describe(SDS_RESPONSE, "{\"Uri\":\"a\",\"Content\":{}}"));
        // A body with no Uri at all is also an error; only the type is checked here.
        assertEquals(RequestType.ERROR, WbResourceRequestBody.parse(SDS_GET, "{\"Content\":{}}").getRequestType());
    }
}
