/*
 * Abstract base for parsers that read vCard data from an input stream into a VCardBuilder; the
 * overloads add a character encoding and a cancel flag. cancel() only sets mCanceled, so any
 * effect on a running parse depends on a subclass reading that field.
 */
package com.quatania.updatetool.common.backuprecovery.contact.vcard;

import com.quatania.updatetool.common.backuprecovery.contact.vcard.exception.VCardException;

import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * Base class for vCard parsers.
 * 
  */
public abstract class VCardParser {
    protected boolean mCanceled;

    /**
     * <p>
     * Parses the given input stream
     * </p>
     * 
     */
    public abstract boolean parse(final InputStream is,
            final VCardBuilder builder)
            throws IOException,VCardException;

    public abstract boolean parse(final InputStream is,
    		final String encoding, final VCardBuilder builder)
    		throws IOException,VCardException;

    public abstract void parse(final InputStream is,
    		final String encoding, final VCardBuilder builder,
                    final boolean canceled)
            throws IOException,VCardException;

    public void cancel() {
    	mCanceled = true;
    }
}
