/*
 * Runs an HTTP server on a background thread. startThread binds the listening socket on
 * ServerActivity.PORT and starts run, which accepts clients and hands each socket to serve on a
 * thread of its own. serve wraps the socket in an HttpCore connection and answers every URI
 * through a new ResponseHandler, with the shared httpProcessor adding standard headers. stopThread
 * closes the listening socket, which breaks run out of accept, and then waits for run to end.
 */
package apache.libs;

import android.content.Context;

import apache.libs.util.Constants;

import com.zalvero.apache.ServerActivity;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.http.HttpException;
import org.apache.http.impl.DefaultBHttpServerConnection;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpProcessorBuilder;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;
import org.apache.http.protocol.UriHttpRequestHandlerMapper;

/** Listens on ServerActivity.PORT and answers each request through a ResponseHandler. */
public class RegisterThread extends Thread
{
    private final Context context;
    private final ServerListener serverListener;
    /**
     * Built once and shared by every connection thread; it adds the Date, Server, Content-Length
     * or Transfer-Encoding, and Connection headers to each response.
     */
    private final HttpProcessor httpProcessor = HttpProcessorBuilder.create().add( new ResponseDate() ).add( new ResponseServer( ServerActivity.SERVER_NAME ) )
            .add( new ResponseContent() ).add( new ResponseConnControl() ).build();
    private ServerSocket serverSocket;

    public RegisterThread( Context context, ServerListener serverListener )
    {
        super( "RegisterThread" );
        this.context = context;
        this.serverListener = serverListener;
    }

    public void startThread()
    {
        try
        {
            // The socket is bound before start(), so run never sees it null; if the port is taken,
            // the error is only printed and no thread starts.
            serverSocket = new ServerSocket( ServerActivity.PORT );
            start();
        } catch ( IOException e )
        {
            e.printStackTrace();
        }
    }

    public void stopThread()
    {
        try
        {
            if ( serverSocket != null )
            {
                serverSocket.close();
                // the port is free only once run() has left accept()
                join();
            }
        } catch ( IOException e )
        {
            e.printStackTrace();
        } catch ( InterruptedException e )
        {
            // Restores the interrupt flag for the caller, since catching InterruptedException
            // clears it.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run()
    {
        // Connection threads are not tracked: stopping ends this loop only, and open connections
        // run on until their client closes.
        while ( !serverSocket.isClosed() )
        {
            try
            {
                final Socket socket = serverSocket.accept();
                // each connection on a thread of its own, so that an idle one holds up no other
                new Thread( "Connection" )
                {
                    @Override
                    public void run()
                    {
                        serve( socket );
                    }
                }.start();
            } catch ( IOException e )
            {
                // stopThread closed the socket
            }
        }
    }

    private void serve( Socket socket )
    {
        // ResponseHandler keeps a request's state in its fields: one of its own for each connection
        UriHttpRequestHandlerMapper registry = new UriHttpRequestHandlerMapper();
        registry.register( Constants.ALL_PATTERN, new ResponseHandler( context, serverListener ) );
        HttpService httpService = new HttpService( httpProcessor, registry );
        DefaultBHttpServerConnection connection = new DefaultBHttpServerConnection( 8 * 1024 );
        try
        {
            connection.bind( socket );
            // For an HTTP/1.0 request without keep-alive, handleRequest closes the connection
            // after the response, which ends this loop; keep-alive clients send further requests
            // on the same socket.
            while ( connection.isOpen() )
            {
                // A new context for each request, so attributes from one request never carry into
                // the next.
                httpService.handleRequest( connection, new BasicHttpContext() );
            }
        } catch ( IOException | HttpException e )
        {
            // the client closed the connection or sent no valid request
        } finally
        {
            try
            {
                // Runs after success and failure alike, releasing the socket at once.
                connection.shutdown();
            } catch ( IOException e )
            {
                e.printStackTrace();
            }
        }
    }
}
