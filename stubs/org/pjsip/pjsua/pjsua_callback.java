// Stand-in for the pjsua native SIP stack (SWIG-generated Java API over pjsip): the native callback struct.
package org.pjsip.pjsua;

/**
 * Has no members here, unlike pjsua's callback struct, which holds event hooks such as
 * on_call_state.
 */
public class pjsua_callback {
}
