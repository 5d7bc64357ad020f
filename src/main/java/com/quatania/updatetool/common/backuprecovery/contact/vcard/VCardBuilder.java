package com.quatania.updatetool.common.backuprecovery.contact.vcard;

import java.util.List;

/**
 * Receives what a VCardParser reads, one record and property at a time.
 */
public interface VCardBuilder {
	// BEGIN:VCARD; type is the record type ("VCARD")
	void startRecord(String type);

	// END:VCARD
	void endRecord();

	// property name, e.g. "TEL"
	void propertyName(String name);

	// one parameter, e.g. "WORK" or "ENCODING=BASE64"
	void propertyParam(String param);

	// the values after ':', split at ';'
	void propertyValues(List<String> values);
}
