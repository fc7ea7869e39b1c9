package com.elnoro.mds;

import static com.elnoro.mds.Support.mds;
import static org.junit.Assert.assertEquals;

import com.elnoro.mds.stubs.SensorDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MdsTest {

    @Test
    public void connectReportsTheLinkThenTheSerial() {
        SensorDevice.create("AA:BB:CC:00:00:01", "SN-1");
        Support.Recorder listener = new Support.Recorder();
        mds().connect("AA:BB:CC:00:00:01", listener);
        assertEquals("connect AA:BB:CC:00:00:01", listener.next());
        assertEquals("complete AA:BB:CC:00:00:01 SN-1", listener.next());
        Support.Recorder response = new Support.Recorder();
        mds().put("SN-1/Foo", "{\"a\":1}", response);
        assertEquals("success ", response.next());
        mds().get("SN-1/Foo", "", response);
        assertEquals("success {\"a\":1}", response.next());
        mds().disconnect("AA:BB:CC:00:00:01");
        assertEquals("disconnect AA:BB:CC:00:00:01", listener.next());
    }
}
