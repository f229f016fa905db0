/*
 * Runs the web farm refresh once with every Faucet request failing. It then checks the alert mail
 * GreenMail receives: its subject naming the environment, its sender, its two admin recipients and
 * its body.
 */
package com.milavel.tugboat;

import com.milavel.aqueduct.Faucet;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import junit.framework.TestCase;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * The mail relay is GreenMail. The JVM's default mail session is made for it before EmailClient
 * asks for one.
 */
public class RefreshWebFarmTimerTaskTest extends TestCase {

	public RefreshWebFarmTimerTaskTest(String name) {
		super(name);
	}

	public void testFailedRefreshMailsTheAdmins() throws Exception {
		// dynamicPort picks a free port, which is passed on through mail.smtp.port.
		GreenMail relay = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		relay.start();
		Properties properties = new Properties();
		properties.put("mail.smtp.host", "127.0.0.1");
		properties.put("mail.smtp.port", String.valueOf(relay.getSmtp().getPort()));
		// The first call to Session.getDefaultInstance fixes the default session's properties for
		// the JVM, so it must come before the task sends mail.
		Session.getDefaultInstance(properties, null);
		FaucetFactory.rebind(FaucetFactory.DEFAULT, new Faucet() {
			public InputStream get(URL url) throws IOException {
				throw new IOException("no BigIP here");
			}
		});
		try {
			new RefreshWebFarmTimerTask("farm.host.example").run();

			MimeMessage[] messages = relay.getReceivedMessages();
			// GreenMail keeps one copy per recipient, so one mail to the two admins counts as two
			// messages.
			assertEquals(2, messages.length);
			// The subject names the environment property, or active.level when that property is
			// unset.
			String environment = System.getProperty("environment", System.getProperty("active.level"));
			assertEquals("RefreshWebFarmTimerTask Failed for " + environment + " environment", messages[0].getSubject());
			assertEquals("webtimer.noreply@company.example", messages[0].getFrom()[0].toString());
			assertEquals("admin.one@company.example", messages[0].getRecipients(Message.RecipientType.TO)[0].toString());
			assertEquals("admin.two@company.example", messages[0].getRecipients(Message.RecipientType.TO)[1].toString());
			assertEquals("Attempt to connect to BigIP failed.", ((String)messages[0].getContent()).trim());
		} finally {
			FaucetFactory.clean();
			relay.stop();
		}
	}
}
