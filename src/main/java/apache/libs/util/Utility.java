/*
 * Static helpers that find this device's network address and map a file's extension to a MIME
 * type.
 */
package apache.libs.util;

import android.webkit.MimeTypeMap;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Locale;

public class Utility
{
    /** This device's first non-loopback address of the family, or "" where there is none. */
    public static String getIPAddress( boolean useIPv4 )
    {
        try
        {
            for ( NetworkInterface networkInterface : Collections.list( NetworkInterface.getNetworkInterfaces() ) )
            {
                for ( InetAddress address : Collections.list( networkInterface.getInetAddresses() ) )
                {
                    // Interfaces and addresses are taken in the order the system lists them; with
                    // useIPv4 false, only non-IPv4 addresses match.
                    if ( !address.isLoopbackAddress() && ( address instanceof Inet4Address ) == useIPv4 )
                    {
                        // an IPv6 address without its zone (%wlan0)
                        return address.getHostAddress().split( "%" )[0];
                    }
                }
            }
        } catch ( SocketException e )
        {
            e.printStackTrace();
        }
        return "";
    }

    /** The MIME type of a file from its extension. */
    public static String getMimeType( String path )
    {
        // Without a dot, lastIndexOf gives -1 and the whole path becomes the extension;
        // "css/Style.CSS" gives "css", lowercased with Locale.US so that no locale changes the
        // letters.
        String extension = path.substring( path.lastIndexOf( '.' ) + 1 ).toLowerCase( Locale.US );
        // MimeTypeMap returns null for an extension it does not know.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension( extension );
    }
}
