/*
 * Tests VerifyFileSignatureJava end to end against one PKI built for the whole class. It covers
 * signed scripts with and without an intermediate, a signed i386 ELF, an unsigned script checked
 * through a catalog, and the native route chosen by faking os.name. Each case writes into its own
 * folder under the shared temporary dir. Every IsValid call runs with java.home at the PKI, so
 * only its root is trusted.
 */
package GalveLio;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VerifyFileSignatureJavaTest
{
    /**
     * The folder is static so the BeforeAll method can use it; all tests share one folder and one
     * PKI.
     */
    @TempDir
    static Path dir;

    static TestPki pki;

    @BeforeAll
    static void makePki() throws Exception
    {
        // The PKI has its own subfolder, beside the per-test folders.
        pki = new TestPki(Files.createDirectory(dir.resolve("pki")));
    }

    @Test
    void signedScriptIsValidForItsSignerOnly() throws Exception
    {
        Path script = signedScript("sh", "signer", "im");
        assertTrue(pki.isValid(new VerifyFileSignatureJava(), script, TestPki.SIGNER_CN));
        assertFalse(pki.isValid(new VerifyFileSignatureJava(), script, "Other Signer"));
        // The subject's quoted O value is not its CN.
        assertFalse(pki.isValid(new VerifyFileSignatureJava(), script, TestPki.SIGNER_O));
        // The signature's type comes from the file name.
        Path renamed = Files.copy(script, script.resolveSibling("downloader.sh"));
        assertFalse(pki.isValid(new VerifyFileSignatureJava(), renamed, TestPki.SIGNER_CN));

        byte[] bSigned = Files.readAllBytes(script);
        // The index falls on the script's second-to-last character, so the signed bytes no longer
        // match the signature.
        bSigned[TestPki.script(true).length - 2] ^= 1;
        Files.write(script, bSigned);
        assertFalse(pki.isValid(new VerifyFileSignatureJava(), script, TestPki.SIGNER_CN));

        // The signer's certificate, after the cookie and two 4 byte tuple
        // headers, no longer starts as DER.
        bSigned[TestPki.script(true).length + 8 + TestPki.COOKIE.length()] ^= 1;
        Files.write(script, bSigned);
        assertFalse(pki.isValid(new VerifyFileSignatureJava(), script, TestPki.SIGNER_CN));
    }

    @Test
    void signerUnderTheRootNeedsNoIntermediate() throws Exception
    {
        // Signed with the key of the certificate the root issued directly, and the stream has no
        // intermediate tuple.
        Path script = signedScript("direct", "direct", null);
        assertTrue(pki.isValid(new VerifyFileSignatureJava(), script, TestPki.SIGNER_CN));
    }

    @Test
    void signedElfIsValidOnlyForI386() throws Exception
    {
        Path elfDir = Files.createDirectory(dir.resolve("elf"));
        // In the ELF standard, machine 3 is EM_386 and 62, used below, is EM_X86_64.
        byte[] bElf = elf((short) 3);
        // The signature covers only the ELF bytes, and the TLV stream follows them in the file.
        Path elf = Files.write(elfDir.resolve("vpndownloader"), TestPki.concat(bElf,
                pki.signatureTlv(bElf, TestPki.TYPE_SIGNATURE_VPNDOWNLOADER_BIN)));
        assertTrue(pki.isValid(new VerifyFileSignatureJava(), elf, TestPki.SIGNER_CN));

        // An x86-64 ELF is neither a signable script nor a signable ELF.
        bElf = elf((short) 62);
        Files.write(elf, TestPki.concat(bElf, pki.signatureTlv(bElf, TestPki.TYPE_SIGNATURE_VPNDOWNLOADER_BIN)));
        assertFalse(pki.isValid(new VerifyFileSignatureJava(), elf, TestPki.SIGNER_CN));
    }

    @Test
    void unsignedScriptIsValidThroughItsCatalog() throws Exception
    {
        Path catalogDir = Files.createDirectory(dir.resolve("catalog"));
        byte[] bScript = TestPki.script(false);
        Path script = Files.write(catalogDir.resolve("vpndownloader.sh"), bScript);
        // The catalog holds only the TLV stream, signed over the script as it stands, with
        // BASH_BASE_SIZE left at zero.
        Path catalog = Files.write(catalogDir.resolve("vpndownloader.cat"),
                pki.signatureTlv(bScript, TestPki.TYPE_SIGNATURE_VPNDOWNLOADER_SH));

        VerifyFileSignatureJava verify = new VerifyFileSignatureJava();
        verify.SetCatalog(catalog.toString());
        assertTrue(pki.isValid(verify, script, TestPki.SIGNER_CN));
        assertFalse(pki.isValid(verify, script, "Other Signer"));
        assertFalse(pki.isValid(new VerifyFileSignatureJava(), script, TestPki.SIGNER_CN));
        // The exception comes from SetCatalog itself, not from a later IsValid.
        assertThrows(FileNotFoundException.class,
                () -> verify.SetCatalog(catalogDir.resolve("missing.cat").toString()));

        bScript[bScript.length - 2] ^= 1;
        Files.write(script, bScript);
        assertFalse(pki.isValid(verify, script, TestPki.SIGNER_CN));
    }

    @Test
    void nativeRouteGoesThroughJniverify() throws Exception
    {
        // The jniverify stand-in trusts the root that JNIVERIFY_CAFILE names.
        Files.copy(pki.dir.resolve("root.pem"), Path.of(System.getenv("JNIVERIFY_CAFILE")),
                StandardCopyOption.REPLACE_EXISTING);
        Path unsigned = Files.writeString(pki.dir.resolve("update.ps1"), "Write-Host \"update\"\r\n");
        Path signed = pki.dir.resolve("signed.ps1");
        // osslsigncode embeds a signature made with signer.key and the certificates in chain.pem,
        // so the chain runs from signer through the intermediate to the root.
        pki.run("osslsigncode", "sign", "-certs", "chain.pem", "-key", "signer.key",
                "-in", unsigned.toString(), "-out", signed.toString());

        assertTrue(isValidOn("Windows 10", signed, TestPki.SIGNER_CN));
        assertFalse(isValidOn("Windows 10", signed, "Other Signer"));
        assertFalse(isValidOn("Windows 10", unsigned, TestPki.SIGNER_CN));
        assertTrue(isValidOn("Mac OS X", signed, TestPki.SIGNER_CN));
        assertTrue(isValidOn("Mac OS X", signedScript("mac", "signer", "im"), TestPki.SIGNER_CN));
        // SunOS starts with none of the prefixes WhichOs checks for Windows, Linux or Mac, and the
        // file then counts as not valid.
        assertFalse(isValidOn("SunOS", signed, TestPki.SIGNER_CN));
    }

    /**
     * IsValid with os.name set to strOs for the call alone.
     */
    private static boolean isValidOn(String strOs, Path file, String strCommonName) throws Exception
    {
        String strRealOs = System.getProperty("os.name");
        // Together with pki.isValid, both os.name and java.home are swapped for one call and
        // restored in reverse order.
        System.setProperty("os.name", strOs);
        try
        {
            return pki.isValid(new VerifyFileSignatureJava(), file, strCommonName);
        }
        finally
        {
            System.setProperty("os.name", strRealOs);
        }
    }

    /**
     * A vpndownloader.sh signed by strSigner, with strImCert's certificate
     * unless it is null, in a new folder strFolder.
     */
    private static Path signedScript(String strFolder, String strSigner, String strImCert) throws Exception
    {
        byte[] bScript = TestPki.script(true);
        // createDirectory throws if the folder already exists, so each call needs a folder name
        // that no other call uses.
        return Files.write(Files.createDirectory(dir.resolve(strFolder)).resolve("vpndownloader.sh"),
                TestPki.concat(bScript, pki.signatureTlv(bScript, TestPki.TYPE_SIGNATURE_VPNDOWNLOADER_SH,
                        strSigner, strImCert)));
    }

    /**
     * A 32-bit little endian ELF of the machine sMachine: header, 8 bytes
     * of body, then one 40 byte section header that ends its own part.
     */
    private static byte[] elf(short sMachine)
    {
        // The 100 bytes are a 52 byte header, 8 body bytes and one 40 byte section header at
        // offset 60, which is why shoff is 60.
        ByteBuffer elf = ByteBuffer.allocate(100).order(ByteOrder.LITTLE_ENDIAN);
        // Identification bytes: the magic, class 1 for 32-bit, data 1 for little endian, and
        // version 1; the rest of the 16 byte ident stays zero.
        elf.put(new byte[] {0x7F, 'E', 'L', 'F', 1, 1, 1}).position(16);
        elf.putShort((short) 2).putShort(sMachine).putInt(1).putInt(0).putInt(0);  // type, machine, version, entry, phoff
        elf.putInt(60).putInt(0).putShort((short) 52).putShort((short) 0).putShort((short) 0); // shoff, flags, ehsize, phentsize, phnum
        elf.putShort((short) 40).putShort((short) 1).putShort((short) 0);          // shentsize, shnum, shstrndx
        elf.put("the body".getBytes());
        // The section header is left as allocated, all zero bytes.
        return elf.array();
    }
}
