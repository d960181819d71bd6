// Stand-in for the pjsua native SIP stack (SWIG-generated Java API over pjsip): the stack's constants.
package org.pjsip.pjsua;

public interface pjsuaConstants {
	int PJ_SUCCESS = 0;
	int PJ_TRUE = 1;
	/** Routes native events to the object given to pjsua.setCallbackObject. */
	pjsua_callback WRAPPER_CALLBACK_STRUCT = new pjsua_callback();
}
