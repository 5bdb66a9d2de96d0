/*
 * Sends messages through MailSender to an in-process GreenMail SMTP server and inspects what
 * arrives. Each test gets a fresh server on a free local port, and setUp points the sender at it
 * with the mail.host and mail.port properties, so setUp must run before any send and tearDown
 * stops the server. The checks cover an HTML body with attachments and an inline image, copy and
 * blind-copy delivery, and the port kept when none is configured.
 */
package cl.continuum.mail;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import junit.framework.TestCase;

import org.apache.commons.io.IOUtils;
import org.springframework.mail.javamail.JavaMailSenderImpl;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Envios a un servidor SMTP GreenMail en 127.0.0.1.
 */
public class MailSenderTest extends TestCase {

	private GreenMail smtp;

	private MailSender sender;

	protected void setUp() throws Exception {
		// Binding port 0 lets the system choose a free port; the socket is closed at once so
		// GreenMail can bind the same number, which leaves a short window in which another process
		// could take it.
		ServerSocket libre = new ServerSocket(0);
		int puerto = libre.getLocalPort();
		libre.close();
		smtp = new GreenMail(new ServerSetup(puerto, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		Properties props = new Properties();
		props.setProperty("mail.host", "127.0.0.1");
		props.setProperty("mail.port", String.valueOf(puerto));
		sender = new MailSender();
		sender.setPropertiesConfig(props);
	}

	protected void tearDown() {
		smtp.stop();
	}

	private MimeMail mail(String texto, boolean html) {
		MimeMail mail = new MimeMail();
		mail.setFrom("app@continuum.cl");
		// The padded address lets the tests check that the recipient arrives trimmed.
		mail.setTo("  ana@continuum.cl ");
		mail.setSubject("Aviso");
		mail.setText(texto);
		mail.setHTML(html);
		return mail;
	}

	public void testEnviaHtmlConAdjuntosEImagen() throws Exception {
		MimeMail mail = mail("<p>Hola <img src='cid:logo'/></p>", true);
		mail.addAtachment("a.txt", "bytes".getBytes());
		mail.addAtachment("b.txt", new ByteArrayInputStream("stream".getBytes()));
		mail.addInLine("logo", new byte[] { 1, 2, 3 });
		sender.sendMail(mail);

		MimeMessage[] recibidos = smtp.getReceivedMessages();
		assertEquals(1, recibidos.length);
		assertEquals("Aviso", recibidos[0].getSubject());
		assertEquals("ana@continuum.cl", recibidos[0].getRecipients(Message.RecipientType.TO)[0].toString());
		String cuerpo = GreenMailUtil.getWholeMessage(recibidos[0]);
		assertTrue(cuerpo.indexOf("Content-Type: text/html") != -1);
		assertTrue(cuerpo.indexOf("<p>Hola <img src='cid:logo'/></p>") != -1);
		// The inline image is expected to carry the Content-ID logo that the HTML body refers to
		// through cid:logo.
		assertTrue(cuerpo.indexOf("Content-ID: <logo>") != -1);

		// The test expects exactly three top-level parts, with the byte-array attachment at index
		// 1 and the stream attachment at index 2, following the order of the addAtachment calls.
		Multipart partes = (Multipart) recibidos[0].getContent();
		assertEquals(3, partes.getCount());
		BodyPart adjunto = partes.getBodyPart(2);
		assertEquals("b.txt", adjunto.getFileName());
		assertEquals("stream", IOUtils.toString(adjunto.getInputStream()));
		assertEquals("a.txt", partes.getBodyPart(1).getFileName());
	}

	public void testCopiaYCopiaOculta() throws Exception {
		MimeMail mail = mail("texto", false);
		mail.setCc("eva@copia.cl");
		mail.setBcc("rut@oculta.cl");
		sender.sendMail(mail);
		// una copia para cada destinatario: to, cc y bcc
		assertEquals(3, smtp.getReceivedMessages().length);
		assertEquals("eva@copia.cl", smtp.getReceivedMessages()[0].getHeader("Cc")[0]);
		// The blind-copy recipient still receives the message, yet no Bcc header is expected in
		// the stored copy, so blind copies stay hidden from the other recipients.
		assertNull(smtp.getReceivedMessages()[0].getHeader("Bcc"));
		String todo = GreenMailUtil.getWholeMessage(smtp.getReceivedMessages()[0]);
		assertTrue(todo.indexOf("Content-Type: text/plain") != -1 && todo.indexOf("texto") != -1);
	}

	public void testSinPuertoSeMantieneElPorDefecto() {
		MailSender otro = new MailSender();
		otro.setPropertiesConfig(new Properties());
		// An empty Properties object must leave the wrapped JavaMailSenderImpl on its default port
		// rather than setting some other value.
		assertEquals(JavaMailSenderImpl.DEFAULT_PORT, ((JavaMailSenderImpl) otro.getSender()).getPort());
	}
}
