/*
 * Builds a JavaMail session from host, port, encryption mode and optional credentials, then sends
 * plain-text messages through it. The inner SMTPAuthenticator reads the outer mSmtpUser and
 * mSmtpPass fields only when the session asks for credentials. sendMail falls back to a configured
 * default recipient and reports failure by returning false instead of throwing.
 */
package com.jalterix.fsshresourcemanager;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class FMailer {
	/**
	 * PLAIN adds no encryption properties, STARTTLS upgrades a plain connection, and SSL opens an
	 * encrypted socket from the start.
	 */
	public enum FMailerMode {
		PLAIN,
		STARTTLS,
		SSL	// SMTPS
	}
	
	private final Session mSession;
	final String mSmtpUser;
	final String mSmtpPass;
	private final InternetAddress mFromAddress;
	/**
	 * Set only in SSL mode; sendMail then asks for the "smtps" transport instead of "smtp".
	 */
	private boolean mIsSsl = false;
	
	/**
	 * Null or empty means there is no fallback recipient.
	 */
	private String mDefaultToAddress = null;

	
	FMailer(String hostName, int port, String userName, String pass, String fromAddress, boolean debug, FMailerMode mode) throws AddressException {
		Properties props = new Properties();
		props.put("mail.smtp.host", hostName);
		props.put("mail.smtp.port", Integer.toString(port));
		
		if (mode == FMailerMode.STARTTLS) {
			props.put("mail.smtp.starttls.enable", "true");
		} else if (mode == FMailerMode.SSL) {
			props.put("mail.smtp.socketFactory.class","com.jalterix.fsshresourcemanager.FMailerSSLSocketFactory");
		    props.put("mail.smtp.ssl.enable","true");
			props.put("mail.smtp.socketFactory.port",port);
			mIsSsl = true;
		}
		
		
		// Authentication is enabled only for a non-null, non-empty user name; the password is not
		// checked here.
		if (userName != null && !userName.isEmpty()) {
			props.put("mail.smtp.auth", "true");
			// Credentials are read from the outer fields at authentication time, so assigning them
			// after the session is created still takes effect.
			Authenticator auth = new SMTPAuthenticator();	
			mSession = Session.getInstance(props,auth);
		} else {
			props.put("mail.smtp.auth", "false");
			mSession = Session.getInstance(props);
		}
		mSmtpUser = userName;
		mSmtpPass = pass;
		// A malformed sender address makes the constructor throw AddressException.
		mFromAddress = new InternetAddress(fromAddress);
		mSession.setDebug(debug);
		
	}
	
	private class SMTPAuthenticator extends Authenticator {
		public SMTPAuthenticator() {
			super();
		}
		
        public PasswordAuthentication getPasswordAuthentication() {
            String username = mSmtpUser;
            String password = mSmtpPass;
            return new PasswordAuthentication(username, password);
        }
    }
	
	public boolean sendMail(String recipient, String msgSubject, String msgBody) {
			Message msg = new MimeMessage(mSession);
			String rec = recipient;
	        try {
				msg.setFrom(mFromAddress);
				// A null or empty recipient is replaced by the default address; with no default,
				// the message is logged and not sent.
				if (rec == null || rec.isEmpty())
				{
					if (mDefaultToAddress != null && !mDefaultToAddress.isEmpty()) {
						rec = mDefaultToAddress;

					} else {
						FLogger.info("Cannot send mail, because user has no mail address and no default mail address is configured",getClass());
						return false;
					}
				}
				InternetAddress addressTo = new InternetAddress(rec);
		        msg.setRecipient(Message.RecipientType.TO, addressTo);
	
		        msg.setSubject(msgSubject);
		        msg.setContent(msgBody, "text/plain");
				Transport transport = null;
				if (mIsSsl) {
					transport = mSession.getTransport("smtps");
				} else {
					transport = mSession.getTransport("smtp");
				}
		        transport = null;
				Transport.send(msg);
			} catch (AddressException e) {
				FLogger.error("Failed to send email due to AddressException. Receipient: " + rec + "; Subject: " + msgSubject+"; Error: "+e.getMessage(),getClass());
				e.printStackTrace();
				return false;
			} catch (MessagingException e) {
				FLogger.error("Failed to send email due to MessagingException. Receipient: " + rec + "; Subject: " + msgSubject+"; Error: "+e.getMessage(),getClass());
				return false;
			}
			return true;
	}
	
	void setDefaultToAddress(String address) {
		mDefaultToAddress = address;
	}
	
	boolean hasDefaultMailToAddress() {
		if (mDefaultToAddress == null)
			return false;
		else if (mDefaultToAddress.isEmpty())
			return false;
		else
			return true;
	}
	
}
