/*
 * Holds the parts of one e-mail (addresses, subject, body, HTML flag, attachments and inline
 * parts) and copies them into a JavaMail MimeMessage when fillMimeMessage is called. Attachments
 * can come from a byte array or an InputStream, while inline parts come only from bytes and are
 * keyed by content id. Both lists keep the order in which parts were added, and fillMimeMessage
 * adds them to the message in that order. MailSender supplies the empty MimeMessage and sends what
 * this class returns.
 */
package cl.continuum.mail;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.NullArgumentException;
import org.apache.commons.lang.StringUtils;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.mail.javamail.MimeMessageHelper;

public class MimeMail {

	/**
	 * Holds exactly one of a byte array or a stream, chosen by the constructor, and the getter for
	 * the other form throws.
	 */
	public static class Attachment {

		public Attachment(byte[] file, String name) {
			if (file == null) {
				throw new NullArgumentException("file");
			}
			this.file = file;
			this.stream = null;
			this.name = name;
		}

		public Attachment(InputStream stream, String name) {
			if (stream == null) {
				throw new NullArgumentException("stream");
			}
			this.file = null;
			this.stream = stream;
			this.name = name;
		}

		private final byte[] file;

		private final InputStream stream;

		private final String name;

		public byte[] getFile() {

			if (file != null) {
				return file;
			} else {
				throw new RuntimeException(
						"Attachment no fue definido con un byte array");
			}
		}

		public InputStream getStream() {

			if (stream != null) {
				return stream;
			} else {
				throw new RuntimeException(
						"Attachment no fue definido con un input stream");
			}

		}

		public String getName() {
			return name;
		}

		public Resource getResource() {
			if (file != null) {
				return new ByteArrayResource(file);
			} else {
				// JavaMail lee el recurso mas de una vez: el stream se lee una sola vez a bytes
				try {
					return new ByteArrayResource(IOUtils.toByteArray(stream));
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}

	}

	public static class InLine {

		private byte[] fileBytes;

		String cid;

		public InLine(byte[] file, String cid) {
			if (file == null) {
				throw new NullArgumentException("file");
			}
			this.fileBytes = file;
			this.cid = cid;
		}

		public byte[] getFileBytes() {
			return fileBytes;
		}

		public String getCid() {
			return cid;
		}

		public Resource getResource() {

			// the content id doubles as the resource's file name
			return new ByteArrayResource(fileBytes) {
				public String getFilename() throws IllegalStateException {
					return cid;
				}

			};
		}

	}

	private String bcc;

	public String getBcc() {
		return bcc;
	}

	public void setBcc(String bcc) {
		this.bcc = bcc;
	}

	public String getCc() {
		return cc;
	}

	public void setCc(String cc) {
		this.cc = cc;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	private String cc;

	private String from;

	private String subject;

	private String text;

	private List attachments = new ArrayList();
	
	private List inLines = new ArrayList();

	private String to;

	private boolean HTML;

	public MimeMail() {
	}

	/**
	 * Name of the first attachment only, or null when there is none.
	 */
	public String getAttachmentName() {
		if (attachments.size() == 0) {
			return null;
		} else {
			return ((Attachment) attachments.get(0)).getName();
		}
	}

	/**
	 * Returns only the first attachment's bytes, and if that attachment was built from a stream,
	 * getFile on it throws instead of returning null.
	 */
	public byte[] getFile() {

		if (attachments.size() == 0) {
			return null;
		} else {
			return ((Attachment) attachments.get(0)).getFile();
		}

	}

	/**
	 * Returns the live list, so entries added through it also end up in the message.
	 */
	public List getAttachments() {
		return attachments;
	}

	public boolean isHTML() {
		return HTML;
	}

	public void setHTML(boolean html) {
		this.HTML = html;
	}

	public MimeMessage fillMimeMessage(MimeMessage mime) {
		try {
			// true requests a multipart message, which the attachment and inline calls below need.
			MimeMessageHelper helper = new MimeMessageHelper(mime, true);
			// strip all whitespace from the recipient list
			String patString = "\\s+";
			Pattern patron = Pattern.compile(patString);
			Matcher encaja = patron.matcher(to);
			helper.setTo(encaja.replaceAll(""));
			// cc and bcc are set only when they hold something other than whitespace, so null or
			// "" leaves those headers out.
			if (StringUtils.isNotBlank(cc)) {
				helper.setCc(cc);
			}
			if (StringUtils.isNotBlank(bcc)) {
				helper.setBcc(bcc);
			}
			helper.setFrom(from);
			helper.setSubject(subject);
			helper.setText(text, this.isHTML());
			for (Iterator iterator = attachments.iterator(); iterator.hasNext();) {
				Attachment attachment = (Attachment) iterator.next();
				helper.addAttachment(attachment.name, attachment.getResource());	
			}
			for (Iterator iterator = inLines.iterator(); iterator.hasNext();) {
				InLine inLine = (InLine) iterator.next();
				helper.addInline(inLine.getCid(), inLine.getResource());	
			}
			
			
			return mime;
		} catch (MessagingException ex) {
			// Callers see mail errors as unchecked exceptions.
			throw new RuntimeException(ex);
			
		}
	}

	public void addInLine(String cid, byte[] file) {
		inLines.add(new InLine(file,cid));
	}
	
	/**
	 * A null array throws NullArgumentException right away, not later in fillMimeMessage.
	 */
	public void addAtachment(String name, byte[] file) {
		attachments.add(new Attachment(file, name));

	}

	public void addAtachment(String name, InputStream stream) {
		attachments.add(new Attachment(stream, name));

	}

}
