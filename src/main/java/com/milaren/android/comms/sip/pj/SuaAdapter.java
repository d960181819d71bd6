/*
 * Wraps the pjsua native API for one SIP account and its calls. initialize creates the stack,
 * installs a SipCallback as the event receiver, opens a UDP transport on port 5060, starts pjsua
 * and then ranks the available codecs. register adds the account and remembers the server, which
 * callNumber then uses to build each call URI, so register must run before callNumber. Account and
 * transport ids are kept in one-element arrays that pjsua fills as out-parameters and that later
 * calls read. Answer, decline, mute and hold act only on PjCall instances, and failing pjsua
 * status codes are raised as SipException.
 */
package com.milaren.android.comms.sip.pj;

import android.media.AudioManager;

import com.milaren.android.comms.sip.Call;
import com.milaren.android.comms.sip.SipException;
import com.milaren.android.comms.sip.SipService;
import com.milaren.android.utils.Log;

import org.pjsip.pjsua.SWIGTYPE_p_pjsua_msg_data;
import org.pjsip.pjsua.csipsimple_config;
import org.pjsip.pjsua.pj_str_t;
import org.pjsip.pjsua.pjsip_cred_data_type;
import org.pjsip.pjsua.pjsip_cred_info;
import org.pjsip.pjsua.pjsip_transport_type_e;
import org.pjsip.pjsua.pjsua;
import org.pjsip.pjsua.pjsuaConstants;
import org.pjsip.pjsua.pjsua_acc_config;
import org.pjsip.pjsua.pjsua_call_setting;
import org.pjsip.pjsua.pjsua_config;
import org.pjsip.pjsua.pjsua_logging_config;
import org.pjsip.pjsua.pjsua_media_config;
import org.pjsip.pjsua.pjsua_transport_config;

public class SuaAdapter 
{
	public static final String AUTH_SCHEME = "Digest";

	public static final long UDP_BIND_PORT = 5060L;

	/**
	 * The "*" realm lets pjsip offer this credential to a challenge from any realm.
	 */
	public static final String AUTH_REALM = "*";

	private static final String logTag = "iCall.SuaAdapter";

	/**
	 * Out-parameter holders: pjsua writes the new account id into element 0 during register, and
	 * unregister and callNumberTask read it from there; the transport array receives the UDP
	 * transport id in initialize.
	 */
	private int[] accountIdArray = new int[1];
	private int[] transportIdArray = new int[1];

	private SipService sipService;
	
	/**
	 * Host set by register and placed after "@" in outgoing call URIs; null until register has
	 * run.
	 */
	private String server;
	
	public SuaAdapter(SipService sipService)
	{
		this.sipService = sipService;
	}

	/**
	 * Runs the pjsua steps in the order the library requires: create, init with callback, logging
	 * and media settings, transport creation, start, then codec priorities. Each step checks its
	 * status and throws SipException carrying the pjsua code, so later steps are skipped once one
	 * fails.
	 */
	public void initialize(AudioManager audioManager) throws SipException 
	{
		logBegin("create");
		int status = pjsua.create();
		if (status != pjsuaConstants.PJ_SUCCESS)
			throw new SipException("Error in pjsua_create()", status);
		logEnd("create");

		logBegin("init");
		pjsua_config cfg = new pjsua_config();
		pjsua.config_default(cfg);
		// The wrapper's callback struct is installed here, and the Java object on the next line is
		// registered to receive those callbacks.
		cfg.setCb(pjsuaConstants.WRAPPER_CALLBACK_STRUCT);
		
		pjsua.setCallbackObject(new SipCallback(sipService, audioManager));

		pjsua_logging_config log_cfg = new pjsua_logging_config();
		pjsua.logging_config_default(log_cfg);
		// The console level is 7 minus the app's master level, so master level 3 gives 4 and
		// master level 6 gives 1.
		log_cfg.setConsole_level(7 - Log.getMasterLevel());

		pjsua_media_config mediaCfg = new pjsua_media_config();
		pjsua.media_config_default(mediaCfg);
		// Narrowband mono media: an 8000 Hz clock and one channel, with an echo canceller tail of
		// 0, which turns echo cancellation off in pjsua.
		mediaCfg.setClock_rate(8000);
		mediaCfg.setEc_tail_len(0);
		mediaCfg.setChannel_count(1);

		csipsimple_config cssCfg = new csipsimple_config();
		pjsua.csipsimple_config_default(cssCfg);

		status = pjsua.csipsimple_init(cfg, log_cfg, mediaCfg, 
				cssCfg, null);
		
		if (status != pjsuaConstants.PJ_SUCCESS)
			throw new SipException("Error in pjsua_init()", status);
		logEnd("init");

		logBegin("transport_create");
		pjsua_transport_config transportCfg = new pjsua_transport_config();
		pjsua.transport_config_default(transportCfg);
		// Binds to the fixed SIP port 5060; if another socket holds that port, transport_create
		// fails and initialize throws.
		transportCfg.setPort(UDP_BIND_PORT);

		status = pjsua.transport_create(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP,
				transportCfg, transportIdArray);

		if (status != pjsuaConstants.PJ_SUCCESS)
			throw new SipException("Error creating transport", status);

		logEnd("transport_create");

		logBegin("start");
		status = pjsua.start();
		if (status != pjsuaConstants.PJ_SUCCESS)
			throw new SipException("Error starting pjsua", status);

		logEnd("start");
		
		// set codec priorities once pjsua has been started
		
		logBegin("Init media codecs");
		
		// Codec ids are enumerated by index only after start, and each id string is matched
		// case-insensitively against the table below.
		int nofCodecs = pjsua.codecs_get_nbr();
		for( int i=0; i<nofCodecs; i++ )
		{
			
			String codecId = PjSipUtils.pjStrToString(pjsua.codecs_get_id(i));
			
			// Codecs not listed below keep priority 0; higher values are preferred, up to pjsua's
			// 8-bit 255, so speex at 32000 Hz (255) ranks first and PCMU at 8000 Hz (200) last
			// among the listed ones.
			short priority = 0;
			
			if( codecId.equalsIgnoreCase("speex/32000/1") )
				priority = 255;
			else if( codecId.equalsIgnoreCase("speex/16000/1") )
				priority = 254;
			else if( codecId.equalsIgnoreCase("speex/8000/1") )
				priority = 253;
			else if( codecId.equalsIgnoreCase("G722/32000/1") )
				priority = 250;
			else if( codecId.equalsIgnoreCase("G722/16000/1") )
				priority = 240;
			else if( codecId.equalsIgnoreCase("G722/8000/1") )
				priority = 230;
			else if( codecId.equalsIgnoreCase("PCMU/32000/1") )
				priority = 220;
			else if( codecId.equalsIgnoreCase("PCMU/16000/1") )
				priority = 210;
			else if( codecId.equalsIgnoreCase("PCMU/8000/1") )
				priority = 200;
			
			// A priority is set for every enumerated codec, so codecs missing from the table are
			// set to 0, which pjsua treats as disabled.
			pjsua.codec_set_priority(pjsua.pj_str_copy(codecId), priority);
			
		}
		
		logEnd("Init media codecs");
		
	}

    /**
     * Counterpart to initialize; throws SipException with the returned code if the destroy call
     * does not succeed.
     */
    public void denitialize() throws SipException 
    {
        int status = pjsua.csipsimple_destroy();
        if (status != pjsuaConstants.PJ_SUCCESS)
            throw new SipException("Error destroying csipsimple", status);
    }
	
	/**
	 * Builds an account whose id is sip:username@server and whose registrar is sip:server, with
	 * one plain-password digest credential; for example, user "u" on host "h" gives id sip:u@h and
	 * registrar sip:h.
	 */
	public void register(String username, String password, String server) throws SipException 
	{
		// Stored before acc_add so that callNumber can build URIs; it stays set even if acc_add
		// then fails.
		this.server = server;
		
		logBegin("acc_add");

		pjsua_acc_config cfg = new pjsua_acc_config();
		pjsua.acc_config_default(cfg);

		cfg.setId(pjsua.pj_str_copy("sip:" + username + "@" + server));
		cfg.setReg_uri(pjsua.pj_str_copy("sip:" + server));
		
		// Only the first credential slot is filled, matching this count of 1.
		cfg.setCred_count(1);

		pjsip_cred_info cred_info = cfg.getCred_info();
		cred_info.setRealm(pjsua.pj_str_copy(AUTH_REALM));
		cred_info.setScheme(pjsua.pj_str_copy(AUTH_SCHEME));
		cred_info.setUsername(pjsua.pj_str_copy(username));
		cred_info.setData_type(pjsip_cred_data_type.PJSIP_CRED_DATA_PLAIN_PASSWD.swigValue());
		cred_info.setData(pjsua.pj_str_copy(password));

		// PJ_TRUE makes this the default account, and the assigned id lands in accountIdArray[0].
		int status = pjsua.acc_add(cfg, pjsuaConstants.PJ_TRUE, accountIdArray);
		if (status != pjsuaConstants.PJ_SUCCESS)
			throw new SipException("Error adding account", status);

		logEnd("acc_add");

	}
	
	/**
	 * Deletes the account whose id register stored in accountIdArray[0]; any non-success status is
	 * thrown as SipException.
	 */
	public void unregister() throws SipException {
		int acctId = accountIdArray[0];
		int status = pjsua.acc_del(acctId);
		if (status != pjsuaConstants.PJ_SUCCESS)
			throw new SipException("Error deleting account", status);
	}
	
	/**
	 * Places an audio-only call (one audio stream, no video, no flags) from the registered account
	 * and returns the raw pjsua status. The call id is copied into call_id[0] even when the call
	 * fails, so the caller can weigh it together with the status.
	 */
	private int callNumberTask(String numberAndServer, int[] call_id)
	{

		// initiate the call
    	logBegin("call_make_call");
    	
		 // Preset to -1, so a value of 0 or more shows that pjsua assigned a call id.
		 int[] callIdOut = new int[] {
		            -1
		        };
		 
		 byte[] user_data = new byte[1];
		 SWIGTYPE_p_pjsua_msg_data msg_data = null;
		 pjsua_call_setting callSettings = new pjsua_call_setting();
		 pjsua.call_setting_default(callSettings);
		 callSettings.setAud_cnt(1L);
    	 callSettings.setVid_cnt(0L);
    	 callSettings.setFlag(0L);
		 
		 int status = pjsua.call_make_call(accountIdArray[0], pjsua.pj_str_copy(numberAndServer),
	                callSettings, user_data, msg_data, callIdOut);

		 // hand the new call id back to the caller
		 call_id[0] = callIdOut[0];
    	
    	logEnd("call_make_call");
    	
    	return status;
	}
	
	/**
	 * Builds sip:number@server from the server saved by register, checks the URI syntax, and only
	 * then dials; for example, number 123 with server h gives sip:123@h. An invalid URI returns
	 * null with a warning instead of throwing, while a failed dial throws the typed exception
	 * built by logMakeCallSipException.
	 */
	public Call callNumber(String number) throws SipException
	{
		Call result = null;
		
		String numberAndServer = "sip:" + number + "@" + server;

		if (Log.isLoggable(logTag, Log.INFO)) 
		{
			Log.i(logTag, "callNumber: numberAndServer = " + numberAndServer);
		}
				
		logBegin("verify_sip_url: " + numberAndServer);
		
		int status = pjsua.verify_sip_url(numberAndServer);

		logEnd("verify_sip_url");
		
		if (status != pjsuaConstants.PJ_SUCCESS) 
        {
			Log.w(logTag, "Invalid SIP phone number: " + number );
        }
		else
		{
			int[] call_id = new int[1];

			status = callNumberTask(numberAndServer, call_id);
			
			if (Log.isLoggable(logTag, Log.INFO)) 
			{
				Log.i(logTag, "callNumber: status = " + status);
			}
			
			// 171060 (unsupported transport) is still accepted when a call id was assigned
			if( (status == pjsuaConstants.PJ_SUCCESS) || 
					(status == 171060 && call_id[0] >= 0))
	    	{
				// The PjCall carries the pjsua call id that the later control methods act on.
				result = new PjCall(call_id[0], Call.Type.OUTBOUND);
	    	}
			else
			{
		    	throw logMakeCallSipException("Error making call", status, number);
			}
		}
		
		
		return result;
	}
	
	/**
	 * Converts the digits to a pj_str_t and sends them as DTMF on the call identified by getID.
	 */
	public void dialDigits(Call call, String digits)
	{
		int call_id = call.getID();

		pj_str_t pjDigits = PjSipUtils.stringToPjStr(digits);
	
		pjsua.call_dial_dtmf(call_id, pjDigits);
	}

	
	/**
	 * A PjCall hangs up only itself; any other Call type falls back to hanging up every active
	 * pjsua call.
	 */
	public void endCall(Call call)
	{
		if( call instanceof PjCall )
		{
			PjCall pjCall = (PjCall)call;
			
			pjCall.hangup();
		}
		else
		{
			pjsua.call_hangup_all();
		}

	}


	/**
	 * Answers only PjCall instances; any other Call type is ignored without error, and decline,
	 * mute and hold below follow the same pattern.
	 */
	public void answerCall(Call call)
	{
		if( call instanceof PjCall )
		{
			PjCall pjCall = (PjCall)call;
			
			pjCall.answer();

			if (Log.isLoggable(logTag, Log.DEBUG)) 
			{
				Log.d(logTag, "answerCall -------------------------------- call = " + call);
			}

		}

	}

	public void declineCall(Call call)
	{
		if( call instanceof PjCall )
		{
			PjCall pjCall = (PjCall)call;
			
			pjCall.decline();

		}
	}
	
	public void muteCall(Call call, boolean turnMuteOn)
	{
		if( call instanceof PjCall )
		{
			PjCall pjCall = (PjCall)call;
			if( turnMuteOn)
				pjCall.mute();
			else
				pjCall.unmute();

		}
	}
	
	public void holdCall(Call call, boolean turnHoldOn)
	{
		if( call instanceof PjCall )
		{
			PjCall pjCall = (PjCall)call;
			if( turnHoldOn)
				pjCall.hold();
			else
				pjCall.unhold();
		}
	}
	
	/**
	 * Builds a SipException whose message adds the reason text chosen by status, attaches the
	 * phone number when one is given, logs it at error level, and returns it for the caller to
	 * throw. For example, status 171039 yields "Error making call: General Invalid URI error".
	 */
	private SipException logMakeCallSipException(String message, int status, String phoneNumber)
	{
        SipException typedEx;
        
        switch (status)
        {
        	case 70007:
	            typedEx = new SipException(message + ": Not enough memory", status);
	            break;

        	case 70010:
	            typedEx = new SipException(message + ": Too many objects", status);
	            break;

        	case 70013:
	            typedEx = new SipException(message + ": Invalid operation", status);
	            break;
        	
        	case 120098:
        		typedEx = new SipException(message + ": Address port already in use", status);
        		break;
        		
        	case 120101: 
        		typedEx = new SipException(message + ": Network is unreachable", status);
        		break;
        		
			case 171039:
				typedEx = new SipException(message + ": General Invalid URI error", status);
				break;
			
			case 171060:
	            typedEx = new SipException(message + ": Unsupported transport type", status);
	            break;
	            
        	// Any status not listed gets the generic suffix but keeps its own code in the
        	// exception.
        	default:
        		typedEx = new SipException(message + ": Other error type", status);
        		break;
        }    

        if (phoneNumber != null) 
        {
            typedEx.setPhoneNumber(phoneNumber);
        }
 
        Log.e(logTag, "SIP error with status code: " + typedEx.getStatus() + " and message: " + typedEx.getMessage(), typedEx);
		return( typedEx);
	}
    
    /**
     * Debug-only markers around each pjsua step, so the log shows which step was under way when a
     * failure occurred.
     */
    private void logBegin(String caption)
    {
    	if(Log.isLoggable(logTag, Log.DEBUG))
    		Log.d(logTag, "++++++++++++++++ Begin: " + caption + " +++++++++++++++++++");
    }

    private void logEnd(String caption)
    {
    	if(Log.isLoggable(logTag, Log.DEBUG))
    		Log.d(logTag, "----------------  End: " + caption + " --------------------");
    }


    
}
