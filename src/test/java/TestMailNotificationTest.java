/*
 * Runs TestMailNotification.main end to end: it reads the properties the program loads, starts a
 * GreenMail SMTP server on the host and port they name, and checks that one message with the
 * configured subject reached each listed recipient.
 */
import static org.junit.Assert.assertEquals;

import java.io.PrintStream;
import java.util.Properties;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
* Class TestMailNotificationTest
* Runs the program TestMailNotification against GreenMail on the host and port that mail.properties names
*/
public class TestMailNotificationTest {

	@Test
	public void mainSendsTheTestNotificationToEachRecipient() throws Exception {
		Properties property = new TestMailNotification().getPropertyObject();
		// Bound to the configured host and port, so main connects here unchanged.
		GreenMail greenMail = new GreenMail(new ServerSetup(Integer.parseInt(property.getProperty("port")),
				property.getProperty("host"), ServerSetup.PROTOCOL_SMTP))
				.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		greenMail.start();
		try {
			// Saved and restored in finally, so any redirect made by main does not carry into
			// later tests.
			PrintStream out = System.out;
			PrintStream err = System.err;
			try {
				TestMailNotification.main(new String[0]);
			} finally {
				System.setOut(out);
				System.setErr(err);
			}
			// Expects one message for each comma-separated entry in toUserName.
			String[] recipients = property.getProperty("toUserName").split(",");
			assertEquals(recipients.length, greenMail.getReceivedMessages().length);
			for (String recipient : recipients) {
				MimeMessage[] received = greenMail.getReceivedMessagesForDomain(recipient);
				assertEquals(recipient, 1, received.length);
				assertEquals(property.getProperty("subject"), received[0].getSubject());
			}
		} finally {
			// Stopped in finally even when an assertion fails, which frees the port.
			greenMail.stop();
		}
	}//end of mainSendsTheTestNotificationToEachRecipient()
}//end of TestMailNotificationTest
