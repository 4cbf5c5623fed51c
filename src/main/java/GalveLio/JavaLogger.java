/*
 * Prints messages to standard output, prefixed with the current timestamp; debug messages also
 * carry a "Dbg:" marker.
 */
package GalveLio;

import java.util.Date;

public class JavaLogger 
{
	static void log( String strMsg)
    {
        System.out.println( new Date().toString() + " " + strMsg);
    }
    
    static void debuglog( String strMsg)
    {
        System.out.println( new Date().toString() + " " + "Dbg: " + strMsg);
    }
}
