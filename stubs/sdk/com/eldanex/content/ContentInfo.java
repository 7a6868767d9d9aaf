package com.eldanex.content;

/**
 * Stand-in for the platform's master content of an asset: its size and extracted text.
 */
public class ContentInfo
{
	private final long _contentSize;
	private final String _textContent;

	public ContentInfo(long contentSize, String textContent)
	{
		_contentSize = contentSize;
		_textContent = textContent;
	}

	public long getContentSize() { return _contentSize; }
	public String getTextContent() { return _textContent; }
}
