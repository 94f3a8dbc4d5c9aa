package apache.libs;

import android.content.Context;

import apache.libs.util.Co;

import com.zalvero.apache.ServerActivity;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.impl.DefaultBHttpServerConnection;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessorBuilder;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;
import org.apache.http.protocol.UriHttpRequestHandlerMapper;

/** Listens on ServerActivity.PORT and answers each request through a ResponseHandler. */
public class RegisterThread extends Thread
{
    private final HttpService httpService;
    private ServerSocket serverSocket;

    public RegisterThread( Context context, ServerListener serverListener )
    {
        super( "RegisterThread" );
        final ResponseHandler responseHandler = new ResponseHandler( context, serverListener );
        UriHttpRequestHandlerMapper registry = new UriHttpRequestHandlerMapper();
        // ResponseHandler keeps a request's state in its fields: one request at a time
        registry.register( Co.ALL_PATTERN, new HttpRequestHandler()
        {
            @Override
            public void handle( HttpRequest request, HttpResponse response, HttpContext httpContext ) throws HttpException, IOException
            {
                synchronized ( responseHandler )
                {
                    responseHandler.handle( request, response, httpContext );
                }
            }
        } );
        httpService = new HttpService( HttpProcessorBuilder.create().add( new ResponseDate() ).add( new ResponseServer( ServerActivity.SERVER_NAME ) )
                .add( new ResponseContent() ).add( new ResponseConnControl() ).build(), registry );
    }

    public void startThread()
    {
        try
        {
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
                serverSocket.close();
        } catch ( IOException e )
        {
            e.printStackTrace();
        }
    }

    @Override
    public void run()
    {
        while ( !serverSocket.isClosed() )
        {
            try
            {
                final Socket socket = serverSocket.accept();
                // a connection of its own thread, so that an idle kept-alive one holds up no other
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
        DefaultBHttpServerConnection connection = new DefaultBHttpServerConnection( 8 * 1024 );
        try
        {
            connection.bind( socket );
            while ( connection.isOpen() )
            {
                httpService.handleRequest( connection, new BasicHttpContext() );
            }
        } catch ( IOException | HttpException e )
        {
            // the client closed the connection or sent no valid request
        } finally
        {
            try
            {
                connection.shutdown();
            } catch ( IOException e )
            {
                e.printStackTrace();
            }
        }
    }
}
