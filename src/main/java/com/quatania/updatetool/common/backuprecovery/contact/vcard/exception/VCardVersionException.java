/*
 * Checked VCardException subtype carrying an optional message; catching VCardException also
 * catches it.
 */
package com.quatania.updatetool.common.backuprecovery.contact.vcard.exception;

public class VCardVersionException extends VCardException
{
	public VCardVersionException()
    {
        super();
    }

    public VCardVersionException(String msg)
    {
        super(msg);
    }

}
