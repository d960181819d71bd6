// Stand-in for the pjsua native SIP stack (SWIG-generated Java API over pjsip): extra stack settings; none are used.
package org.pjsip.pjsua;

public class csipsimple_config {
}
