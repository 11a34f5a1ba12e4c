/*
 * Checks the notification mails the resource manager sends through a local GreenMail SMTP server.
 * start builds the installation, a trust store for SMTPS, an executable script and the SMTP
 * server, then writes the mail settings before it starts the resource manager. It then adds a user
 * whose XML-RPC client all tests share. The tests start jobs through startJob and wait for the
 * matching mail with mailTo, which polls the messages GreenMail has received.
 */
package com.jalterix.fsshresourcemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.apache.sshd.server.SshServer;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Mails of the resource manager through a local SMTP server: finished jobs and disabled hosts */
public class MailTest extends ServerTestSupport {

	/**
	 * Started in start before the resource manager, so the SMTP port is known when the settings
	 * are written; stopped in stop.
	 */
	private static GreenMail sSmtp;
	private static XmlRpcClient sBoss;

	@BeforeClass
	public static void start() throws Exception {
		prepareInstallation();
		// the JVM trusts the certificate of GreenMail's SMTPS server
		File trust = new File(HOME, "greenmail.p12");
		// Files.copy without options throws if the target file already exists.
		Files.copy(GreenMail.class.getResourceAsStream("/greenmail.p12"), trust.toPath());
		// These JVM-wide properties take effect for TLS connections made later in this JVM,
		// including the SMTPS test at the end.
		System.setProperty("javax.net.ssl.trustStore", trust.getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		File app = new File(HOME, "done.sh");
		// The script prints one line and exits, so a job bound to it finishes almost at once.
		Files.write(app.toPath(), "#!/bin/sh\necho done\n".getBytes());
		app.setExecutable(true);
		sSmtp = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", "smtp"));
		sSmtp.start();
		// Written before startServer so the running server starts with SMTP on and with failed
		// credentials leading to a disabled host.
		setProperties("smtpEnable", "true", "smtpHost", "127.0.0.1", "smtpPort", "" + sSmtp.getSmtp().getPort(),
				"smtpFromAddress", "rm@example.com", "disableFailedHosts", "credentials", "disableNotificationAddress", "admin@example.com");
		startServer();
		// The address given here is where the finished-job mail of the first test must arrive.
		call(rpc("admin", "any"), "addUser", "boss", "bosspw", 2, "boss@example.com", false);
		sBoss = rpc("boss", "bosspw");
	}

	@AfterClass
	public static void stop() throws Exception {
		stopServer();
		sSmtp.stop();
	}

	private static MimeMessage mailTo(String address) throws Exception {
		return mailTo(address, "");
	}

	/**
	 * Polls every 200 ms for up to 30 s and throws AssertionError when nothing matches. An empty
	 * text matches any content, since contains("") is always true.
	 */
	private static MimeMessage mailTo(String address, String text) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			for (MimeMessage message : sSmtp.getReceivedMessages()) {
				// Only the first recipient is compared, and the content is cast to String, so this
				// looks for plain-text mails.
				if (message.getAllRecipients()[0].toString().equals(address) && ((String) message.getContent()).contains(text)) {
					return message;
				}
			}
			Thread.sleep(200);
		}
		throw new AssertionError("no mail to " + address);
	}

	private static void startJob(String jobId, int appId, boolean sendMail) throws Exception {
		Map<String, Object> job = ResourceManagerServerTest.job(jobId, appId);
		job.put("sendMail", sendMail ? 1 : 0);
		Map<String, Object> started = call(sBoss, "startJobv2", job);
		// The input file goes to the port that startJobv2 returns in its reply.
		sendInputFiles((Integer) started.get("serverPort"), jobId, Collections.singletonMap("in.txt", "x".getBytes()));
	}

	@Test
	public void theSubmitterIsToldThatHisJobFinished() throws Exception {
		int host = call(sBoss, "addHost", "localhost", 2, 1000, 2, "", "", true, false);
		int app = call(sBoss, "addApplication", "done", 1, 1, "", false);
		// Binds the application to the script written in start.
		call(sBoss, "addAppToHost", host, app, HOME + "done.sh", 2, 1);
		startJob("job-mail", app, true);
		MimeMessage mail = mailTo("boss@example.com");
		assertEquals("[SSHResourceManager] Finished job notification", mail.getSubject());
		assertTrue(((String) mail.getContent()).contains("job-mail"));
	}

	@Test
	public void theAdministratorIsToldThatAHostWasDisabled() throws Exception {
		File root = new File(HOME, "sftproot");
		root.mkdirs();
		SshServer sshd = SshJobTest.startSshServer("127.0.0.6", root, new File(HOME, "hostkey").toPath(), 0);
		try {
			int host = call(sBoss, "addHost", "127.0.0.6", sshd.getPort(), 2, 1000, 2, "tmp", root.getAbsolutePath(), true, false, "0");
			Map<String, Object> info = call(sBoss, "getHostInfo", host);
			// The fingerprint reported by getHostInfo is registered as known before the wrong
			// password is set below.
			call(sBoss, "addHostToKnownHosts", host, info.get("hostName"), info.get("type"), info.get("fingerprint"));
			// The wrong password makes the login fail, which, with the credentials setting from
			// start, disables the host and mails the notification address.
			call(sBoss, "setHostCredentials", host, SshJobTest.SSH_USER, "wrong", false);
			int app = call(sBoss, "addApplication", "remote", 1, 1, "", false);
			call(sBoss, "addAppToHost", host, app, "/bin/true", 2, 1);
			startJob("job-disabled", app, false);
			MimeMessage mail = mailTo("admin@example.com");
			assertTrue(((String) mail.getContent()).contains("127.0.0.6"));
			// The hosts come back as an array, and deepToString makes them searchable as text.
			String hosts = java.util.Arrays.deepToString((Object[]) call(sBoss, "getHostsByOSParent", 2));
			assertTrue(hosts, hosts.contains("autoDeactivated=true"));
			// a job that no active host can run is reported with its id
			startJob("job-stranded", app, false);
			// The text is needed here because the earlier mail to the same address would match an
			// empty filter.
			assertTrue(mailTo("admin@example.com", "Job ID: job-stranded") != null);
		} finally {
			// Stops the SSH server even when an assertion fails.
			sshd.stop();
		}
	}

	@Test
	public void aMailReachesAnSmtpServerThatSpeaksSsl() throws Exception {
		// A separate SMTPS server. The resource manager is not involved; the connection relies on
		// the trust store set in start.
		GreenMail smtps = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", "smtps"));
		smtps.start();
		try {
			FMailer mailer = new FMailer("127.0.0.1", smtps.getSmtps().getPort(), "", "", "rm@example.com", false, FMailer.FMailerMode.SSL);
			assertTrue(mailer.sendMail("ssl@example.com", "over SSL", "test"));
			assertEquals("over SSL", smtps.getReceivedMessages()[0].getSubject());
		} finally {
			smtps.stop();
		}
	}
}
