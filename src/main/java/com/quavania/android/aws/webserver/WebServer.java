/*
 * Listens on the loopback address only and hands each accepted socket to serve, which answers
 * requests on it until the client or an error closes it. start runs the accept loop, and close
 * ends it by making accept throw.
 */
package com.quavania.android.aws.webserver;

import android.content.Context;

import com.peldenex.wifi.api.DXTdebug;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.impl.DefaultBHttpServerConnectionFactory;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpProcessorBuilder;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;
import org.apache.http.protocol.UriHttpRequestHandlerMapper;

/**
 * The local media server behind http://127.0.0.1:8080/: every path is answered by
 * ProgressiveStreamHandler, which streams ProgressiveStreamHandler.processingFile from the card.
 * A daemon thread, bound from construction until close(); one more thread per connection.
 */
public class WebServer extends Thread {
	public static final int PORT = 8080;
	private final HttpService httpService;
	private final ServerSocket serverSocket;

	public WebServer(Context context) throws IOException {
		super("WebServer");
		setDaemon(true);
		UriHttpRequestHandlerMapper mapper = new UriHttpRequestHandlerMapper();
		mapper.register("*", new ProgressiveStreamHandler(context));
		httpService = new HttpService(HttpProcessorBuilder.create().add(new ResponseDate())
				.add(new ResponseServer("WifiCloud")).add(new ResponseContent())
				.add(new ResponseConnControl()).build(), mapper);
		// Binding happens in the constructor, so a port already in use fails construction with an
		// IOException; up to 8 connections may wait to be accepted.
		serverSocket = new ServerSocket(PORT, 8, InetAddress.getByName("127.0.0.1"));
	}

	@Override
	public void run() {
		try {
			// The loop has no exit of its own; the IOException from accept after close() is the
			// normal way out.
			while (true) {
				final Socket socket = serverSocket.accept();
				// A long stream on one connection does not block accepting the next request.
				new Thread("WebServer connection") {
					@Override
					public void run() {
						serve(socket);
					}
				}.start();
			}
		} catch (IOException e) {
			// closed
			DXTdebug.debug_http("WebServer: " + e);
		}
	}

	public void close() {
		try {
			// Closing the socket makes the accept blocked in run throw; a second close does
			// nothing.
			serverSocket.close();
		} catch (IOException e) {
		}
	}

	private void serve(Socket socket) {
		HttpServerConnection connection = null;
		try {
			connection = DefaultBHttpServerConnectionFactory.INSTANCE.createConnection(socket);
			// Requests on one connection are handled one after another, each with a fresh context,
			// until it closes or a read fails.
			while (connection.isOpen())
				httpService.handleRequest(connection, new BasicHttpContext());
		} catch (IOException | HttpException e) {
			// the player closed the connection
		} finally {
			try {
				// connection stays null when createConnection threw, so there is nothing to shut
				// down.
				if (connection != null)
					connection.shutdown();
			} catch (IOException e) {
			}
		}
	}
}
