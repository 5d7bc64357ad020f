package com.quatania.updatetool.common.backuprecovery.contact.vcard.exception;

/**
 * <p>
 * Superclass for all exceptions that can occur while parsing a VCard.
 * </p>
 * 
  */
public class VCardException extends Exception
{
	/**
	 * Root of these parse exceptions; catching it covers every subclass.
	 */
	public VCardException()
    {
        super();
    }

    public VCardException(String msg)
    {
        super(msg);
    }

}
