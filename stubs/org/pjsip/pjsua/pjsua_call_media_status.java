// Stand-in for the pjsua native SIP stack (SWIG-generated Java API over pjsip): call media states.
package org.pjsip.pjsua;

/**
 * Only three media states here; pjsua also has remote hold and error, which this stub cannot
 * report.
 */
public enum pjsua_call_media_status {
	PJSUA_CALL_MEDIA_NONE,
	PJSUA_CALL_MEDIA_ACTIVE,
	PJSUA_CALL_MEDIA_LOCAL_HOLD
}
