import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.apache.log4j.Logger;

/**
* Class SendNotificationMail
* Class to send(plain text, .txt files as attachment) or (HTML format, multiple attachements) mails, to multiple recipients
*/
public class SendNotificationMail {

	private transient Logger _log = null;
	
	private boolean _debug = false;

	/**
	 * Holds the temp file from the most recent makeAttachment call; deleteFile removes only this
	 * one.
	 */
	private File tempAttachFile = null;
	
	private transient String _repoPath = null;
	
	//Constructor
	public SendNotificationMail(Logger log){		
		this._log=log;
	}//end of SendNotificationMail()
 
  /**
    * Method to send mail
    * This method needs to be called from other class(created separately) to send mail
    * 
    * @param host(ip/dns)
    * @param toUserName(uid1,uid2)
    * @param fromName(from mail address)
    * @param userID(userID for SMTP authentication)
    * @param password(password for SMTP authentication)
    * @param subject(subject of the mail)
    * @param inputstream i.e
    * @param mailMessage(mail body)
    * @param fileList(file names with complete path)
    * @param contentType(text/plain or text/HTML)
    * @param secure
    * @param port 
    * @param securityType (SSL or TLS)
    * @param encodingUsed(UTF-8 or US-ASCII)
    * @return boolean
    * @throws Exception
    */

	public boolean sendMail(String host, String toUserName, String fromName,
			String userID, String password, String subject,
			InputStream inputstream, String mailMessage,
			List<String> fileList, String contentType, boolean secure,String port,String encodingUsed,String securityType)
			throws Exception {
		// Slot 1 of the message array is an empty string, and contentTypeList[1] stays null.
		String[] mailMessageList = new String[2];
		String[] contentTypeList = new String[2];
		mailMessageList[0] = mailMessage;
		mailMessageList[1] = "";
		contentTypeList[0] = contentType;
		return sendMail(host, toUserName, fromName, userID, password, subject,
				inputstream, mailMessageList, fileList, contentTypeList,
				secure,port,encodingUsed,securityType);
	}
   /**
    * Method to send mail
    * This method needs to be called from other class(created separately) to send mail
    * 
    * @param host(ip/dns)
    * @param toUserName(uid1,uid2)
    * @param fromName(from mail address)
    * @param userID(userID for SMTP authentication)
    * @param password(password for SMTP authentication)
    * @param subject(subject of the mail)
    * @param inputstream i.e
    * @param mailMessage[](mail body)
    * @param fileList(file names with complete path)
    * @param contentType[](multiple content type for multiple mailMessage for setting in a single mail)
    * @param secure
    * @param port 
    * @param securityType (SSL or TLS)
    * @param encodingUsed(UTF-8 or US-ASCII)
    * @return boolean
    * @throws Exception
    */
	public boolean sendMail(String host, String toUserName, String fromName,
			String userID, String password, String subject,
			InputStream inputstream, String[] mailMessage,
			List<String> fileList, String contentType[], boolean secure,String port,String encodingUsed,String securityType)
			throws Exception {
		try {
			_log.info("Setting Mail Properties");
			
			// Authentication is skipped only when both credentials are null or both are empty
			// strings.
			boolean toAuthenticate = true;
			if (((userID == null) && (password == null))
					|| (userID.equalsIgnoreCase("") && (password.equalsIgnoreCase("")))) {
				toAuthenticate = false;
			}
			Session session = getSession(host, port,secure,
					toAuthenticate,securityType,userID,password);
			_log.debug("------------->Session retrieved successfully");
			// JavaMail writes this protocol trace to System.out unless another debug stream is
			// set.
			session.setDebug(true);
			// The connection is opened before the message is built, so a bad host or bad
			// credentials fail before any temp file is written.
			Transport trans = connect(host, port,session, userID, password);
			_log.debug("------------->Transport object retrieved successfully");
			// Splitting on commas into a HashSet drops exact duplicates but keeps surrounding
			// spaces, and sends follow set order rather than input order. An empty string yields
			// one entry that fails validation.
			Set toAddress = new HashSet(Arrays.asList(toUserName.split(",")));
			_log.debug("------------->toAddress retrieved successfully");
			Message message = new MimeMessage(session);
			_log.debug("------------->Message object retrieved successfully");
			InternetAddress iAddr[] = null;
			message.setFrom(new InternetAddress(fromName));
			_log.debug("------------->From Adress set successfully");
			// A null encoding is read from mail.properties on each call.
			if (encodingUsed == null) {
				TestMailNotification TMN = new TestMailNotification();
				encodingUsed = TMN.getPropertyObject()
				.getProperty("abpm.notification.mailNotification.encoding");
			}
			
			message.setHeader("Content-Type", "text/html; charset=\"utf-8\"");
			// B selects base64 encoded-words in the given charset; MimeUtility leaves pure ASCII
			// text as it is.
			message.setSubject(MimeUtility.encodeText(subject, encodingUsed, "B"));
			_log.debug("------------->Message header set successfully");
			MimeMultipart multipart = new MimeMultipart();
			MimeBodyPart messageBodyPart = null;
			String htmlMessage = "";
			// Only the uppercase "<TABLE" marks the body as ready HTML; anything else, including
			// "<table", goes through getHTMLMesaage.
			if (mailMessage[0].indexOf("<TABLE") == -1)
			{
				htmlMessage = getHTMLMesaage(mailMessage[0]);
				_log.debug("------------->HTML Message created successfully");
			} 
			else 
			{
				htmlMessage = mailMessage[0];
			}
			// Every call builds one HTML body part in utf-8. encodingUsed affects only the
			// subject, and only mailMessage[0] becomes the body.
			messageBodyPart = new MimeBodyPart();
			messageBodyPart.setHeader("Content-Type", "text/html; charset=\"utf-8\"");
			_log.debug("------------->MessageBodyPart header set successfully");
			// In JavaMail setContent drops content headers set before it, so the transfer-encoding
			// header is added after this call.
			messageBodyPart.setContent(htmlMessage, "text/html; charset=\"utf-8\"");
			_log.debug("------------->MessageBodyPart content set successfully");
			// Setting content transfer encoding
			messageBodyPart.setHeader("Content-Transfer-Encoding", "quoted-printable");
			_log.debug("------------->MessageBodyPart header set successfully");
			multipart.addBodyPart(messageBodyPart);
			_log.debug("------------->MultipartBodyPart added successfully");

			if (fileList != null && !fileList.isEmpty()) 
			{
				_log.debug("------------->Setting attachment properties");
				for (String file : fileList) 
				{
					String tmpName = file;
					// The same stream feeds every list entry; the first makeAttachment call reads
					// it to its end and closes it.
					if (inputstream != null)
						tmpName = makeAttachment(file, inputstream);
					messageBodyPart = new MimeBodyPart();
					// FileDataSource picks the attachment's MIME type from the file name's
					// extension.
					DataSource source = new FileDataSource(tmpName);
					messageBodyPart.setDataHandler(new DataHandler(source));
					// Normalize path separators and keep only the file name
					file = file.replace('\\', '/');
					// Keeps only the last path segment as the attachment name, e.g.
					// "C:\reports\q1.txt" becomes "q1.txt". The name comes from the caller's path
					// even when the content comes from a temp file.
					file = file.substring(file.lastIndexOf('/') + 1, file
							.length());
		
					messageBodyPart.setFileName(file);
					multipart.addBodyPart(messageBodyPart);
				}
				_log.info("Attachment Properties are set");
			}

			message.setContent(multipart);
			_log.debug("------------->Message multipart content set successfully");
			Iterator itr = toAddress.iterator();
			// Each valid address gets its own send with only that address in TO. Invalid ones are
			// only logged, so true is returned even when nothing was sent.
			while (itr.hasNext()) {
				_log.debug("------------->Sending message to recipients");
				String id = (String) itr.next();
				if (validateEmailID(id)) {
					iAddr = InternetAddress.parse(id, true);
					message.setRecipients(Message.RecipientType.TO, iAddr);
					// Headers must be refreshed after the recipients change, because
					// Transport.sendMessage, unlike the static Transport.send, does not save
					// changes itself.
					message.saveChanges();
					trans.sendMessage(message, message.getAllRecipients());
				} else {
					_log.info("Invalid Email Addresses: " + id);
				}//end of else
			}//end of while
			_log.debug("------------->Message to all recipients sent successfully");
			trans.close();
			_log.debug("------------->Transport closed!");
			deleteFile();
			_log.debug("------------->File deleted!");
			return true;
		}//end of try
		catch (Exception e) {
			_log.debug("------------->In Catch block!");
			// Authentication failures become a plain Exception with a fixed message; other
			// exceptions are rethrown unchanged.
			if(e instanceof AuthenticationFailedException)
				throw new Exception("Invalid User Id/Password");
			else
				throw e;
		}//end of catch
	}//end of sendMail()
  
  /**
    * Method to create Temporary file
    * This method will read the string and create an attachment file
    * @param filename
    * @param is
    * @return String
    * @throws Exception(IOException)
    */
  private String makeAttachment(String fileName, InputStream is) throws Exception {
	  _log.debug("------------->In makeAttachment()!");
	  try {	    
		  	// For "CV.txt" the tokens give prefix "CV" and suffix "txt". With three tokens, as in
		  	// "a.b.c", the prefix is "c" and the suffix is "b". A name with no dot leaves suffix
		  	// null, for which createTempFile uses ".tmp".
		  	StringTokenizer st = new StringTokenizer(fileName, ".");
		  	String prefix=null;
		  	String suffix=null;
		    while(st.hasMoreTokens()) {
		    	prefix=st.nextToken();
		    	if(st.hasMoreTokens())
		    		suffix=st.nextToken();
		    }//end of while loop
		    // a temporary file needs a prefix of three characters at least, as in "CV.txt"
		    tempAttachFile = File.createTempFile("attachment-"+prefix,suffix);
		    // Copies as text with the platform default charset, and each line ends with the
		    // platform line separator, so the copy matches the input only for text in that
		    // charset.
		    PrintWriter writer = new PrintWriter(new FileWriter(tempAttachFile));
		    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		    String line = "";
		    while ((line = reader.readLine()) != null) {
		      writer.println(line);
		    }//end of while loop to print the line
		    writer.close();
		    reader.close();		    
		}//end of try
	  catch (Exception e) {
		  // Any failure is rethrown with the original as cause.
		  throw new Exception(e);
	    }//end of catch
	    return tempAttachFile.getAbsolutePath();
  }//end of makeAttachment()

  /**
    * Method to delete temporary file
    *  
    * @throws Exception
    */

  private void deleteFile() throws Exception {
	  _log.debug("------------->In deleteFile()!");
	  try {
	      if(tempAttachFile != null) {
	    	  tempAttachFile.delete();
	      }//end of if
	    }
	  catch (Exception e) {
	      throw new Exception(e);
	    }  
  }//end of deleteFile

  /**
    * Method to convert inputstream to String
    * 
    *  @param inputstream
    *  @return String
    *  @throws Exception
    */

  private String toString(InputStream inputstream) throws Exception {
	  _log.debug("------------->In toString()!");
	  try {
		int len = inputstream.available();
	    byte[] buffer = new byte[len];
	    inputstream.read(buffer);
    	return new String(buffer);
      }
	  catch (Exception e) {
	      throw new Exception(e);
	    }
  }//end of toString()


  /**
    * Method to send mail
    * This method needs to be called from other class(created separately) to send mail
    * 
    * @param host(ip/dns)
    * @param toUserName(uid1,uid2)
    * @param fromName(from mail address)
    * @param userID(userID for SMTP authentication)
    * @param password(password for SMTP authentication)
    * @param subject(subject of the mail)
    * @param inputstream i.e
    * @param mailMessage(mail body)
    * @param fileList(file names with complete path)
    * @param port 
    * @param securityType (SSL or TLS)
    * @param encodingUsed(UTF-8 or US-ASCII)
    * @param secure
    * @return boolean
    * @throws Exception
    */

  public boolean sendTextNotificationMail(String host,
		  String toUserName, String fromName, String userID,
		  String password, String subject, InputStream inputstream,
		  String mailMessage, List<String> fileList, boolean secure,String port,String encodingUsed,String securityType) throws Exception {
	  _log.debug("------------->In sendTextNotificationMail()!");
	  return sendMail(host, toUserName, fromName, userID, password, subject,inputstream, mailMessage, fileList, "text/plain", secure,port,encodingUsed,securityType);
  }//end of sendTextNotificationMail()

  
  /**
   * Method to send mail
   * This method needs to be called from other class(created separately) to send mail
   * 
   * @param host(ip/dns)
   * @param toUserName(uid1,uid2)
   * @param fromName(from mail address)
   * @param userID(userID for SMTP authentication)
   * @param password(password for SMTP authentication)
   * @param subject(subject of the mail)
   * @param inputstream i.e
   * @param mailMessage(mail body)
   * @param fileList(file names with complete path)
   * @param secure
   * @param port 
   * @param securityType (SSL or TLS)
   * @param encodingUsed(UTF-8 or US-ASCII)
   * @return boolean
   * @throws Exception
   */

  public boolean sendNotificationMail(String host,
		  String toUserName, String fromName, String userID,
		  String password, String subject, InputStream inputstream,
		  String mailMessage, List<String> fileList, boolean secure,String port,String encodingUsed,String securityType) throws Exception {
	  _log.debug("------------->In sendNotificationMail1()!");
	  return sendMail(host, toUserName, fromName, userID, password, subject,inputstream, mailMessage, fileList, "text/html", secure,port,encodingUsed,securityType);
  }//end of sendNotificationMail() 1

  
  /**
   * Method to send mail
   * This method needs to be called from other class(created separately) to send mail
   * 
   * @param host(ip/dns)
   * @param toUserName(uid1,uid2)
   * @param fromName(from mail address)
   * @param userID(userID for SMTP authentication)
   * @param password(password for SMTP authentication)
   * @param subject(subject of the mail)
   * @param inputstream i.e
   * @param mailMessage(mail body)
   * @param fileList(file names with complete path)
   * @param contentType[](multiple content type for multiple mailMessage for setting in a single mail)
   * @param secure
   * @param port 
   * @param securityType (SSL or TLS)
   * @param encodingUsed(UTF-8 or US-ASCII)
   * @return boolean
   * @throws Exception
   */

  public boolean sendNotificationMail(String host,
		  String toUserName, String fromName, String userID,
		  String password, String subject, InputStream inputstream,
		  String[] mailMessage, List<String> fileList,
		  String[] contentTypes, boolean secure,String port,String encodingUsed,String securityType) throws Exception {
	  _log.debug("------------->In sendNotificationMail2()!");
	  return sendMail(host, toUserName, fromName, userID, password, subject,inputstream, mailMessage, fileList, contentTypes, secure,port,encodingUsed,securityType);
  }//end of sendNotificationMail() 2

  /**
    * Method to create a proper HTML Message
    * 
    * @param message
    * @return String
    */
  public static String getHTMLMesaage(String message) {

	    // "a\r\nb\nc" becomes "a<br>\nb<br>c<hr>", since a '\n' after '\r' is copied as is, as is
	    // a '\n' at index 0. Other characters, '<' and '&' included, pass unescaped. An empty
	    // message gives "<hr>".
	    String htmlMessage = "";
	    // Traversing character by character: '\r' and a '\n' not preceded by '\r' become '<br>'
	    // Display format is html text/html
	    for (int i = 0; i < message.length(); i++) {
	      if (message.charAt(i) == '\r') {
	    	  htmlMessage = htmlMessage + "<br>";
	      } else if (message.charAt(i) == '\n' && i > 0 && message.charAt(i - 1) !='\r') {
	    	  htmlMessage = htmlMessage + "<br>";
	      } else {
	    	  htmlMessage = htmlMessage + message.charAt(i);
	      }//end of else
	    }//end of for loop
	    htmlMessage = htmlMessage + "<hr>";
	    return htmlMessage;
  }//end of getHTMLMesaage()

	/**
	 * Method to get a new session 
	 * 
	 * @param hostName
	 * @param port 
	 * @param secure
	 * @param toAuthenticate
	 * @param securityType (SSL or TLS)
	 * @param userID(userID for SMTP authentication)
	 * @param password(password for SMTP authentication)
	 * @return javax.mail.Session
	 * @throws Exception
	 */
	private Session getSession(String hostName, String port
			,boolean secure,
			boolean toAuthenticate,String securityType,String userID,String password)
			throws Exception {
	      try {
			_log.debug("------------->Getting session!");
			// Properties are reloaded from mail.properties on each call; the host and port given
			// here override the file's values.
			TestMailNotification TMN = new TestMailNotification();
			Properties prop = TMN.getPropertyObject();
			_log.debug("------------->Setting properties: mail.smtp.host etc");
			prop.put("mail.smtp.host", hostName);
			prop.put("mail.smtp.port", port);
			prop.put("mail.debug", "true");
			// Compared ignoring case. A value other than TLS or SSL adds no security properties
			// and leaves a plain connection.
			if (securityType.equalsIgnoreCase("TLS"))
			{
				_log.debug("------------->Security type is TLS");
				// Upgrades with STARTTLS when the server offers it. Without
				// mail.smtp.starttls.required the session otherwise continues unencrypted.
				prop.put("mail.smtp.starttls.enable","true");
			} 
			else if (securityType.equalsIgnoreCase("SSL")) 
			{
				_log.debug("------------->Security type is SSL");
				prop.put("mail.smtp.socketFactory.port",port);
				prop.put("mail.smtp.socketFactory.class","javax.net.ssl.SSLSocketFactory");
				// With fallback off, a failed SSL handshake is not retried over a plain socket.
				prop.put("mail.smtp.socketFactory.fallback","false");
			}
				if (toAuthenticate) {
					_log.debug("------------->Authenticating!");
					// With auth on, JavaMail logs in using the credentials passed to connect or,
					// failing those, the authenticator's.
					prop.put("mail.smtp.auth", "true");
					MailAuthenticator auth = new MailAuthenticator(userID, password);	
					_log.debug("------------->Returning session instance from IF block");
					return Session.getInstance(prop, auth);
				} 
				else {
					_log.debug("------------->Returning session instance from ELSE block");
					return Session.getInstance(prop);
				}
	     }//end of try
	      catch (Exception e){
	    	  _log.debug("------------->In the getSession() catch block");
	    	  // The cause's message is appended with no separator.
	    	  throw new Exception("Failed to connect to mail server.Either mail server is not available or host/port/username/password parameters are invalid."+e.getMessage());
	    	 
	      }
	}//end of getSession()

	/**
	 * Method to get new transport stub to send mail
	 * 
	 * @param hostName
	 * @param port 
	 * @param session
	 * @param userId
	 * @param password
	 * @return javax.mail.Transport
	 * @throws Exception
	 */
	private Transport connect(String hostName, String port,
			Session session, String userId, String password)
			throws Exception {
		try {
				_log.debug("------------->In connect() method....getting transport object");
				Transport trans = session.getTransport("smtp");
				// A null password becomes an empty string before connecting.
				if (password == null)
				{
					_log.debug("------------->Password is null");
					password="";
				}
				if (port != null){
				_log.debug("------------->Port is not null..........Connecting to SMTP Server");
				// The port must parse as an int; a non-numeric value surfaces with the same fixed
				// message as any other failure here.
				trans.connect(hostName,Integer.parseInt(port),userId,password);
				}
				else
				{
					_log.debug("------------->Port is null..........Connecting to SMTP Server");
					trans.connect(hostName,userId,password);
				}
				_log.debug("------------->Returning Transport object");
				return trans;
		    }//end of try
		    catch (Exception e) {
		    	_log.debug("------------->In connect() catch block!");
		    	// The original exception is not attached.
		    	throw new Exception("Failed to connect to mail server.Either mail server is not available or host/port/username/password parameters are invalid.");
		    	 
		    }//end of catch
	   }//end of connect()
  
	/**
	 * Validating Email ID(s)
	 * 
	 * @param emailid
	 * @return boolean
	 */
	public boolean validateEmailID(String emailid) {
			_log.debug("------------->Validating email id");
		    Pattern p = Pattern.compile(".+@.+\\.[a-z]+");
		    Matcher m = p.matcher(emailid);
		    // Match the given string with the pattern
		    boolean matchFound = m.matches();
		    _log.debug("------------->Email ID is valid!");
		    return matchFound;
   }//end of ValidateEmailID



} //end of SendNotificationMail
