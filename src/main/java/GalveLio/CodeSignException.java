/*
 * Checked exception that carries a message for signing and file-format failures in this package.
 */
package GalveLio;

public class CodeSignException extends Exception
{
	public static final long serialVersionUID = 1L;

	public CodeSignException(String message)
    {
        super(message);
    }

}
