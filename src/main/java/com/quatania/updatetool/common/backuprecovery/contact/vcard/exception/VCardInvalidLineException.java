/*
 * Checked VCardException subtype; both constructors pass straight through, with or without a
 * message.
 */
package com.quatania.updatetool.common.backuprecovery.contact.vcard.exception;

public class VCardInvalidLineException extends VCardException
{
	public VCardInvalidLineException()
    {
        super();
    }

    public VCardInvalidLineException(String msg)
    {
        super(msg);
    }

}
