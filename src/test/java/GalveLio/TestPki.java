/*
 * Builds a small certificate tree with the openssl command and makes signed test data against it.
 * The constructor makes every key and certificate, plus a JKS cacerts that holds only the root.
 * isValid then points java.home at that folder so the verifier trusts that root alone.
 * signatureTlv signs bytes and packs cookie, certificates and signature into a TLV stream, which
 * tests append to a file or use as a catalog.
 */
package GalveLio;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * A throw-away PKI made with the machine's openssl: a root CA, an
 * intermediate CA and a signer under it, a signer "direct" under the root,
 * and a cacerts that trusts only the root.
 *
 */
class TestPki
{
    /**
     * Both signer certificates carry this CN; only the one under the intermediate also carries
     * this O.
     */
    static final String SIGNER_CN = "Test Signer";
    static final String SIGNER_O = "Test, Inc.";
    static final String COOKIE = "S!cV!j!dqeayIVDMPT!A!kfkjvddSBJJJ!V!eznRGBF";
    /**
     * Tuple types that hold the signature of an ELF and of a script.
     */
    static final short TYPE_SIGNATURE_VPNDOWNLOADER_BIN = 100;
    static final short TYPE_SIGNATURE_VPNDOWNLOADER_SH = 101;

    final Path dir;

    TestPki(Path dir) throws Exception
    {
        this.dir = dir;
        // The root is self-signed and valid for two days.
        openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "root.key",
                "-out", "root.pem", "-days", "2", "-subj", "/CN=Test Root");
        // ca.ext lets the intermediate sign certificates; signer.ext gives end certificates the
        // code-signing extended key usage.
        Files.writeString(dir.resolve("ca.ext"), "basicConstraints=critical,CA:true\nkeyUsage=keyCertSign\n");
        Files.writeString(dir.resolve("signer.ext"), "extendedKeyUsage=codeSigning\n");
        // The intermediate has to exist before signer, whose certificate it signs.
        issue("im", "/CN=Test Intermediate", "root", "ca.ext");
        issue("signer", "/O=" + SIGNER_O + "/CN=" + SIGNER_CN, "im", "signer.ext");
        issue("direct", "/CN=" + SIGNER_CN, "root", "signer.ext");
        // chain.pem holds the signer certificate followed by the intermediate, for tools that take
        // a chain file.
        Files.writeString(dir.resolve("chain.pem"),
                Files.readString(dir.resolve("signer.pem")) + Files.readString(dir.resolve("im.pem")));

        // The verifier reads its roots from java.home/lib/security/cacerts.
        KeyStore keyStore = KeyStore.getInstance("JKS");
        // Loading with nulls creates an empty key store, which setCertificateEntry needs.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("testroot", cert("root"));
        Files.createDirectories(dir.resolve("lib/security"));
        try (OutputStream out = Files.newOutputStream(dir.resolve("lib/security/cacerts")))
        {
            // "changeit" is the JDK's default cacerts password.
            keyStore.store(out, "changeit".toCharArray());
        }
    }

    /**
     * IsValid with this PKI's root as the only trusted one: java.home
     * points at dir for the call alone.
     */
    boolean isValid(VerifyFileSignatureJava verify, Path file, String strCommonName) throws Exception
    {
        String strJavaHome = System.getProperty("java.home");
        // java.home is a JVM-wide property, so the finally block puts it back even when IsValid
        // throws, and later code sees the real value.
        System.setProperty("java.home", dir.toString());
        try
        {
            return verify.IsValid(file.toString(), strCommonName);
        }
        finally
        {
            System.setProperty("java.home", strJavaHome);
        }
    }

    /**
     * The code-sign TLV stream for bData: cookie, signer and intermediate
     * certificates, and the SHA1withRSA signature as sType.
     */
    byte[] signatureTlv(byte[] bData, short sType) throws Exception
    {
        return signatureTlv(bData, sType, "signer", "im");
    }

    /**
     * The same, signed by strSigner, with strImCert's certificate unless it
     * is null.
     */
    byte[] signatureTlv(byte[] bData, short sType, String strSigner, String strImCert) throws Exception
    {
        // Each call overwrites data and data.sig in dir.
        Path data = Files.write(dir.resolve("data"), bData);
        // dgst -sha1 -sign writes an RSA PKCS#1 v1.5 signature of the SHA-1 digest, which is what
        // SHA1withRSA verifies.
        openssl("dgst", "-sha1", "-sign", strSigner + ".key", "-out", "data.sig", data.toString());

        TLV tlv = new TLV();
        // The tuple order is fixed: cookie, signer certificate, optional intermediate, then
        // signature. Tests find the signer certificate by counting bytes past the cookie, so
        // reordering breaks them.
        tlv.AddAttribute(new TLV.NonBasicTLV((short) 1, COOKIE.getBytes(StandardCharsets.US_ASCII)));
        tlv.AddAttribute(new TLV.NonBasicTLV((short) 2, cert(strSigner).getEncoded()));
        if (null != strImCert)
        {
            tlv.AddAttribute(new TLV.NonBasicTLV((short) 3, cert(strImCert).getEncoded()));
        }
        tlv.AddAttribute(new TLV.NonBasicTLV(sType, Files.readAllBytes(dir.resolve("data.sig"))));
        return tlv.GetTlv();
    }

    /**
     * A vpndownloader.sh script; bSized puts its own length in BASH_BASE_SIZE.
     */
    static byte[] script(boolean bSized)
    {
        String strScript = "#!/bin/sh\nBASH_BASE_SIZE=0x00000000\necho downloading\n";
        if (bSized)
        {
            // The placeholder and the hex text are both ten characters, so the length stays the
            // same: the script is 53 characters and becomes BASH_BASE_SIZE=0x00000035.
            strScript = strScript.replace("0x00000000", String.format("0x%08x", strScript.length()));
        }
        return strScript.getBytes(StandardCharsets.US_ASCII);
    }

    static byte[] concat(byte[] bFirst, byte[] bSecond)
    {
        byte[] bBoth = new byte[bFirst.length + bSecond.length];
        System.arraycopy(bFirst, 0, bBoth, 0, bFirst.length);
        System.arraycopy(bSecond, 0, bBoth, bFirst.length, bSecond.length);
        return bBoth;
    }

    void openssl(String... args) throws Exception
    {
        String[] command = new String[args.length + 1];
        command[0] = "openssl";
        System.arraycopy(args, 0, command, 1, args.length);
        run(command);
    }

    void run(String... command) throws Exception
    {
        // Error output is merged and read to the end before waitFor, so the child cannot block on
        // a full pipe. A nonzero exit throws with that output.
        Process process = new ProcessBuilder(command).directory(dir.toFile())
                .redirectErrorStream(true).start();
        String strOutput = new String(process.getInputStream().readAllBytes());
        if (0 != process.waitFor())
        {
            throw new IllegalStateException(String.join(" ", command) + " failed: " + strOutput);
        }
    }

    private void issue(String strName, String strSubject, String strCa, String strExt) throws Exception
    {
        openssl("req", "-newkey", "rsa:2048", "-nodes", "-keyout", strName + ".key",
                "-out", strName + ".csr", "-subj", strSubject);
        // -CAcreateserial makes the CA's serial file on first use; -extfile adds the extensions
        // from that file.
        openssl("x509", "-req", "-in", strName + ".csr", "-CA", strCa + ".pem", "-CAkey", strCa + ".key",
                "-CAcreateserial", "-days", "2", "-extfile", strExt, "-out", strName + ".pem");
    }

    private X509Certificate cert(String strName) throws Exception
    {
        try (InputStream in = Files.newInputStream(dir.resolve(strName + ".pem")))
        {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }
}
