/*
 * Drives SendNotificationMail against GreenMail servers, started per test on the test SMTP and
 * SMTPS ports, then reads back what arrived. Each test sends through the send helper or the full
 * sendNotificationMail call, then inspects the MIME parts: part 0 holds the HTML body and later
 * parts hold attachments. stopServer stops whatever start created. The last two tests call
 * getHTMLMesaage and validateEmailID directly, with no server.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;

import javax.mail.BodyPart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
* Class SendNotificationMailTest
* Sends notifications through SendNotificationMail to GreenMail's SMTP and SMTPS servers
*/
public class SendNotificationMailTest {

	private static final String FROM = "notification@example.com";

	private static final GreenMailConfiguration WITHOUT_AUTHENTICATION = GreenMailConfiguration.aConfig()
			.withDisabledAuthentication();

	/**
	 * The port is passed as a String because sendNotificationMail takes it that way; it matches
	 * the plain SMTP server that start brings up.
	 */
	private static final String SMTP_PORT = String.valueOf(ServerSetupTest.SMTP.getPort());

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit creates a new instance of this class for each test method, so each test gets its own
	 * mailer.
	 */
	private final SendNotificationMail mailer = new SendNotificationMail(Logger.getLogger(SendNotificationMailTest.class));

	private GreenMail greenMail;

	@After
	public void stopServer() {
		// greenMail is null when a test never called start, as in the connection-failure test and
		// the tests that call methods directly.
		if (greenMail != null)
			greenMail.stop();
	}//end of stopServer()

	@Test
	public void htmlNotificationReachesEachValidRecipientWithTheMessageAsBody() throws Exception {
		start(WITHOUT_AUTHENTICATION);
		// The middle entry has no @ and is dropped, so only two of the three comma-separated
		// recipients get mail; the \n becomes <br> and <hr> is appended.
		send("first@example.com,not-an-address,second@example.com", null, "Order 42 shipped\nThanks", null);
		assertEquals(2, greenMail.getReceivedMessages().length);
		for (String recipient : new String[] { "first@example.com", "second@example.com" }) {
			// Passing the full address as the domain narrows the messages to that one recipient.
			MimeMessage[] received = greenMail.getReceivedMessagesForDomain(recipient);
			assertEquals(1, received.length);
			BodyPart body = part(received[0], 0);
			assertTrue(body.isMimeType("text/html"));
			assertEquals("Order 42 shipped<br>Thanks<hr>", body.getContent());
		}
		assertEquals(0, greenMail.getReceivedMessagesForDomain("not-an-address").length);

		String table = "<TABLE><TR><TD>Order 42</TD></TR></TABLE>";
		// A body that already holds a table arrives unchanged, without the trailing <hr> that
		// plain text gets.
		send("third@example.com", null, table, null);
		assertEquals(table, part(greenMail.getReceivedMessagesForDomain("third@example.com")[0], 0).getContent());
	}//end of htmlNotificationReachesEachValidRecipientWithTheMessageAsBody()

	@Test
	public void filesArriveAsPartsNamedByTheirBareFileName() throws Exception {
		start(WITHOUT_AUTHENTICATION);
		File notes = folder.newFile("notes.txt");
		Files.write(notes.toPath(), "first file".getBytes("UTF-8"));
		// The file sits in a subfolder so its path carries a directory, yet the part name must
		// still be just summary.txt.
		File report = new File(folder.newFolder("reports"), "summary.txt");
		Files.write(report.toPath(), "second file".getBytes("UTF-8"));
		// Attachments follow the body in list order, so notes.txt is part 1 and summary.txt is
		// part 2.
		send("first@example.com", null, "See attachments", Arrays.asList(notes.getPath(), report.getPath()));
		MimeMessage received = greenMail.getReceivedMessages()[0];
		assertEquals("notes.txt", part(received, 1).getFileName());
		assertEquals("first file", read(part(received, 1).getInputStream()));
		assertEquals("summary.txt", part(received, 2).getFileName());
		assertEquals("second file", read(part(received, 2).getInputStream()));
	}//end of filesArriveAsPartsNamedByTheirBareFileName()

	@Test
	public void inputStreamArrivesAsTheNamedAttachment() throws Exception {
		start(WITHOUT_AUTHENTICATION);
		// When a stream is given, the single list entry names the attachment instead of pointing
		// to a file to read.
		send("first@example.com", new ByteArrayInputStream("Total: 42\nDone".getBytes("UTF-8")), "Report attached",
				Collections.singletonList("report.txt"));
		BodyPart attachment = part(greenMail.getReceivedMessages()[0], 1);
		assertEquals("report.txt", attachment.getFileName());
		// the stream's lines, as SMTP carries them
		assertEquals("Total: 42\r\nDone\r\n", read(attachment.getInputStream()));
		// a name of less than three characters before its extension
		send("first@example.com", new ByteArrayInputStream("Skills".getBytes("UTF-8")), "CV attached",
				Collections.singletonList("CV.txt"));
		// Messages accumulate on the same server, so this second send is at index 1.
		assertEquals("CV.txt", part(greenMail.getReceivedMessages()[1], 1).getFileName());
	}//end of inputStreamArrivesAsTheNamedAttachment()

	@Test
	public void authenticationDeliversWithTheRightPasswordOnly() throws Exception {
		// Creates a GreenMail user with login notifier; only this login and password pair is
		// accepted.
		start(GreenMailConfiguration.aConfig().withUser("notifier@example.com", "notifier", "secret"));
		mailer.sendNotificationMail("localhost", "first@example.com", FROM, "notifier", "secret", "Authenticated", null,
				"Hello", null, false, SMTP_PORT, "UTF-8", "NONE");
		assertEquals(1, greenMail.getReceivedMessages().length);
		try {
			mailer.sendNotificationMail("localhost", "first@example.com", FROM, "notifier", "wrong", "Refused", null,
					"Hello", null, false, SMTP_PORT, "UTF-8", "NONE");
			fail("a wrong password must not deliver");
		} catch (Exception e) {
			// A refused login surfaces with the same connect-failure message as an unreachable
			// server.
			assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to connect to mail server"));
		}
		// The count is unchanged because the rejected attempt delivered nothing.
		assertEquals(1, greenMail.getReceivedMessages().length);
		// a session asking its authenticator gets the caller's own credentials
		PasswordAuthentication asked = Session.getInstance(new Properties(), new MailAuthenticator("notifier", "secret"))
				.requestPasswordAuthentication(null, 0, "smtp", null, "notifier");
		assertEquals("notifier", asked.getUserName());
		assertEquals("secret", asked.getPassword());
	}//end of authenticationDeliversWithTheRightPasswordOnly()

	@Test
	public void sslDeliversOverSmtps() throws Exception {
		start(WITHOUT_AUTHENTICATION);
		// GreenMail ships its SMTPS certificate as a PKCS12 resource; copying it to a file lets
		// the JVM trust store point at it, so the SSL handshake to localhost succeeds.
		File trustStore = new File(folder.getRoot(), "greenmail.p12");
		InputStream certificate = GreenMail.class.getResourceAsStream("/greenmail.p12");
		Files.copy(certificate, trustStore.toPath());
		certificate.close();
		System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		// Empty user and password with SSL mode and the SMTPS port; this server asks for no login.
		mailer.sendNotificationMail("localhost", "first@example.com", FROM, "", "", "Over SSL", null, "Hello", null,
				true, String.valueOf(ServerSetupTest.SMTPS.getPort()), "UTF-8", "SSL");
		assertEquals("Over SSL", greenMail.getReceivedMessages()[0].getSubject());
	}//end of sslDeliversOverSmtps()

	@Test
	public void missingEncodingFallsBackToTheConfiguredCharset() throws Exception {
		start(WITHOUT_AUTHENTICATION);
		// The charset set in the properties that TestMailNotification loads is the one a null
		// encoding should fall back to.
		String charset = new TestMailNotification().getPropertyObject()
				.getProperty("abpm.notification.mailNotification.encoding");
		// Non-ASCII letters force the subject into an encoded word.
		String subject = "Grüße aus Köln";
		mailer.sendNotificationMail("localhost", "first@example.com", FROM, "", "", subject, null, "Hello", null,
				false, SMTP_PORT, null, "NONE");
		MimeMessage received = greenMail.getReceivedMessages()[0];
		// The raw header names the charset and uses B (Base64) encoding, while getSubject decodes
		// it back to the original text.
		assertTrue(received.getHeader("Subject")[0].startsWith("=?" + charset + "?B?"));
		assertEquals(subject, received.getSubject());
	}//end of missingEncodingFallsBackToTheConfiguredCharset()

	@Test
	public void noServerFailsToConnect() throws Exception {
		try {
			// No start call here, so nothing listens on the SMTP port and the connect attempt
			// fails.
			send("first@example.com", null, "Hello", null);
			fail("no server must throw");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to connect to mail server"));
		}
	}//end of noServerFailsToConnect()

	@Test
	public void htmlMessageTurnsEachLineBreakIntoBr() {
		// Worked example: \r\n becomes <br> followed by its \n, a lone \n and a lone \r each
		// become <br>, and <hr> closes the text.
		assertEquals("a<br>\nb<br>c<br>d<hr>", SendNotificationMail.getHTMLMesaage("a\r\nb\nc\rd"));
	}//end of htmlMessageTurnsEachLineBreakIntoBr()

	@Test
	public void emailIdNeedsAnAtAndADotPart() {
		assertTrue(mailer.validateEmailID("user@example.com"));
		// Rejected because there is no @.
		assertFalse(mailer.validateEmailID("user.example.com"));
		// Rejected because no dot follows the @.
		assertFalse(mailer.validateEmailID("user@example"));
	}//end of emailIdNeedsAnAtAndADotPart()

	/**
	 * Fixes the host, sender, empty login, subject, plain SMTP port, UTF-8 and security mode NONE;
	 * only the recipients, stream, body and attachment list vary.
	 */
	private void send(String toUserName, InputStream inputstream, String mailMessage, List<String> fileList)
			throws Exception {
		mailer.sendNotificationMail("localhost", toUserName, FROM, "", "", "Notification", inputstream, mailMessage,
				fileList, false, SMTP_PORT, "UTF-8", "NONE");
	}//end of send()

	private void start(GreenMailConfiguration configuration) {
		// Both servers start each time so the SSL test can reach SMTPS on the same instance;
		// received messages are gathered from both.
		greenMail = new GreenMail(new ServerSetup[] { ServerSetupTest.SMTP, ServerSetupTest.SMTPS }).withConfiguration(configuration);
		greenMail.start();
	}//end of start()

	private static BodyPart part(MimeMessage message, int index) throws Exception {
		// Assumes a multipart message: index 0 is the HTML body, and attachments start at 1.
		return ((MimeMultipart) message.getContent()).getBodyPart(index);
	}//end of part()

	private static String read(InputStream in) {
		// The \A delimiter makes the whole stream one token; an empty stream yields "".
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		return scanner.hasNext() ? scanner.next() : "";
	}//end of read()
}//end of SendNotificationMailTest
