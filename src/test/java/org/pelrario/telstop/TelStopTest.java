/*
 * Robolectric tests that launch TelStop with either a launcher intent or a VIEW intent for a tel:
 * URI, then check which activity it starts next and whether it finishes. The helpers register a
 * fake dial handler, start the activity, fetch the dialog it shows and press its buttons. URIs
 * containing star or hash codes must wait behind a dialog, while plain numbers pass straight to
 * the registered dialer.
 */
package org.pelrario.telstop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class TelStopTest {

	/**
	 * Fake dialer that tests register through answerDial; redirected intents are expected to name
	 * this component.
	 */
	static final ComponentName DIALER = new ComponentName("com.example.dialer", "com.example.dialer.Dialer");

	/**
	 * Registers the component with an ACTION_DIAL filter in the default category, so a package
	 * manager lookup for dial handlers finds it.
	 */
	static void answerDial(ComponentName cn) {
		IntentFilter f = new IntentFilter(Intent.ACTION_DIAL);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(cn);
		pm.addIntentFilterForActivity(cn, f);
	}

	static TelStop start(String uri) {
		// A null URI gives a launcher-style MAIN intent; anything else becomes a VIEW intent
		// carrying the parsed URI.
		Intent i = uri == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		// setup() runs the activity through creation and resume, so any dialog or redirect from
		// startup is already in place when the helper returns.
		return Robolectric.buildActivity(TelStop.class, i).setup().get();
	}

	static AlertDialog shownDialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		return d;
	}

	static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// Idling the main looper runs work the click posted, such as starting the dialer or
		// finishing, before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launcherShowsInfoAndStaysOpen() {
		TelStop a = start(null);
		assertTrue(((TextView) a.findViewById(R.id.textview1)).getText().toString().startsWith("Tel URI catcher v1.9"));
		assertEquals("TelStop", shadowOf(shownDialog()).getTitle().toString());
		assertFalse(a.isFinishing());
	}

	@Test
	public void safeUriGoesStraightToDialer() {
		answerDial(DIALER);
		TelStop a = start("tel:0123456789");
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals(DIALER, next.getComponent());
		assertEquals("tel:0123456789", next.getDataString());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(a.isFinishing());
	}

	@Test
	public void suspectUriWaitsForCall() {
		answerDial(DIALER);
		// The third URI has its hash signs percent-encoded as %23 and must still be held back.
		for (String uri : new String[] {"tel:*21*0123", "tel:#31#0123", "tel:%2306%23"}) {
			TelStop a = start(uri);
			AlertDialog d = shownDialog();
			assertTrue(shadowOf(d).getMessage().toString().contains(uri));
			// Nothing may be started until the user picks a dialog button.
			assertNull(shadowOf(a).getNextStartedActivity());
			// The negative button is the one that goes on to dial.
			press(d, AlertDialog.BUTTON_NEGATIVE);
			Intent next = shadowOf(a).getNextStartedActivity();
			assertEquals(DIALER, next.getComponent());
			assertEquals(uri, next.getDataString());
			assertTrue(a.isFinishing());
		}
	}

	@Test
	public void cancelAndBackDialNothing() {
		answerDial(DIALER);
		TelStop a = start("tel:*21*0123");
		press(shownDialog(), AlertDialog.BUTTON_POSITIVE);
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(a.isFinishing());
		a = start("tel:*21*0123");
		// Cancelling the dialog, as the back key does, must also dial nothing and finish.
		shownDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(a.isFinishing());
	}

	@Test
	public void withoutOtherDialerUserChooses() {
		// Only TelStop itself answers ACTION_DIAL, so it must offer a chooser whose title shows
		// the URI.
		answerDial(new ComponentName("org.pelrario.telstop", "org.pelrario.telstop.TelStop"));
		TelStop a = start("tel:0123456789");
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, next.getAction());
		assertTrue(next.getCharSequenceExtra(Intent.EXTRA_TITLE).toString().contains("tel:0123456789"));
		Intent view = next.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("tel:0123456789", view.getDataString());
	}

	@Test
	public void dialertryReturnsZeroWhenStartFails() {
		TelStop a = start(null);
		// Once activities are checked, starting an unregistered component throws, and dialertry is
		// expected to report that failure by returning 0.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertEquals(0, a.dialertry(Uri.parse("tel:0123"), "com.example.none", "com.example.none.Dialer"));
	}
}
