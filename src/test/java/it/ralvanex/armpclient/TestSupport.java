/*
 * Builds the fixtures the other tests share. One RSA key pair is made once per JVM and signs every
 * certificate, CRL and CMS signature made here, so they all verify against the same key.
 * Certificates and the CRL use the same issuer name and serial number, so the CRL revokes every
 * certificate this class makes. publish writes three files named name-classifier-version: the
 * package, a JSON manifest holding the package's SHA-256 hash, and a detached signature of that
 * manifest. awaitContent polls for files that launched programs write, and pointAt writes the
 * endpoint properties file.
 */
package it.ralvanex.armpclient;

import it.ralvanex.armpclient.update.bean.manifest.ArtifactType;
import it.ralvanex.armpclient.update.bean.manifest.ProductManifest;
import it.ralvanex.armpclient.update.bean.manifest.ProductModule;
import it.ralvanex.armpclient.utils.MapperFactory;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Keys, certificates and signed publications made by the tests themselves.
 */
public class TestSupport {

    /**
     * Generated once when the class loads. Any failure is rethrown as IllegalStateException, so
     * the class fails to initialise rather than handing out a null pair.
     */
    public static final KeyPair KEYS = newKeyPair();
    /**
     * Milliseconds per day, held as a long so that daysFrom * DAY is computed in long arithmetic:
     * 365 * 86,400,000 = 31,536,000,000 would overflow an int.
     */
    private static final long DAY = 86_400_000L;

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * A new signer is built on each call, always SHA256withRSA over the shared private key.
     */
    private static ContentSigner signer() throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(KEYS.getPrivate());
    }

    /**
     * A self-signed certificate valid from daysFrom to daysTo (relative to now), naming crlUrl as
     * its CRL distribution point when not null.
     */
    public static X509Certificate certificate(int daysFrom, int daysTo, String crlUrl) throws Exception {
        X500Name name = new X500Name("CN=Test");
        // Issuer and subject are the same name and the key is the shared one, so the certificate
        // is self-signed. The serial is fixed at 7, the one crlRevokingCertificates revokes.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(7),
                new Date(System.currentTimeMillis() + daysFrom * DAY), new Date(System.currentTimeMillis() + daysTo * DAY),
                name, KEYS.getPublic());
        // With a null URL the certificate carries no distribution point extension at all.
        if (crlUrl != null) {
            GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl));
            // The extension is non-critical and holds a single distribution point whose full name
            // is the URL, with no reasons and no CRL issuer.
            builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(
                    new DistributionPoint[]{new DistributionPoint(new DistributionPointName(names), null, null)}));
        }
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer()));
    }

    /**
     * A CRL that revokes the certificates made above.
     */
    public static byte[] crlRevokingCertificates() throws Exception {
        // The issuer name matches the certificates' issuer, and thisUpdate is now.
        X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name("CN=Test"), new Date());
        // Revokes serial 7 as of now with reason code 1, which covers every certificate built
        // above.
        builder.addCRLEntry(BigInteger.valueOf(7), new Date(), 1);
        return builder.build(signer()).getEncoded();
    }

    /**
     * Writes the DER encoding and returns the path it wrote.
     */
    public static Path writeCertificate(X509Certificate certificate, Path file) throws Exception {
        return Files.write(file, certificate.getEncoded());
    }

    /**
     * Writes file.p7m, a detached CMS signature of the file.
     */
    public static void sign(Path file) throws Exception {
        // A fresh certificate, valid from one day back to a year ahead and naming no CRL. Starting
        // a day early keeps it valid at the moment of signing.
        X509Certificate certificate = certificate(-1, 365, null);
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                new JcaDigestCalculatorProviderBuilder().build()).build(signer(), certificate));
        // Embeds the signer's certificate in the signed data, so a verifier needs no separate copy
        // of it.
        generator.addCertificates(new JcaCertStore(Arrays.asList(certificate)));
        // The false argument makes the signature detached: the file's bytes are not enclosed, so a
        // verifier must read the original file as well as the .p7m.
        byte[] signature = generator.generate(new CMSProcessableByteArray(Files.readAllBytes(file)), false).getEncoded();
        // The suffix is appended to the whole path, so demo-Manifest.json gets
        // demo-Manifest.json.p7m beside it.
        Files.write(Path.of(file + ".p7m"), signature);
    }

    /**
     * A zip holding one entry.
     */
    public static byte[] zip(String entryName, String content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The zip stream must be closed before the bytes are read, because closing writes the
        // archive's central directory. Reading inside the block would give an incomplete archive.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entryName));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /**
     * The updater tool's package: a shell script that writes its arguments to tool-args.txt in the
     * folder given after -install.
     */
    public static byte[] updaterTool() throws Exception {
        // $2 is the script's second argument. When the tool is called as -install /app -apkgs ...,
        // all arguments are written to /app/tool-args.txt.
        return zip("apkgtool.sh", "#!/bin/sh\necho \"$@\" > \"$2/tool-args.txt\"\n");
    }

    /**
     * Publishes a module into folder as its manifest, the manifest's signature and its package.
     */
    public static ProductManifest publish(Path folder, String name, String classifier, String version, byte[] apkg,
            ArtifactType artifactType, ProductModule... dependencies) throws Exception {
        // For example demo, win and 2.0.0 give demo-win-2.0.0.apkg and
        // demo-win-2.0.0-Manifest.json.
        String baseName = name + "-" + classifier + "-" + version;
        Files.write(folder.resolve(baseName + ".apkg"), apkg);
        ProductManifest manifest = new ProductManifest();
        manifest.setName(name);
        manifest.setClassifier(classifier);
        manifest.setVersion(version);
        manifest.setArtifactType(artifactType);
        // Base64 of the SHA-256 digest of exactly these package bytes. Rewriting the .apkg
        // afterwards makes it disagree with the manifest.
        manifest.setApkgHash(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(apkg)));
        // With no dependencies passed, the varargs array is empty and the manifest gets an empty
        // list.
        manifest.setDependencies(Arrays.asList(dependencies));
        Path manifestFile = folder.resolve(baseName + "-Manifest.json");
        MapperFactory.writerFor(ProductManifest.class).writeValue(manifestFile.toFile(), manifest);
        // Signing must come after the manifest is written, because it signs the file's bytes.
        // Rewriting the manifest later leaves a stale .p7m.
        sign(manifestFile);
        return manifest;
    }

    public static ProductModule dependency(String name, String classifier, String version) {
        ProductModule module = new ProductModule();
        module.setName(name);
        module.setClassifier(classifier);
        module.setVersion(version);
        return module;
    }

    /**
     * The trimmed content of a file that a launched program writes, once it is there.
     */
    public static String awaitContent(Path file) throws Exception {
        // Polls up to 100 times at 100 ms, about ten seconds, and stops once the file exists and
        // is non-empty. On timeout, readString throws if the file is still missing, or returns an
        // empty string.
        for (int i = 0; i < 100 && (!Files.exists(file) || Files.size(file) == 0); i++) {
            Thread.sleep(100);
        }
        return Files.readString(file).trim();
    }

    /**
     * Points the working dir's properties file at the endpoint.
     */
    public static void pointAt(Path workingDir, String endpoint) throws Exception {
        // Replaces any existing properties file with a single endpoint line.
        Files.writeString(workingDir.resolve("licensing.properties"), "endpoint=" + endpoint + "\n");
    }
}
