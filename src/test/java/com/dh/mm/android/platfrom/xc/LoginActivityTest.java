/*
 * Checks that LoginActivity, started with saved login preferences, fills in address, port and user
 * but leaves the password empty. It also checks that the GPS offset table has been loaded by the
 * time the screen is set up.
 */
package com.dh.mm.android.platfrom.xc;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.EditText;

import com.dh.mm.android.utilty.gps.GPSErrorCorrect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	private static String text(LoginActivity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void startShowsLastLoginAndLoadsOffsets() {
		// The preferences are committed before the activity is built, so its start-up reads them.
		RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE).edit()
				.putString("ip", "127.0.0.1").putString("port", "9000").putString("username", "admin")
				.putString("password", "secret").commit();
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("127.0.0.1", text(activity, R.id.edit_ip));
		assertEquals("9000", text(activity, R.id.edit_port));
		assertEquals("admin", text(activity, R.id.username_edit));
		// A password is saved in the preferences, yet the field must stay empty.
		assertEquals("", text(activity, R.id.password_edit));
		// City.dat: a point near Hangzhou is moved by that city's offset
		GPSErrorCorrect.GPSValuePair corrected = GPSErrorCorrect.instance().getCorrectlnglat(120.16, 30.28);
		// Worked values: 120.16 + 0.0046 = 120.1646 and 30.28 - 0.0026 = 30.2774, each within
		// 1e-9.
		assertEquals(120.16 + 0.0046, corrected.value1, 1e-9);
		assertEquals(30.28 - 0.0026, corrected.value2, 1e-9);
	}
}
