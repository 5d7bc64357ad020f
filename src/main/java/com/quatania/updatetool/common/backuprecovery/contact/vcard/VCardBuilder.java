package com.quatania.updatetool.common.backuprecovery.contact.vcard;

/**
 * Receives what a VCardParser reads.
 */
public interface VCardBuilder {
}
