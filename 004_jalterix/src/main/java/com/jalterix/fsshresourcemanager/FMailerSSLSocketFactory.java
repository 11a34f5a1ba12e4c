package com.jalterix.fsshresourcemanager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * The socket factory of the mailer's SSL connection (smtpMode SSL), which FMailer names to JavaMail.
 * JavaMail takes it from getDefault(); the sockets are those of the JVM's SSL context.
 */
public class FMailerSSLSocketFactory extends SSLSocketFactory {

	private final SSLSocketFactory mFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();

	public static SocketFactory getDefault() {
		return new FMailerSSLSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return mFactory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return mFactory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		return mFactory.createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return mFactory.createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return mFactory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return mFactory.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return mFactory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return mFactory.createSocket(address, port, localAddress, localPort);
	}
}
