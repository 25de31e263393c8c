/*
 * The licensing client's low-level steps: opening classpath resources or files as streams, reading
 * a stream fully into bytes, checking an X.509 certificate's dates and its revocation through
 * CRLs, checking a PKCS#12 file's certificates, and writing the voucher file. The stream helpers
 * pair up: resourceInputStream or fileResourceInputStream opens a stream and resourceFromStream
 * drains and closes it, so a caller that hands the stream on need not close it. Revocation
 * checking reads the certificate's CRL distribution points with Bouncy Castle and fetches each CRL
 * through java.net.URL.
 */
package it.ralvanex.armpclient.utils;

import it.ralvanex.armpclient.exception.ArubaLicensingException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File, resource and certificate helpers of the licensing client. Every failure is an
 * ArubaLicensingException.
 */
public class LicensingUtils {

    private static final Logger logger = LoggerFactory.getLogger(LicensingUtils.class);

    /**
     * Opens a resource of the classpath, for example "it/ralvanex/licensing/cert/licensing.cer".
     */
    public static InputStream resourceInputStream(String resourcePath) throws ArubaLicensingException {
        // getResourceAsStream returns null, not an exception, for a missing path, hence the check
        // below; the path is taken from the classpath root and has no leading '/'.
        InputStream inputStream = LicensingUtils.class.getClassLoader().getResourceAsStream(resourcePath);
        if (inputStream == null) {
            // This is the same code a missing file gets, so a caller cannot tell the two apart by
            // code.
            throw new ArubaLicensingException("Resource not found: " + resourcePath, "FILE_NOT_EXIST");
        }
        return inputStream;
    }

    /**
     * Opens a file on disk; the caller owns the stream, or passes it to resourceFromStream to have
     * it closed.
     */
    public static InputStream fileResourceInputStream(String filePath) throws ArubaLicensingException {
        try {
            return new FileInputStream(filePath);
        } catch (IOException ex) {
            // Any IOException while opening, including a path that is a directory or denied
            // access, is reported as FILE_NOT_EXIST, and ActivationTest expects this code for a
            // certificate path that does not exist.
            throw new ArubaLicensingException("File not found: " + filePath, "FILE_NOT_EXIST");
        }
    }

    /**
     * Reads the whole stream and closes it.
     */
    public static byte[] resourceFromStream(InputStream inputStream) throws ArubaLicensingException {
        // The try closes the caller's stream as well, even when reading fails.
        try (InputStream in = inputStream) {
            return IOUtils.toByteArray(in);
        } catch (IOException ex) {
            // The message doubles as the code FILE_READ_ERROR.
            throw new ArubaLicensingException("FILE_READ_ERROR", ex);
        }
    }

    /**
     * Checks the X.509 certificate in the stream. With checkValidity it must be valid at today's
     * date. With checkRevocation its CRL distribution points are read and it must not be listed in
     * the first CRL that can be had; when no CRL can be had, a strict check fails and a lenient one
     * only logs it.
     */
    public static void checkX509CertsValidity(InputStream certStream, boolean checkRevocation,
            boolean strictRevocationCheck, boolean checkValidity) throws ArubaLicensingException {
        X509Certificate cert;
        try {
            // Any parsing failure, including a stream that holds no certificate, becomes
            // CERTIFICATE_NOT_VALID; this method never closes certStream, so that stays with the
            // caller.
            cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(certStream);
        } catch (Exception ex) {
            throw new ArubaLicensingException("CERTIFICATE_NOT_VALID", ex);
        }
        // checkValidity compares today's date with notBefore and notAfter, so a certificate
        // already expired or not yet valid fails with CERTIFICATE_NOT_VALID.
        if (checkValidity) {
            try {
                cert.checkValidity();
            } catch (Exception ex) {
                throw new ArubaLicensingException("CERTIFICATE_NOT_VALID", ex);
            }
        }
        // With revocation off, nothing is fetched and strictRevocationCheck has no effect.
        if (!checkRevocation) {
            return;
        }
        // Distribution points are tried in their listed order, and one whose CRL cannot be
        // downloaded or parsed is logged and skipped; with two points where the first is
        // unreachable, the second point's CRL decides.
        for (String crlUrl : crlDistributionPoints(cert)) {
            X509CRL crl;
            // URL.openStream takes file: URLs too, which is how ActivationTest serves its CRL from
            // a temp dir.
            try (InputStream in = new URL(crlUrl).openStream()) {
                crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
            } catch (Exception ex) {
                logger.warn("CRL not available at " + crlUrl, ex);
                continue;
            }
            // isRevoked looks the certificate up among the CRL's entries.
            if (crl.isRevoked(cert)) {
                throw new ArubaLicensingException("Certificate revoked", "CERTIFICATE_REVOKED");
            }
            // The first readable CRL settles it, and later points are never fetched.
            return;
        }
        // Reached when the certificate names no distribution point or none could be read. Strict
        // mode then fails with CERTIFICATE_REVOCATION_UNKNOWN; otherwise a warning is logged and
        // the check passes.
        if (strictRevocationCheck) {
            throw new ArubaLicensingException("Certificate revocation status unknown", "CERTIFICATE_REVOCATION_UNKNOWN");
        }
        logger.warn("Certificate revocation status unknown");
    }

    /**
     * Collects the URI names of the certificate's CRL distribution points, in the order the
     * extension lists them.
     */
    private static List<String> crlDistributionPoints(X509Certificate cert) throws ArubaLicensingException {
        // getExtensionValue returns the DER OCTET STRING that wraps the extension, and
        // parseExtensionValue unwraps it before CRLDistPoint reads it.
        byte[] extension = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
        if (extension == null) {
            // No extension means an empty list, which the caller then treats as an unknown
            // revocation status.
            return Collections.emptyList();
        }
        List<String> urls = new ArrayList<>();
        try {
            CRLDistPoint crlDistPoint = CRLDistPoint.getInstance(JcaX509ExtensionUtils.parseExtensionValue(extension));
            for (DistributionPoint point : crlDistPoint.getDistributionPoints()) {
                DistributionPointName pointName = point.getDistributionPoint();
                // A point with no name, or one named relative to the CRL issuer, carries no URL
                // and is skipped.
                if (pointName == null || pointName.getType() != DistributionPointName.FULL_NAME) {
                    continue;
                }
                for (GeneralName name : GeneralNames.getInstance(pointName.getName()).getNames()) {
                    // Only URI entries are kept; directory names and other kinds of general name
                    // are passed over.
                    if (name.getTagNo() == GeneralName.uniformResourceIdentifier) {
                        urls.add(ASN1IA5String.getInstance(name.getName()).getString());
                    }
                }
            }
        } catch (Exception ex) {
            // A malformed extension makes the whole certificate count as not valid, not merely
            // unchecked.
            throw new ArubaLicensingException("CERTIFICATE_NOT_VALID", ex);
        }
        return urls;
    }

    /**
     * Opens the PKCS#12 file with the password and checks that each certificate in it is valid at
     * today's date.
     */
    public static void checkP12CertsValidity(String p12Path, String password) throws ArubaLicensingException {
        // A wrong or null password, an unreadable file or a corrupt store all end in the same
        // CERTIFICATE_NOT_VALID code as an expired certificate, because the catch below takes
        // every Exception.
        try (InputStream in = new FileInputStream(p12Path)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password.toCharArray());
            for (String alias : Collections.list(keyStore.aliases())) {
                Certificate certificate = keyStore.getCertificate(alias);
                // Aliases whose certificate is null or not X.509 fail the instanceof and are
                // skipped.
                if (certificate instanceof X509Certificate) {
                    ((X509Certificate) certificate).checkValidity();
                }
            }
        } catch (Exception ex) {
            throw new ArubaLicensingException("CERTIFICATE_NOT_VALID", ex);
        }
    }

    /**
     * Writes the voucher, as given, to workingDir/fileName.
     */
    public static void storeVoucher(String workingDir, String voucher, String fileName) throws ArubaLicensingException {
        try {
            // Files.write creates or truncates the file, so a later activation replaces the old
            // voucher, and workingDir must already exist.
            Files.write(Paths.get(workingDir, fileName), voucher.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            throw new ArubaLicensingException("FILE_WRITE_ERROR", ex);
        }
    }
}
