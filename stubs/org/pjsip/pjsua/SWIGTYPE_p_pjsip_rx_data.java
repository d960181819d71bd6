// Stand-in for the pjsua native SIP stack (SWIG-generated Java API over pjsip): opaque received message pointer.
package org.pjsip.pjsua;

public class SWIGTYPE_p_pjsip_rx_data {
}
