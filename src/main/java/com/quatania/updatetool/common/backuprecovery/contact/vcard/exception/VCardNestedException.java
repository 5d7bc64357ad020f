/*
 * Subtype of VCardNotSupportedException, caught by any handler for that type or VCardException.
 */
package com.quatania.updatetool.common.backuprecovery.contact.vcard.exception;

public class VCardNestedException extends VCardNotSupportedException
{
	public VCardNestedException()
    {
        super();
    }

    public VCardNestedException(String msg)
    {
        super(msg);
    }

}
