// Stand-in for the pjsua native SIP stack (SWIG-generated Java API over pjsip): the logging config.
package org.pjsip.pjsua;

public class pjsua_logging_config {
	long console_level;

	public void setConsole_level(long level) {
		console_level = level;
	}
}
