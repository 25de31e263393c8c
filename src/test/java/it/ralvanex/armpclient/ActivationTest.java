/*
 * Drives ARMPClient's constructor end to end against a BackEndStandIn server that is started once
 * for the class, and each test points a temporary working dir at it through TestSupport.pointAt.
 * Every activation here is expected to throw. The tests check the code error and what activation
 * leaves on disk: the voucher file, the Security/EncryptChain directory, and the MachineID under a
 * folder named after the voucher. The failure cases cover a missing voucher or certificate, a
 * certificate outside its dates, and the three revocation outcomes.
 */
package it.ralvanex.armpclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.ralvanex.armpclient.exception.ArubaLicensingException;
import it.ralvanex.armpclient.protobuf.MachineIDProto;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.BackEndStandIn;

class ActivationTest {

    private static BackEndStandIn standIn;

    /**
     * A fresh directory for each test method, so files from one test never reach another.
     */
    @TempDir
    Path workingDir;

    @BeforeAll
    static void startStandIn(@TempDir Path data) throws Exception {
        // The product "demo" is the one every activate call passes.
        standIn = BackEndStandIn.start(0, data, data, "demo", 1);
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop();
    }

    /**
     * Points dir at the server, runs the constructor and returns the exception it must throw, and
     * assertThrows fails the test if activation succeeds. The seventh argument is the certificate
     * path, with null for the bundled case, and the eighth and ninth are the revocation switches.
     */
    private ArubaLicensingException activate(Path dir, String voucher, String certPath, boolean checkRevocation,
            boolean strictRevocationCheck) throws Exception {
        // Called for each directory, because the address is set per working dir.
        TestSupport.pointAt(dir, standIn.getBaseUrl());
        return assertThrows(ArubaLicensingException.class, () -> new ARMPClient(dir.toString(), "demo", voucher, true,
                true, true, certPath, checkRevocation, strictRevocationCheck, true, null, null, "1.0.0", null, null,
                null, null, null, null, null));
    }

    @Test
    void activationRunsToTheLicensingServersRefusal() throws Exception {
        // A certificate the test expects to pass every check, so activation gets as far as the
        // server.
        String givenCert = TestSupport.writeCertificate(TestSupport.certificate(-1, 365, null),
                workingDir.resolve("server.cer")).toString();
        // Runs once with null, the case the subdirectory calls bundled, and once with the given
        // file, each in its own subdirectory so the two runs' files do not mix.
        for (String certPath : new String[]{null, givenCert}) {
            Path dir = Files.createDirectory(workingDir.resolve(certPath == null ? "bundled" : "given"));

            // LICENSING_SERVER_ERROR shows activation reached the server and was refused, and the
            // files checked below still exist afterwards.
            assertEquals("LICENSING_SERVER_ERROR", activate(dir, "VOUCHER-1", certPath, false, false).getCodeError());

            // The voucher is stored exactly as given, with no trailing newline.
            assertEquals("VOUCHER-1", Files.readString(dir.resolve("activation.vou")));
            assertTrue(Files.isDirectory(dir.resolve("Security").resolve("EncryptChain")));
            MachineIDProto.MachineID machineId =
                    MachineIDProto.MachineID.parseFrom(Files.readAllBytes(dir.resolve("VOUCHER-1").resolve("MachineID.bin")));
            assertEquals("demo", machineId.getProduct());
            assertFalse(machineId.getCpu().isEmpty());
            // After a refused activation no .sign file is present.
            assertFalse(Files.exists(dir.resolve("VOUCHER-1").resolve("MachineID.bin.sign")));
        }
    }

    @Test
    void resetLicenseRemovesWhatActivationWrote() throws Exception {
        // The returned exception is ignored, since this call only lays down the files for reset to
        // remove.
        activate(workingDir, "VOUCHER-2", null, false, false);
        Path machineId = workingDir.resolve("VOUCHER-2").resolve("MachineID.bin");
        // A one-byte signature is written by hand, because a refused activation leaves none, so
        // resetLicense's removal of it is tested too.
        Path signature = Files.write(workingDir.resolve("VOUCHER-2").resolve("MachineID.bin.sign"), new byte[]{1});

        // resetLicense is static and takes only the working dir, yet it also removes the voucher's
        // folder contents without being told the voucher.
        ARMPClient.resetLicense(workingDir.toString());

        assertFalse(Files.exists(workingDir.resolve("activation.vou")));
        assertFalse(Files.exists(machineId));
        assertFalse(Files.exists(signature));
    }

    @Test
    void activationStopsOnAMissingVoucherOrABadCertificate() throws Exception {
        // A null voucher fails with FILE_NOT_EXIST.
        assertEquals("FILE_NOT_EXIST", activate(workingDir, null, null, false, false).getCodeError());
        // A certificate path that does not exist gives that same code.
        assertEquals("FILE_NOT_EXIST",
                activate(workingDir, "V", workingDir.resolve("none.cer").toString(), false, false).getCodeError());

        // The certificate named expired fails checkValidity with CERTIFICATE_NOT_VALID, and
        // revocation is off, so no CRL is read.
        Path expired = TestSupport.writeCertificate(TestSupport.certificate(-30, -1, null), workingDir.resolve("old.cer"));
        assertEquals("CERTIFICATE_NOT_VALID", activate(workingDir, "V", expired.toString(), false, false).getCodeError());

        // The CRL is written to a file and named in the certificate by its file: URI, which
        // LicensingUtils opens through java.net.URL.
        Path crl = Files.write(workingDir.resolve("server.crl"), TestSupport.crlRevokingCertificates());
        Path revoked = TestSupport.writeCertificate(TestSupport.certificate(-1, 365, crl.toUri().toString()),
                workingDir.resolve("revoked.cer"));
        // Even with a lenient check, revocation found in a readable CRL is always fatal.
        assertEquals("CERTIFICATE_REVOKED", activate(workingDir, "V", revoked.toString(), true, false).getCodeError());

        // The point names a file that is never written, so fetching fails and the revocation
        // status stays unknown.
        Path noCrl = TestSupport.writeCertificate(
                TestSupport.certificate(-1, 365, workingDir.resolve("missing.crl").toUri().toString()),
                workingDir.resolve("unchecked.cer"));
        // In strict mode an unknown status stops activation.
        assertEquals("CERTIFICATE_REVOCATION_UNKNOWN",
                activate(workingDir, "V", noCrl.toString(), true, true).getCodeError());
        // In lenient mode the same certificate only logs a warning, and activation goes on until
        // the server refuses it.
        assertEquals("LICENSING_SERVER_ERROR", activate(workingDir, "V", noCrl.toString(), true, false).getCodeError());
    }
}
