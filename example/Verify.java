import GalveLio.VerifyFileSignatureJava;

/**
 * Checks the code signature of a file with the library's public API.
 * Arguments: FILE COMMONNAME [CATALOG]
 *
 */
public class Verify
{
    public static void main(String[] args) throws Exception
    {
        if (args.length < 2)
        {
            System.out.println("usage: Verify FILE COMMONNAME [CATALOG]");
            System.exit(2);
        }

        VerifyFileSignatureJava verify = new VerifyFileSignatureJava();
        if (args.length > 2)
        {
            verify.SetCatalog(args[2]);
        }

        System.out.println(verify.IsValid(args[0], args[1]) ? "valid" : "not valid");
    }
}
