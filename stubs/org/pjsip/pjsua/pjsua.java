// Stand-in for the pjsua native SIP stack (SWIG-generated Java API over pjsip): the stack's
// functions, with accounts, calls and the conference bridge kept in memory. There is no network;
// the far end of the calls is driven by the farEnd* methods, and the readers at the bottom show
// what the far end saw.
package org.pjsip.pjsua;

import static org.pjsip.pjsua.pjsip_inv_state.*;
import static org.pjsip.pjsua.pjsua_call_media_status.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class pjsua implements pjsuaConstants {

	static final int PJ_EINVAL = 70004, PJ_ENOTFOUND = 70006, PJ_ETOOMANY = 70010, PJ_EINVALIDOP = 70013;
	static final int PJSIP_EINVALIDURI = 171039, EADDRINUSE = 120098;
	static final int MAX_CALLS = 4, PJSUA_CALL_UNHOLD = 1;

	/** sip: or sips:, an optional user part ending in @, a host name or address, port, params. */
	private static final Pattern SIP_URL = Pattern.compile("(?i)sips?:(([\\w\\-.!~*'()&=+$,;?/]|%[0-9a-f]{2})+@)?"
			+ "(\\[[0-9a-f:.]+\\]|[a-z0-9]([a-z0-9.\\-]*[a-z0-9])?)(:\\d{1,5})?(;[\\w\\-.=]+)*");

	private static final int NULL = 0, CREATED = 1, INIT = 2, RUNNING = 3;

	private static final pjsip_event_id_e TX = pjsip_event_id_e.PJSIP_EVENT_TX_MSG, RX = pjsip_event_id_e.PJSIP_EVENT_RX_MSG;

	private static class CallRec {
		boolean inbound, localHold;
		pjsip_inv_state state;
		pjsua_call_media_status media = PJSUA_CALL_MEDIA_NONE;
		int slot = -1;
		String remote;
		long confirmedAt, endedAt;
	}

	private static int stackState;
	private static Callback callbackObject;
	private static pjsua_callback cbStruct;
	private static int clockRate;
	private static final Map<String, Short> codecs = new LinkedHashMap<String, Short>();
	private static final List<Long> transports = new ArrayList<Long>();
	private static final Map<Integer, String> accounts = new TreeMap<Integer, String>();
	private static int defaultAcc = -1;
	private static final Map<Integer, CallRec> calls = new TreeMap<Integer, CallRec>();
	/** Conference bridge: slot 0 is the sound device, links are "source>sink". */
	private static final Set<String> confLinks = new HashSet<String>();
	private static final Map<Integer, Float> rxLevels = new HashMap<Integer, Float>();
	private static final Map<Integer, Float> txLevels = new HashMap<Integer, Float>();
	private static boolean soundOpen;

	// What the far end saw; kept across destroy so a test can read it after a restart.
	private static final StringBuilder dtmf = new StringBuilder();
	private static int lastAnswerCode, registrations;

	public static synchronized void setCallbackObject(Callback callback) {
		callbackObject = callback;
	}

	private static Callback cb() {
		return cbStruct == WRAPPER_CALLBACK_STRUCT ? callbackObject : null;
	}

	private static void reset() {
		stackState = NULL;
		cbStruct = null;
		codecs.clear();
		transports.clear();
		accounts.clear();
		defaultAcc = -1;
		calls.clear();
		confLinks.clear();
		rxLevels.clear();
		txLevels.clear();
		soundOpen = false;
	}

	public static synchronized int create() {
		reset();
		stackState = CREATED;
		return PJ_SUCCESS;
	}

	public static void config_default(pjsua_config cfg) {
		cfg.cb = null;
	}

	public static void logging_config_default(pjsua_logging_config cfg) {
		cfg.console_level = 4;
	}

	public static void media_config_default(pjsua_media_config cfg) {
		cfg.clock_rate = 16000;
		cfg.ec_tail_len = 200;
		cfg.channel_count = 1;
	}

	public static void csipsimple_config_default(csipsimple_config cfg) {
		// it has no settings that this stack reads
	}

	public static void transport_config_default(pjsua_transport_config cfg) {
		cfg.port = 0;
	}

	public static void acc_config_default(pjsua_acc_config cfg) {
		cfg.id = cfg.reg_uri = null;
		cfg.cred_count = 0;
		cfg.cred_info = new pjsip_cred_info();
	}

	public static void call_setting_default(pjsua_call_setting opt) {
		opt.aud_cnt = 1;
		opt.vid_cnt = 1;
		opt.flag = 0;
	}

	public static synchronized int csipsimple_init(pjsua_config cfg, pjsua_logging_config logCfg,
			pjsua_media_config mediaCfg, csipsimple_config cssCfg, Object context) {
		if (stackState != CREATED)
			return PJ_EINVALIDOP;
		cbStruct = cfg.cb;
		clockRate = (int) mediaCfg.clock_rate;
		for (String id : new String[] { "speex/16000/1", "speex/8000/1", "speex/32000/1", "iLBC/8000/1",
				"GSM/8000/1", "PCMU/8000/1", "PCMA/8000/1", "G722/16000/1" })
			codecs.put(id, (short) 128);
		stackState = INIT;
		return PJ_SUCCESS;
	}

	public static synchronized int transport_create(pjsip_transport_type_e type, pjsua_transport_config cfg, int[] p_id) {
		if (stackState < INIT)
			return PJ_EINVALIDOP;
		if (cfg.port != 0 && transports.contains(cfg.port))
			return EADDRINUSE;
		transports.add(cfg.port);
		p_id[0] = transports.size() - 1;
		return PJ_SUCCESS;
	}

	public static synchronized int start() {
		if (stackState != INIT)
			return PJ_EINVALIDOP;
		stackState = RUNNING;
		return PJ_SUCCESS;
	}

	/** Hangs up every call (their callbacks still run), then drops accounts, transports and media. */
	public static synchronized int csipsimple_destroy() {
		call_hangup_all();
		reset();
		return PJ_SUCCESS;
	}

	public static synchronized int codecs_get_nbr() {
		return codecs.size();
	}

	public static synchronized pj_str_t codecs_get_id(int index) {
		return pj_str_copy(new ArrayList<String>(codecs.keySet()).get(index));
	}

	/** Sets every codec whose id starts with codec_id (case ignored); priority 0 disables it. */
	public static synchronized int codec_set_priority(pj_str_t codec_id, short priority) {
		int status = PJ_ENOTFOUND;
		for (Map.Entry<String, Short> e : codecs.entrySet()) {
			if (e.getKey().toLowerCase().startsWith(codec_id.getPtr().toLowerCase())) {
				e.setValue(priority);
				status = PJ_SUCCESS;
			}
		}
		return status;
	}

	public static pj_str_t pj_str_copy(String str) {
		pj_str_t s = new pj_str_t();
		s.setPtr(str);
		return s;
	}

	public static int verify_sip_url(String url) {
		return url != null && SIP_URL.matcher(url).matches() ? PJ_SUCCESS : PJSIP_EINVALIDURI;
	}

	private static int freeId(Set<Integer> used) {
		int id = 0;
		while (used.contains(id))
			id++;
		return id;
	}

	/** Registration succeeds at once (there is no registrar) and is reported by on_reg_state. */
	public static synchronized int acc_add(pjsua_acc_config cfg, int is_default, int[] p_acc_id) {
		if (stackState < INIT)
			return PJ_EINVALIDOP;
		String id = cfg.id == null ? null : cfg.id.getPtr();
		if (verify_sip_url(id) != PJ_SUCCESS)
			return PJSIP_EINVALIDURI;
		int acc = freeId(accounts.keySet());
		accounts.put(acc, id);
		if (is_default == PJ_TRUE || defaultAcc < 0)
			defaultAcc = acc;
		p_acc_id[0] = acc;
		// A registration is counted and reported even without a reg_uri; real pjsua registers only
		// accounts that have one, and reports the outcome once the registrar answers.
		registrations++;
		Callback cb = cb();
		if (cb != null)
			cb.on_reg_state(acc);
		return PJ_SUCCESS;
	}

	public static synchronized int acc_del(int acc_id) {
		if (accounts.remove(acc_id) == null)
			return PJ_EINVAL;
		if (defaultAcc == acc_id)
			defaultAcc = accounts.isEmpty() ? -1 : accounts.keySet().iterator().next();
		return PJ_SUCCESS;
	}

	private static int newCall(boolean inbound, String remoteUri) {
		CallRec c = new CallRec();
		c.inbound = inbound;
		c.remote = remoteUri;
		c.state = inbound ? PJSIP_INV_STATE_INCOMING : PJSIP_INV_STATE_NULL;
		int id = freeId(calls.keySet());
		calls.put(id, c);
		return id;
	}

	/** Moves the call to state and tells the callback; a disconnected call is freed afterwards. */
	private static void setState(int id, pjsip_inv_state state, pjsip_event_id_e ev) {
		CallRec c = calls.get(id);
		if (c == null || c.state == state)
			return;
		c.state = state;
		if (state == PJSIP_INV_STATE_CONFIRMED)
			c.confirmedAt = System.currentTimeMillis();
		if (state == PJSIP_INV_STATE_DISCONNECTED) {
			c.endedAt = System.currentTimeMillis();
			c.media = PJSUA_CALL_MEDIA_NONE;
			releaseSlot(c);
		}
		Callback cb = cb();
		if (cb != null) {
			pjsip_event e = new pjsip_event(ev);
			cb.on_call_state(id, e);
			cb.on_call_tsx_state(id, new SWIGTYPE_p_pjsip_transaction(), e);
		}
		if (state == PJSIP_INV_STATE_DISCONNECTED && calls.get(id) == c)
			calls.remove(id);
	}

	/** Media is negotiated: the call gets a bridge slot and on_call_media_state runs. */
	private static void updateMedia(int id, CallRec c) {
		if (c.slot < 0) {
			Set<Integer> used = new HashSet<Integer>();
			used.add(0);
			for (CallRec o : calls.values())
				used.add(o.slot);
			c.slot = freeId(used);
		}
		c.media = c.localHold ? PJSUA_CALL_MEDIA_LOCAL_HOLD : PJSUA_CALL_MEDIA_ACTIVE;
		Callback cb = cb();
		if (cb != null)
			cb.on_call_media_state(id);
	}

	private static void connect(int id, CallRec c, pjsip_event_id_e ev) {
		dtmf.setLength(0);
		updateMedia(id, c);
		setState(id, PJSIP_INV_STATE_CONNECTING, ev);
		setState(id, PJSIP_INV_STATE_CONFIRMED, ev);
	}

	/** Removes the call's slot from the bridge; the sound device closes with the last link. */
	private static void releaseSlot(CallRec c) {
		if (c.slot < 0)
			return;
		final String s = String.valueOf(c.slot);
		confLinks.removeIf(l -> l.startsWith(s + ">") || l.endsWith(">" + s));
		rxLevels.remove(c.slot);
		txLevels.remove(c.slot);
		c.slot = -1;
		if (soundOpen && confLinks.isEmpty()) {
			soundOpen = false;
			Callback cb = cb();
			if (cb != null)
				cb.on_teardown_audio();
		}
	}

	private static boolean slotExists(int slot) {
		if (slot == 0)
			return stackState >= INIT;
		for (CallRec c : calls.values())
			if (c.slot == slot)
				return true;
		return false;
	}

	public static synchronized int call_make_call(int acc_id, pj_str_t dst_uri, pjsua_call_setting opt,
			byte[] user_data, SWIGTYPE_p_pjsua_msg_data msg_data, int[] p_call_id) {
		if (stackState != RUNNING)
			return PJ_EINVALIDOP;
		if (!accounts.containsKey(acc_id))
			return PJ_EINVAL;
		if (verify_sip_url(dst_uri.getPtr()) != PJ_SUCCESS)
			return PJSIP_EINVALIDURI;
		if (calls.size() >= MAX_CALLS)
			return PJ_ETOOMANY;
		int id = newCall(false, dst_uri.getPtr());
		p_call_id[0] = id;
		setState(id, PJSIP_INV_STATE_CALLING, TX);
		return PJ_SUCCESS;
	}

	public static synchronized int call_get_info(int call_id, pjsua_call_info info) {
		CallRec c = calls.get(call_id);
		if (c == null || info == null)
			return PJ_EINVAL;
		info.state = c.state;
		info.conf_slot = c.slot;
		info.media_status = c.media;
		info.remote_info = pj_str_copy("<" + c.remote + ">");
		// Here remote_contact is always the same as remote_info; real pjsua takes it from the far
		// end's Contact header.
		info.remote_contact = pj_str_copy("<" + c.remote + ">");
		long end = c.endedAt != 0 ? c.endedAt : System.currentTimeMillis();
		info.connect_duration.sec = c.confirmedAt == 0 ? 0 : (int) ((end - c.confirmedAt) / 1000);
		return PJ_SUCCESS;
	}

	/** Answers an incoming call: 101-199 early (ringing), 2xx connects, 300 and up refuses. */
	public static synchronized int call_answer(int call_id, long code, pj_str_t reason, SWIGTYPE_p_pjsua_msg_data msg_data) {
		CallRec c = calls.get(call_id);
		if (c == null)
			return PJ_EINVAL;
		if (!c.inbound || c.state.compareTo(PJSIP_INV_STATE_EARLY) > 0)
			return PJ_EINVALIDOP;
		lastAnswerCode = (int) code;
		if (code >= 300)
			setState(call_id, PJSIP_INV_STATE_DISCONNECTED, TX);
		else if (code >= 200)
			connect(call_id, c, TX);
		else if (code > 100)
			setState(call_id, PJSIP_INV_STATE_EARLY, TX);
		return PJ_SUCCESS;
	}

	public static synchronized int call_answer2(int call_id, pjsua_call_setting opt, long code, pj_str_t reason,
			SWIGTYPE_p_pjsua_msg_data msg_data) {
		return call_answer(call_id, code, reason, msg_data);
	}

	/** An unanswered incoming call is refused with code; other calls get a CANCEL or BYE. */
	public static synchronized int call_hangup(int call_id, long code, pj_str_t reason, SWIGTYPE_p_pjsua_msg_data msg_data) {
		CallRec c = calls.get(call_id);
		if (c == null)
			return PJ_EINVAL;
		if (c.inbound && c.state.compareTo(PJSIP_INV_STATE_EARLY) <= 0)
			lastAnswerCode = (int) code;
		setState(call_id, PJSIP_INV_STATE_DISCONNECTED, TX);
		return PJ_SUCCESS;
	}

	public static synchronized void call_hangup_all() {
		for (Integer id : new ArrayList<Integer>(calls.keySet()))
			call_hangup(id, 603, null, null);
	}

	private static int reoffer(int call_id, boolean hold) {
		CallRec c = calls.get(call_id);
		if (c == null)
			return PJ_EINVAL;
		if (c.state != PJSIP_INV_STATE_CONFIRMED)
			return PJ_EINVALIDOP;
		c.localHold = hold;
		updateMedia(call_id, c);
		return PJ_SUCCESS;
	}

	public static synchronized int call_set_hold(int call_id, SWIGTYPE_p_pjsua_msg_data msg_data) {
		return reoffer(call_id, true);
	}

	/** Re-offers media; a held call stays held unless options has PJSUA_CALL_UNHOLD. */
	public static synchronized int call_reinvite(int call_id, long options, SWIGTYPE_p_pjsua_msg_data msg_data) {
		CallRec c = calls.get(call_id);
		return reoffer(call_id, c != null && c.localHold && (options & PJSUA_CALL_UNHOLD) == 0);
	}

	public static synchronized int call_dial_dtmf(int call_id, pj_str_t digits) {
		CallRec c = calls.get(call_id);
		if (c == null)
			return PJ_EINVAL;
		if (c.media == PJSUA_CALL_MEDIA_NONE)
			return PJ_EINVALIDOP;
		if (!digits.getPtr().matches("[0-9*#A-Da-d]+"))
			return PJ_EINVAL;
		dtmf.append(digits.getPtr());
		return PJ_SUCCESS;
	}

	/** Links two bridge slots; the first link to slot 0 opens the sound device (on_setup_audio). */
	public static synchronized int conf_connect(int source, int sink) {
		if (!slotExists(source) || !slotExists(sink))
			return PJ_EINVAL;
		confLinks.add(source + ">" + sink);
		if (!soundOpen && (source == 0 || sink == 0)) {
			soundOpen = true;
			Callback cb = cb();
			if (cb != null)
				cb.on_setup_audio(clockRate);
		}
		return PJ_SUCCESS;
	}

	public static synchronized int conf_adjust_rx_level(int slot, float level) {
		if (!slotExists(slot))
			return PJ_EINVAL;
		rxLevels.put(slot, level);
		return PJ_SUCCESS;
	}

	public static synchronized int conf_adjust_tx_level(int slot, float level) {
		if (!slotExists(slot))
			return PJ_EINVAL;
		txLevels.put(slot, level);
		return PJ_SUCCESS;
	}

	// ---- The far end, driven by the run and the tests ----

	/** A call from number to the default account; returns its call id, or -1 when it cannot arrive. */
	public static synchronized int farEndIncomingCall(String number) {
		if (stackState != RUNNING || defaultAcc < 0 || calls.size() >= MAX_CALLS)
			return -1;
		String acc = accounts.get(defaultAcc);
		int id = newCall(true, "sip:" + number + "@" + acc.substring(acc.indexOf('@') + 1));
		Callback cb = cb();
		if (cb != null)
			cb.on_incoming_call(defaultAcc, id, new SWIGTYPE_p_pjsip_rx_data());
		return id;
	}

	/** The far end answers an outgoing call: media active, then CONNECTING and CONFIRMED. */
	public static synchronized int farEndAnswer(int call_id) {
		CallRec c = calls.get(call_id);
		if (c == null || c.inbound || c.state.compareTo(PJSIP_INV_STATE_EARLY) > 0)
			return PJ_EINVALIDOP;
		connect(call_id, c, RX);
		return PJ_SUCCESS;
	}

	/** The far end hangs up, cancels or rejects the call: DISCONNECTED. */
	public static synchronized int farEndHangup(int call_id) {
		if (!calls.containsKey(call_id))
			return PJ_EINVAL;
		setState(call_id, PJSIP_INV_STATE_DISCONNECTED, RX);
		return PJ_SUCCESS;
	}

	/** DTMF digits the far end got since the latest call connected. */
	public static synchronized String farEndDtmf() {
		return dtmf.toString();
	}

	/** The last status code an incoming call was answered or refused with (180, 200, 486, 603). */
	public static synchronized int lastAnswerCode() {
		return lastAnswerCode;
	}

	/** Receive level of a bridge slot: 1 unless adjusted. */
	public static synchronized float rxLevel(int slot) {
		Float level = rxLevels.get(slot);
		return level == null ? 1f : level;
	}

	/** Level the bridge transmits to a slot: 1 unless adjusted, 0 when the call is muted. */
	public static synchronized float txLevel(int slot) {
		Float level = txLevels.get(slot);
		return level == null ? 1f : level;
	}

	public static synchronized boolean confConnected(int source, int sink) {
		return confLinks.contains(source + ">" + sink);
	}

	/** Ids ("sip:user@host") of the accounts present now. */
	public static synchronized List<String> accounts() {
		return new ArrayList<String>(accounts.values());
	}

	/** How many times an account was added; it grows when a restart has registered again. */
	public static synchronized int registrations() {
		return registrations;
	}

	public static synchronized int codecPriority(String codecId) {
		Short priority = codecs.get(codecId);
		return priority == null ? -1 : priority;
	}
}
