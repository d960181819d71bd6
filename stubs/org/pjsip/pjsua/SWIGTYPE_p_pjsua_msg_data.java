// Stand-in for the pjsua native SIP stack (SWIG-generated Java API over pjsip): opaque message data pointer.
package org.pjsip.pjsua;

public class SWIGTYPE_p_pjsua_msg_data {
}
