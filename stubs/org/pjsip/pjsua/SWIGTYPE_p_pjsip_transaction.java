// Stand-in for the pjsua native SIP stack (SWIG-generated Java API over pjsip): opaque transaction pointer.
package org.pjsip.pjsua;

public class SWIGTYPE_p_pjsip_transaction {
}
