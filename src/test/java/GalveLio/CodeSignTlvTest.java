/*
 * Round-trips a code-sign structure: a certificate and a script-keyed signature go into one
 * CodeSignTlv, its serialized bytes load into a second one, and that one must pass IsValid.
 */
package GalveLio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CodeSignTlvTest
{
    @Test
    void builtStructureIsValidWhenReadBack() throws Exception
    {
        CodeSignTlv csTlv = new CodeSignTlv();
        csTlv.SetCert("cert".getBytes());
        csTlv.SetSignature("vpndownloader.sh", "signature".getBytes());

        CodeSignTlv read = new CodeSignTlv();
        read.SetCodeSignTlv(csTlv.GetCodeSignTlv());
        assertTrue(read.IsValid());
        // Looked up by the name SetSignature was given, the signature bytes come back unchanged.
        assertArrayEquals("signature".getBytes(), read.GetSignature("vpndownloader.sh"));
    }
}
