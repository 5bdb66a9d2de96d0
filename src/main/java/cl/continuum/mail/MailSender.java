/*
 * Sends mail through a Spring JavaMailSenderImpl whose host, port and credentials come from a
 * Properties object. setPropertiesConfig must run before sendMail, and each MimeMail fills a fresh
 * MimeMessage that the sender creates for it.
 */
package cl.continuum.mail;

import cl.continuum.utils.Util;

import java.util.Properties;

import javax.mail.internet.MimeMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;

public class MailSender{
	protected final static Log log = LogFactory
			.getLog(MailSender.class);

	private JavaMailSenderImpl sender =new JavaMailSenderImpl();

	private Properties propertiesConfig;

	public Properties getPropertiesConfig() {
		return propertiesConfig;
	}

	/**
	 * Copies mail.host, mail.port, mail.username and mail.password onto the sender at once. Later
	 * changes to the same Properties object do not reach the sender, and a null argument fails on
	 * the first getProperty.
	 */
	public void setPropertiesConfig(Properties propertiesConfig) {
		this.propertiesConfig=propertiesConfig;
		sender.setHost(propertiesConfig.getProperty("mail.host"));
		int port=Util.toInt(propertiesConfig.getProperty("mail.port"),-1);
		// -1 means no port was configured, so the sender's default is kept
		if (port!=-1){
			sender.setPort(port);	
		}
		sender.setUsername(propertiesConfig.getProperty("mail.username"));
		sender.setPassword(propertiesConfig.getProperty("mail.password"));
	}

	public void sendMail(MimeMail message) {

		if (log.isInfoEnabled()) {
			log.info("Enviaremos un mail construido desde el mensaje = "
					+ message);
		}

		MimeMessage mime = sender.createMimeMessage();

		sender.send(message.fillMimeMessage(mime));

	}

	public JavaMailSender getSender() {
		
		return sender;
	}

}
