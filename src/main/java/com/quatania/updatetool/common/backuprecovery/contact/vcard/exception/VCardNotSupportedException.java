/*
 * VCardException subtype adding no state; it only forwards an optional message to the superclass.
 */
package com.quatania.updatetool.common.backuprecovery.contact.vcard.exception;

public class VCardNotSupportedException extends VCardException
{
	public VCardNotSupportedException()
    {
        super();
    }

    public VCardNotSupportedException(String msg)
    {
        super(msg);
    }

}
