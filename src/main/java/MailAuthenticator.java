import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
* Class MailAuthenticator
* 
* Class Name for SMTP authentication 
*
*/
public class MailAuthenticator extends Authenticator {

    public MailAuthenticator() {
    }

    public PasswordAuthentication getPasswordAutentication() {
        return new PasswordAuthentication("userid", "password");
    }//end of getPasswordAutentication()
} //end of MailAuthenticator
