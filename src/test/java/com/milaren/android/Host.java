package com.milaren.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.vending.billing.MarketBillingService;

import contacts.ContactsProviderStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part under Robolectric, done as Android would do it for the app: it starts the
 * activities the app starts (one back stack), creates the app's services when they are started
 * (binding is Robolectric's, with robolectric.bindRealServices), and starts the servers the app
 * talks to. Used by the tests and by the run (StartTest).
 */
public class Host {

	/** Classes whose static state a fresh process starts without. */
	private static final String[] SINGLETONS = {
		"com.milaren.android.common.ActivityManager", "com.milaren.android.icallapp.login.LoginManager",
		"com.milaren.android.common.NetworkReceiver", "com.milaren.android.common.alerts.AlertManager",
		"com.milaren.android.icallapp.billing.ProductList", "com.milaren.android.comms.xmpp.AvatarManager",
		"com.milaren.android.comms.xmpp.ChatController",
		"com.android.vending.billing.MarketBillingService", "com.milaren.android.comms.sip.CallController" };

	public static final String MARKET_BIND = "com.android.vending.billing.MarketBillingService.BIND";

	public final Application app;
	public final List<ActivityController<?>> stack = new ArrayList<>();
	/** Started intents that no activity of the app handles, in order. */
	public final List<Intent> external = new ArrayList<>();
	/**
	 * Incremented per start, so each onStartCommand gets a new id, the first being 1.
	 */
	private int startId;

	/** The host of the last test: its app's services end when the next one starts. */
	private static Host current;
	private Map<ComponentName, Object> records;
	/** Robolectric's real binding, whose lock guards records. */
	private Object bound;

	@SuppressWarnings("unchecked")
	public Host() throws Exception {
		// The previous host's services get onDestroy before the static state is reset, so none of
		// them carries into this test.
		if (current != null) {
			current.endServices();
		}
		current = this;
		app = RuntimeEnvironment.getApplication();
		Object instrumentation = Shadow.extract(InstrumentationRegistry.getInstrumentation());
		// Robolectric's fields are read by name; field throws NoSuchFieldException if one is
		// absent.
		bound = field(instrumentation, "realBoundServices");
		records = (Map<ComponentName, Object>) field(bound, "records");
		for (String name : SINGLETONS) {
			for (Field f : Class.forName(name).getDeclaredFields()) {
				int m = f.getModifiers();
				// Only static non-final fields are reset, each to the value a fresh process gives
				// its type here: false, 0L, a new empty list, else null.
				if (Modifier.isStatic(m) && !Modifier.isFinal(m)) {
					f.setAccessible(true);
					f.set(null, f.getType() == boolean.class ? false : f.getType() == long.class ? (Object) 0L
							: f.getType() == List.class ? new ArrayList<>() : null);
				}
			}
		}
		// Smack writes its XMPP traffic to the console.
		System.setProperty("smack.debuggerClass", "org.jivesoftware.smack.debugger.ConsoleDebugger");
		// The Market app's billing service, bound for its intent.
		Intent market = new Intent(MARKET_BIND).setPackage("com.android.vending");
		shadowApp().setComponentNameAndServiceForBindServiceForIntent(market,
				new ComponentName("com.android.vending", MarketBillingService.class.getName()),
				Robolectric.buildService(MarketBillingService.class).create().get().onBind(market));
		// The phone's contacts provider, for the authority the app queries.
		Robolectric.buildContentProvider(ContactsProviderStandIn.class).create("com.android.contacts");
	}

	/** Ends this app's activities and services, as the end of its process would, within its test. */
	public void close() throws ReflectiveOperationException {
		// Popped from the top; only the top one was resumed, so only it is paused and stopped,
		// while those below were stopped when covered.
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<?> c = stack.remove(i);
			if (i == stack.size()) {
				c.pause().stop();
			}
			c.destroy();
		}
		endServices();
	}

	private void endServices() throws ReflectiveOperationException {
		for (Object record : records.values()) {
			Service service = (Service) field(record, "service");
			if (service != null) {
				service.onDestroy();
			}
		}
		// Cleared so a later service call creates fresh instances.
		records.clear();
	}

	public void setPreference(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
	}

	/** Starts the launcher as the home screen does. */
	public Activity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		return start(intent);
	}

	/** Starts an intent as another app would, and runs until the app is idle. */
	public Activity start(Intent intent) {
		launchActivity(intent);
		idle();
		return top();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T top(Class<T> cls) {
		Activity a = top();
		return cls.isInstance(a) ? (T) a : null;
	}

	/** Runs the main looper and does the host's part until nothing is left to do. */
	public void idle() {
		// At most 100 rounds, so activities or services that keep starting each other end the loop
		// instead of hanging it; it then returns without error.
		for (int n = 0; n < 100; n++) {
			shadowOf(Looper.getMainLooper()).idle();
			// When services were started, activities wait for the next round, after the looper has
			// run again.
			if (!pumpServices() && !pumpActivities()) {
				return;
			}
		}
	}

	/** Idles until the condition holds, waiting for the app's threads and servers. */
	public void waitFor(String what, BooleanSupplier condition) {
		// Gives up after 30 seconds, polling every 20 ms; the error lists the top activity and the
		// texts shown.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + "; top = " + top() + ", texts = " + texts());
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public void back() {
		top().onBackPressed();
		idle();
	}

	private ShadowApplication shadowApp() {
		return shadowOf(app);
	}

	private boolean pumpActivities() {
		boolean any = false;
		Intent intent;
		while ((intent = shadowApp().getNextStartedActivity()) != null) {
			launchActivity(intent);
			any = true;
		}
		// Taken before removals: only this one was resumed, so only it needs pause before stop.
		ActivityController<?> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<?> c = stack.get(i);
			if (c.get().isFinishing()) {
				if (c == top) {
					c.pause();
				}
				c.stop().destroy();
				stack.remove(i);
				any = true;
			}
		}
		// As Android, restart the activity below a finished top only if it is not finishing too.
		if (top != null && !stack.contains(top) && !stack.isEmpty()) {
			// The one now on top is brought back through restart, resume and visible.
			stack.get(stack.size() - 1).restart().resume().visible();
		}
		return any;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void launchActivity(Intent intent) {
		ComponentName cn = intent.getComponent();
		// An implicit intent is resolved against the package manager; if nothing resolves or
		// another package owns it, it goes to external and no activity is built.
		if (cn == null) {
			ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
			if (info != null && info.activityInfo != null) {
				cn = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
			}
		}
		if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
			external.add(intent);
			return;
		}
		ActivityController<?> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		// A single-top activity already on top gets onNewIntent instead of a second instance.
		if (previous != null && previous.get().getComponentName().equals(cn) && singleTop(cn)) {
			previous.newIntent(intent);
			return;
		}
		// The previous activity is paused before the new one is set up and stopped after it, in
		// Android's order; a finishing one is left to pumpActivities.
		if (previous != null && !previous.get().isFinishing()) {
			previous.pause();
		}
		try {
			Class cls = Class.forName(cn.getClassName());
			// The resolved component is set on a copy, so the activity sees an explicit intent and
			// the caller's intent is left untouched.
			ActivityController<?> c = Robolectric.buildActivity(cls, new Intent(intent).setComponent(cn)).setup();
			stack.add(c);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		if (previous != null && !previous.get().isFinishing()) {
			previous.stop();
		}
	}

	private boolean singleTop(ComponentName cn) {
		try {
			return app.getPackageManager().getActivityInfo(cn, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * startService: creates the service if none runs (shared with Robolectric's real binding, so a
	 * later bind reaches the same instance), then onStartCommand.
	 */
	private boolean pumpServices() {
		boolean any = false;
		Intent intent;
		// Services that do not resolve, or that belong to another package, are dropped silently.
		while ((intent = shadowApp().getNextStartedService()) != null) {
			ComponentName cn = intent.getComponent();
			if (cn == null) {
				ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
				if (info == null) {
					continue;
				}
				cn = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
			}
			if (!cn.getPackageName().equals(app.getPackageName())) {
				continue;
			}
			service(cn).onStartCommand(intent, 0, ++startId);
			any = true;
		}
		return any;
	}

	/**
	 * The running service for the component, created when there is none. A record that a bind
	 * made has its creation posted to the main looper; a record made here gets its service before
	 * a bind can run.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Service service(ComponentName cn) {
		try {
			Object record;
			ServiceController<?> created = null;
			// Taken on Robolectric's own lock for records, so a bind at the same moment cannot
			// create a second record for the component.
			synchronized (bound) {
				record = records.get(cn);
				if (record == null) {
					Class<?> recordClass = Class.forName("org.robolectric.shadows.RealBoundServices$ServiceRecord");
					Constructor<?> ctor = recordClass.getDeclaredConstructor(ComponentName.class);
					ctor.setAccessible(true);
					record = ctor.newInstance(cn);
					// Record and service instance are in place before create, so a bind made from
					// then on reaches this instance.
					records.put(cn, record);
					Class cls = Class.forName(cn.getClassName());
					created = Robolectric.buildService(cls, new Intent().setComponent(cn));
					Field f = record.getClass().getDeclaredField("service");
					f.setAccessible(true);
					f.set(record, created.get());
				}
			}
			if (created != null) {
				created.create();
			} else if (field(record, "service") == null) {
				shadowOf(Looper.getMainLooper()).idle();
			}
			return (Service) field(record, "service");
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public <T extends Service> T service(Class<T> cls) {
		return cls.cast(service(new ComponentName(app, cls)));
	}

	/**
	 * Superclasses are searched too, since the field may be declared there; NoSuchFieldException
	 * if none has it.
	 */
	private static Object field(Object target, String name) throws ReflectiveOperationException {
		Class<?> c = target.getClass();
		while (c != null) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
			}
		}
		throw new NoSuchFieldException(name);
	}

	public Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// The latest dialog counts only while it is still showing.
		return d != null && d.isShowing() ? d : null;
	}

	/** The texts shown: the top activity's, then a showing dialog's. */
	public List<String> texts() {
		List<String> texts = new ArrayList<>();
		if (top() != null) {
			collect(top().getWindow().getDecorView(), texts);
		}
		if (dialog() != null) {
			collect(dialog().getWindow().getDecorView(), texts);
		}
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// A hidden or gone view is skipped with all its children; empty texts are left out.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/** Writes target/NAME.png of the screen (and a showing dialog) and target/NAME.txt of its texts. */
	public void screenshot(String name) throws Exception {
		// Needs a top activity.
		View decor = top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		if (dialog() != null) {
			View d = dialog().getWindow().getDecorView();
			// The dialog is drawn centred: a 400x200 dialog on a 480x800 screen is offset by (40,
			// 300).
			canvas.translate((decor.getWidth() - d.getWidth()) / 2f, (decor.getHeight() - d.getHeight()) / 2f);
			d.draw(canvas);
		}
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		try (PrintWriter out = new PrintWriter("target/" + name + ".txt")) {
			out.println(top().getClass().getName());
			for (String text : texts()) {
				out.println(text);
			}
		}
	}
}
