package GalveLio;

/**
 * Tells which operating system this java runs on.  Each method
 * reads the os.name system property at the call.
 *
 */
public class WhichOs
{
    public static boolean isOsWindows()
    {
        return System.getProperty("os.name").startsWith("Windows");
    }

    public static boolean isOsLinux()
    {
        return System.getProperty("os.name").startsWith("Linux");
    }

    public static boolean isOsMac()
    {
        return System.getProperty("os.name").startsWith("Mac");
    }
}
