/*
 * Reads this machine's identifiers through FingerPrint and checks the static ping request that
 * initFingerPrint fills. The operating system type is expected to be LINUX, so the test holds only
 * on a Linux host.
 */
package it.ralvanex.armpclient.os;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.ralvanex.armpclient.licensing.bean.PingRequest;

import org.junit.jupiter.api.Test;

class FingerPrintTest {

    @Test
    void initFingerPrintReadsThisMachineAndFillsThePingRequest() throws Exception {
        FingerPrint fingerPrint = new FingerPrint();

        fingerPrint.initFingerPrint();

        assertNotNull(fingerPrint.getCpuID());
        assertNotNull(fingerPrint.getBaseID());
        assertNotNull(fingerPrint.getBiosID());
        assertNotNull(fingerPrint.getHostname());
        // A static getter, read only after initFingerPrint has run on an instance.
        PingRequest pingRequest = FingerPrint.getPingRequest();
        assertEquals("LINUX", pingRequest.getOperating_system_type());
        assertEquals(System.getProperty("os.arch"), pingRequest.getOperating_system_architecture());
        assertEquals(System.getProperty("java.version"), pingRequest.getRuntime_version());
        assertTrue(pingRequest.getMemory() > 0);
    }
}
