package com.jalterix.fsshresourcemanager;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * The socket factory of the mailer's SSL connection (smtpMode SSL), which FMailer names to JavaMail.
 * JavaMail takes the factory from getDefault(): the sockets are those of the JVM's SSL context.
 */
public class FMailerSSLSocketFactory {

	/**
	 * Hands out the JVM's default SSL factory, so the JVM's trust settings apply.
	 */
	public static SocketFactory getDefault() {
		return SSLSocketFactory.getDefault();
	}
}
