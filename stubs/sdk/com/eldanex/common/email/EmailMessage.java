package com.eldanex.common.email;

import java.util.List;

/**
 * Stand-in for the platform's e-mail message: sender, recipients, subject and body.
 */
public class EmailMessage
{
	private String _sender;
	private String _subject;
	private String _body;
	private List<String> _recipientList;

	public String getSender() { return _sender; }
	public void setSender(String sender) { _sender = sender; }
	public String getSubject() { return _subject; }
	public void setSubject(String subject) { _subject = subject; }
	public String getBody() { return _body; }
	public void setBody(String body) { _body = body; }
	public List<String> getRecipientList() { return _recipientList; }
	public void setRecipientList(List<String> recipientList) { _recipientList = recipientList; }
}
