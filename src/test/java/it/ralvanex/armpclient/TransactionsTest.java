package it.ralvanex.armpclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.ralvanex.armpclient.analytics.dto.CardDataDTO;
import it.ralvanex.armpclient.analytics.dto.GeneralDataDTO;
import it.ralvanex.armpclient.analytics.restcall.DataTransaction;
import it.ralvanex.armpclient.clientconfiguration.ClientConfigurationTransaction;
import it.ralvanex.armpclient.exception.ArubaLicensingException;
import it.ralvanex.armpclient.licensing.LicensingTransaction;
import it.ralvanex.armpclient.update.ProgressIndicator;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.BackEndStandIn;

class TransactionsTest {

    @TempDir
    static Path workingDir;

    private static BackEndStandIn standIn;
    private static String dir;

    @BeforeAll
    static void startStandIn(@TempDir Path configurations) throws Exception {
        // The content is 12 bytes long (11 characters plus the newline), the size the progress
        // assertions expect.
        Files.writeString(configurations.resolve("machine-1"), "colour=blue\n");
        standIn = BackEndStandIn.start(0, configurations, configurations, "demo", 1);
        TestSupport.pointAt(workingDir, standIn.getBaseUrl());
        dir = workingDir.toString();
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop();
    }

    @Test
    void pingAnswersTheServersReplyAndFailsAnInactiveLicenceWhenChecked() throws Exception {
        LicensingTransaction transaction = new LicensingTransaction(dir, null);

        // Without the check flag an inactive licence comes back as a reply. With the flag the same
        // answer becomes an exception carrying LICENSE_NOT_ACTIVE.
        assertFalse(transaction.ping("machine-1", false).isActive());
        assertEquals("LICENSE_NOT_ACTIVE",
                assertThrows(ArubaLicensingException.class, () -> transaction.ping("machine-1", true)).getCodeError());
    }

    @Test
    void policiesAndTheCertificateOfAnInactiveMachineFail() {
        LicensingTransaction transaction = new LicensingTransaction(dir, null);

        assertEquals("POLICY_NOT_ACTIVE", assertThrows(ArubaLicensingException.class,
                () -> transaction.queryPolicy("machine-1", "clicks")).getCodeError());
        assertEquals("POLICY_NOT_ACTIVE", assertThrows(ArubaLicensingException.class,
                () -> transaction.updatePolicy("machine-1", "clicks", 5)).getCodeError());
        // Certificate retrieval for the same machine fails with the general server code rather
        // than a policy code.
        assertEquals("LICENSING_SERVER_ERROR", assertThrows(ArubaLicensingException.class,
                () -> transaction.retrieveX509Cert("machine-1", workingDir.resolve("cert.crt").toString())).getCodeError());
    }

    @Test
    void aCallWithNothingListeningFailsWithoutAReply(@TempDir Path otherDir) throws Exception {
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening on it,
        // so the call's connection is refused.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        TestSupport.pointAt(otherDir, "http://localhost:" + port + "/");

        ArubaLicensingException ex = assertThrows(ArubaLicensingException.class,
                () -> new LicensingTransaction(otherDir.toString(), null).ping("machine-1", false));
        // The message is passed again as the assertion message, so a failure shows what the
        // exception actually said.
        assertTrue(ex.getMessage().contains("ConnectException"), ex.getMessage());
    }

    @Test
    void getCustomConfigStreamsTheMachinesConfigurationAndFailsForAMachineWithNone() throws Exception {
        ClientConfigurationTransaction transaction = new ClientConfigurationTransaction(dir, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Holds the last maximum in slot 0 and the last value in slot 1. An array is used because
        // the anonymous class can only capture an effectively final local.
        int[] progress = new int[2];
        ProgressIndicator indicator = new ProgressIndicator() {
            public void setMinimum(int minimum) { }
            public void setMaximum(int maximum) { progress[0] = maximum; }
            public void setValue(int value) { progress[1] = value; }
            public void setValue(double value) { }
            public void setState(String state) { }
        };

        transaction.getCustomConfig("machine-1", out, indicator);

        assertEquals("colour=blue\n", out.toString());
        // Both the maximum and the final value equal the 12 bytes of machine-1's file.
        assertEquals(12, progress[0]);
        assertEquals(12, progress[1]);
        // This case checks getMessage rather than getCodeError, and passes a null indicator.
        assertEquals("LICENSING_SERVER_ERROR", assertThrows(ArubaLicensingException.class,
                () -> transaction.getCustomConfig("machine-2", new ByteArrayOutputStream(), null)).getMessage());
    }

    @Test
    void statisticsReachTheServerUnderTheMachineUuid() throws Exception {
        DataTransaction transaction = new DataTransaction(dir, null);

        List<GeneralDataDTO> general =
                transaction.sendGeneralData(Arrays.asList(new GeneralDataDTO(), new GeneralDataDTO()), "machine-1");
        // machine-2 has no configuration file, yet its statistics are still accepted.
        List<CardDataDTO> cards = transaction.sendCardData(Arrays.asList(new CardDataDTO()), "machine-2");

        assertEquals(2, general.size());
        assertEquals(2, standIn.getRecords("generic_stats", "machine-1").size());
        assertEquals(1, cards.size());
        assertEquals(1, standIn.getRecords("smart_card_stats", "machine-2").size());
    }
}
