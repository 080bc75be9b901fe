package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.quararex.sdw.woa.callback.LoginCallBack;
import com.quararex.sdw.woa.interfaces.OpenAPI;
import com.quararex.tuita.Session;
import com.quararex.tuita.Stub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's host: runs the app under Robolectric as Android would (the manifest's application,
 * the manifest's launcher activity), against the stub server the build starts, and saves a PNG of
 * each screen it reaches under <build dir>/apphost/. Not a test (its name does not end in Test):
 *
 *   mvn -B test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 *
 * Before the start the phone is one on which the user signed in earlier: the account
 * -Dapphost.account (default "demo", password -Dapphost.password, default "demo123") is made on
 * the stub sign-in server, activated with its name as nickname, and signed in once through the
 * sign-in SDK, which keeps its auto-login key; so the app's auto-login reaches the tab screen.
 * With -Dapphost.account= (empty) the phone is new and the app opens the discover tab logged out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost {

	private final Application mApp = RuntimeEnvironment.getApplication();
	/** <build dir>/apphost: next to test-classes/, where this class was loaded from. */
	private final File mOut = new File(new File(AppHost.class.getResource("AppHost.class").getPath())
			.getParentFile().getParentFile().getParentFile(), "apphost");
	private int mShots = 0;

	@Test
	public void run() throws Exception {
		Stub.waitUp();
		String account = System.getProperty("apphost.account", "demo");
		if (!account.isEmpty())
			signedInBefore(account, System.getProperty("apphost.password", "demo123"));

		Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
		Activity act = open(launch);
		while (true) {
			Intent next = nextScreen(20000);
			if (next == null)
				break;
			act = open(next);
		}
		System.out.println("AppHost: " + mShots + " screens saved in " + mOut + "; last: " + act.getClass().getSimpleName());
	}

	/** The account exists on the stub and the sign-in SDK of this phone remembers it. */
	private void signedInBefore(String account, String password) throws Exception {
		Stub.http("http://oa-server.example/_stub/account", "name", account, "password", password, "nickname", account);
		final String[] done = new String[1];
		OpenAPI.login(account, password, true, mApp, new LoginCallBack() {
			public void onSuccess(String response) {
				done[0] = "ok";
			}

			public void onFailure(String response) {
				done[0] = response;
			}

			public void onHTTPException(String response) {
				done[0] = response;
			}
		});
		Stub.waitFor("sign-in of " + account, 30000, () -> done[0] != null);
		System.out.println("AppHost: signed in before as " + account + ": " + done[0]);
	}

	/** Starts the activity an intent names, lets it settle, and saves its screen. */
	private Activity open(Intent intent) throws Exception {
		Session.giveSystemContext();
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity act = Robolectric.buildActivity(cls, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		save(act);
		return act;
	}

	/** The next activity the app started (skipping intents for other apps), or null after the wait. */
	private Intent nextScreen(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next = shadowOf(mApp).getNextStartedActivity();
			if (next != null && next.getComponent() != null
					&& next.getComponent().getPackageName().equals(mApp.getPackageName()))
				return next;
			Thread.sleep(50);
		}
		return null;
	}

	private void save(Activity act) throws Exception {
		View root = act.getWindow().getDecorView();
		int w = root.getWidth() > 0 ? root.getWidth() : act.getResources().getDisplayMetrics().widthPixels;
		int h = root.getHeight() > 0 ? root.getHeight() : act.getResources().getDisplayMetrics().heightPixels;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		mOut.mkdirs();
		File file = new File(mOut, (++mShots) + "-" + act.getClass().getSimpleName() + ".png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("AppHost: " + file);
	}
}
