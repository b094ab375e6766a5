import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
* Class MailAuthenticator
* 
* Class Name for SMTP authentication 
*
*/
public class MailAuthenticator extends Authenticator {

    private String userID = null;

    private String password = null;

    public MailAuthenticator(String userID, String password) {
        this.userID = userID;
        this.password = password;
    }

    /**
     * JavaMail calls this when the server asks for authentication; it returns the constructor's
     * pair unchanged on every call.
     */
    public PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(userID, password);
    }//end of getPasswordAuthentication()
} //end of MailAuthenticator
