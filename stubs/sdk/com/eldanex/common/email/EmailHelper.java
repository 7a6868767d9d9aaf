package com.eldanex.common.email;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

/**
 * Stand-in for the platform's mail sender: sends the message over SMTP with Jakarta Mail to the
 * host and port in the Tresource (COMMON.EMAIL.SMTP_HOST, COMMON.EMAIL.SMTP_PORT).
 */
public class EmailHelper
{
	public void sendEmail(EmailMessage message) throws BaseTeamsException
	{
		Properties props = new Properties();
		props.put("mail.smtp.host", Preferences.getPreference("COMMON", "EMAIL", "SMTP_HOST", "localhost"));
		props.put("mail.smtp.port", Preferences.getPreference("COMMON", "EMAIL", "SMTP_PORT", "25"));
		try
		{
			MimeMessage mail = new MimeMessage(Session.getInstance(props));
			mail.setFrom(new InternetAddress(message.getSender()));
			for (String recipient : message.getRecipientList())
			{
				mail.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
			}
			mail.setSubject(message.getSubject());
			mail.setText(message.getBody());
			Transport.send(mail);
		}
		catch (MessagingException ex)
		{
			throw new BaseTeamsException("message.error.email", "Unable to send e-mail", ex);
		}
	}
}
