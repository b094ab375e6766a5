/*
 * A command-line test sends one notification mail using settings from mail.properties in the
 * working directory. The main method sends console output to a log file and configures log4j. It
 * then reads the settings through getPropertyObject and passes them to the array overload of
 * SendNotificationMail.sendNotificationMail. SendNotificationMail also calls getPropertyObject,
 * for its session properties and its default encoding, and each call reads the file again.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
* Class TestMailNotification
*/

public class TestMailNotification {

    /**
     * To test SendNotificationMail class
     * @param args
     * @throws Exception    
     */
	public static void main(String args[])throws Exception {
		
		// The true flag appends, so output from earlier runs stays in MailNotification.log.
		FileOutputStream logFileOutputStream=new FileOutputStream("MailNotification.log",true);
		
        // From here on, the println calls below and any mail debug output go to the log file
        // instead of the console.
        System.setOut(new PrintStream(logFileOutputStream));
        System.setErr(new PrintStream(logFileOutputStream));
		String log4jConfigFile="log4j.properties";
		PropertyConfigurator.configure(log4jConfigFile);
		TestMailNotification TMN = new TestMailNotification();
		Properties property= TMN.getPropertyObject();
		
		String host= property.getProperty("host");
		System.out.println("host= "+host);
		
		String toUserName=property.getProperty("toUserName");
		System.out.println("toUserName= "+toUserName);
		
		String fromName=property.getProperty("fromName");
		System.out.println("fromName= "+fromName);

		String userID=property.getProperty("userID");
		System.out.println("userID= "+userID);

		// Unlike the other settings, the password is not echoed to the log.
		String password= property.getProperty("password");

		String subject=property.getProperty("subject");
		System.out.println("subject= "+subject);

		String mailMessage="This message is generated to test Mail Notification";
		
		String contentType=property.getProperty("contentType");
		System.out.println("contentType= "+contentType);

		String port=property.getProperty("port");
		System.out.println("port= "+port);

		String encodingUsed=property.getProperty("encodingUsed");
		System.out.println("encodingUsed= "+encodingUsed);
		
		String securityType=property.getProperty("securityType");
		System.out.println("securityType= "+securityType);
		
		String secure=property.getProperty("secure");
		System.out.println("secure= "+secure);
		
		// Boolean.parseBoolean gives true only for "true" in any case, so a missing or misspelt
		// value means false.
		boolean isSecure=Boolean.parseBoolean(secure);
 
		// The fixed text has no comma, so this yields a one-element array.
		String[] mailMessages = mailMessage.split(",");
		String[] contentTypes = contentType.split(",");
		
		Logger _log = Logger.getLogger(TestMailNotification.class);
		SendNotificationMail SNM= new SendNotificationMail(_log);
		// Passing null for the stream and file list sends the mail with no attachments; a null
		// encodingUsed makes sendMail read the encoding from mail.properties.
		SNM.sendNotificationMail(host, toUserName, fromName, userID, password,
				subject, null, mailMessages, null, contentTypes, isSecure, port, encodingUsed, securityType);
		
	}
	public Properties getPropertyObject()throws Exception {
		Properties pro= new Properties();
		try{
		   try{
			// The relative path resolves against the working directory, and a missing file throws
			// an IOException to the caller.
			pro.load(new FileInputStream("mail.properties"));
		   }
		   catch (IOException e) {
			   throw e;
	   	   }    
		  return pro; 
		}catch(Exception e){throw e;}
	}	
	
}//end of class TestMailNotification
