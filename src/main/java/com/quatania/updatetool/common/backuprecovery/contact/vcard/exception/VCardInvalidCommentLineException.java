/*
 * Narrower VCardInvalidLineException, so handlers for that type or for VCardException also catch
 * it.
 */
package com.quatania.updatetool.common.backuprecovery.contact.vcard.exception;

public class VCardInvalidCommentLineException extends VCardInvalidLineException
{
	public VCardInvalidCommentLineException()
    {
        super();
    }

    public VCardInvalidCommentLineException(String msg)
    {
        super(msg);
    }

}
