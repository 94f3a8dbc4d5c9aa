/*
 * Answers each HTTP request with a file from ServerActivity.WORKING_DIRECTORY, or with a bundled
 * asset when the file is missing. handle reports the raw URI to the listener and maps the path to
 * a file name, which setData opens after a canonical-path containment check. setEntity wraps the
 * stream in an entity that copies it lazily when the response is written. Per-request values live
 * in instance fields, so setData hands its result on through singleEntity.
 */
package apache.libs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import apache.libs.util.Utility;

import com.zalvero.apache.ServerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class ResponseHandler implements HttpRequestHandler
{
    private byte[]      buffer;
    private FileInputStream fileInputStream;
    private HttpEntity  entityResponse;
    private HttpEntity  singleEntity;
    private File        file;
    private Context     context;
    private String      uriString;
    private Uri         uri;
    private String      rest;
    private String      extension = "";
    private ServerListener serverListener; 
    
    public ResponseHandler( Context context, ServerListener serverListener )
    {
        this.context = context;
        this.serverListener = serverListener;
    }

    @Override
    public void handle( HttpRequest request, HttpResponse response, HttpContext httpContext ) throws HttpException, IOException
    {
        uriString = request.getRequestLine().getUri();
        // The listener gets the unparsed request URI, query string included, before any routing.
        serverListener.onResponse( uriString );
        uri = Uri.parse( uriString );
        if ( uri != null )
        {
            // A request for "/" serves HOME_INDEX, for example index.html.
            if ( uri.getEncodedPath().equals( "/" ) )
            {
                setData( response, ServerActivity.HOME_INDEX );
            } else if ( uri.getEncodedPath().contains( "." ) )
            {
                // Any path containing a dot is taken as a file: "/css/site.css" becomes
                // "css/site.css" relative to the working directory. The encoded path is used, so
                // "%20" stays literal in the file name.
                setData( response, uri.getEncodedPath().substring( 1 ) );
            } else
            {
                // A path without a dot also serves the home page, but the full URI is broadcast
                // under the extra "data" for receivers of that action.
                setData( response, ServerActivity.HOME_INDEX );
                context.sendBroadcast( new Intent().putExtra( "data", uri.toString() ).setAction( "android.intent.action.script.listener" ) );
            }
        }
    }

    private void setData( HttpResponse response, String path )
    {
        // The plain concatenation only works because WORKING_DIRECTORY ends with a separator.
        file = new File( ServerActivity.WORKING_DIRECTORY + path );
        try
        {
            // Paths that resolve outside the working directory take the same 404 branch as missing
            // files.
            if ( !isInsideWorkingDirectory( file ) )
            {
                throw new FileNotFoundException( path );
            }
            fileInputStream = new FileInputStream( file );
            setEntity( fileInputStream );
            response.setHeader( "Content-Type", Utility.getMimeType( ServerActivity.WORKING_DIRECTORY + path ) );
        } catch ( FileNotFoundException e )
        {
            error404( response, path );
        }
        // Placed after the try so that the file branch and the 404 branch share one exit.
        response.setEntity( singleEntity );
    }

    private boolean isInsideWorkingDirectory( File target )
    {
        try
        {
            // Canonical paths resolve ".." and symlinks. With base "/sdcard/web", the target
            // "/sdcard/web2/a" fails because the prefix is "/sdcard/web/".
            String base = new File( ServerActivity.WORKING_DIRECTORY ).getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            String prefix = base.endsWith( File.separator ) ? base : base + File.separator;
            return targetPath.equals( base ) || targetPath.startsWith( prefix );
        } catch ( IOException e )
        {
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }

    public void error404( HttpResponse response, String path )
    {
        try
        {
            // endsWith lets an error page load 404.png from any directory, while favicon.ico is
            // matched only at the root.
            if ( path.endsWith( "404.png" ) )
            {
                setEntity( context.getAssets().open( "404.png" ) );
                response.setHeader( "Content-Type", "image/png" );
            } else if ( path.equals( "favicon.ico" ) )
            {
                setEntity( context.getAssets().open( "favicon.ico" ) );
                response.setHeader( "Content-Type", "image/ico" );
            } else
            {
                setEntity( context.getAssets().open( "error.html" ) );
                response.setHeader( "Content-Type", "text/html" );
            }
        } catch ( IOException e )
        {
            e.printStackTrace();
        }

    }

    public void setEntity( final InputStream inputStream )
    {
        // EntityTemplate defers the copy until the response body is written, and the stream is
        // closed afterwards even if the copy fails.
        singleEntity = new EntityTemplate( new ContentProducer()
        {

            @Override
            public void writeTo( final OutputStream output ) throws IOException
            {
                try
                {
                    copyStream( inputStream, output );
                } finally
                {
                    inputStream.close();
                }
            }
        } );
    }

    public void copyStream( InputStream inputStream, OutputStream output ) throws IOException
    {
        int count;
        // Copies in 1 KB chunks until read() returns -1 at end of stream.
        buffer = new byte[1024];
        while ( true )
        {
            count = inputStream.read( buffer );
            if ( count == -1 )
                break;
            output.write( buffer, 0, count );
        }
    }
}
