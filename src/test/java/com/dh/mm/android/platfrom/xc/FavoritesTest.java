/*
 * Checks the favourites screens: channels picked in a FavoriteTree come back to the FavoriteList
 * and are saved as rows of favorite.db. A row is removed through a confirm dialog. The list is
 * kept per logged-in user. Every step runs with Robolectric, and the main looper is idled so that
 * posted list updates and dialogs are in place before each tap or check.
 */
package com.dh.mm.android.platfrom.xc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
	private LoggedIn platform;

	@Before
	public void login() throws Exception {
		platform = new LoggedIn().login("admin", "admin", 1);
	}

	@After
	public void logout() {
		platform.stop();
	}

	/**
	 * Reads the database each time, so the count shows what was stored rather than what the list
	 * adapter holds.
	 */
	private static int saved() {
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("favorite.db", 0, null);
		int n = (int) android.database.DatabaseUtils.queryNumEntries(db, "favorite");
		db.close();
		return n;
	}

	private static ListView list(Activity screen, int id) {
		return (ListView) screen.findViewById(id);
	}

	private static void click(ListView list, int position) {
		// Idles first so the adapter has the rows that earlier actions posted before position is
		// tapped.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(list).performItemClick(position);
	}

	private static void confirm() {
		shadowOf(Looper.getMainLooper()).idle();
		// The looper is idled before and after, so the dialog exists when its positive button is
		// pressed and the change it causes has run before the next check.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Edit opens the tree; Line 1 and Bus 101 open; the given channel rows are tapped. */
	private static FavoriteTree editTree(FavoriteList favorites, ShadowActivity.IntentForResult[] request, int... channels) {
		favorites.findViewById(R.id.title_right).performClick();
		request[0] = shadowOf(favorites).getNextStartedActivityForResult();
		FavoriteTree tree = Robolectric.buildActivity(FavoriteTree.class, request[0].intent).setup().get();
		ListView rows = list(tree, R.id.listTree);
		click(rows, 0);
		click(rows, 1);
		for (int channel : channels) {
			click(rows, 2 + channel);
		}
		return tree;
	}

	@Test
	public void addDeleteAndKeepApartPerUser() throws Exception {
		FavoriteList favorites = Robolectric.buildActivity(FavoriteList.class).setup().get();
		ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
		FavoriteTree tree = editTree(favorites, request, 0, 2);
		// The tree's title button ends it with a result, and receiveResult hands that result to
		// the list screen.
		tree.findViewById(R.id.title_right).performClick();
		shadowOf(favorites).receiveResult(request[0].intent, shadowOf(tree).getResultCode(), shadowOf(tree).getResultIntent());
		assertEquals(2, list(favorites, R.id.device_manager).getAdapter().getCount());
		assertEquals(2, saved());

		// Tapping a saved row asks for deletion; confirming removes it from both the list and the
		// database.
		click(list(favorites, R.id.device_manager), 0);
		confirm();
		assertEquals(1, list(favorites, R.id.device_manager).getAdapter().getCount());
		assertEquals(1, saved());

		// After logging in as another user the new list shows none of admin's saved rows.
		platform.cms.logout(-1);
		platform.login("dispatcher", "bus123", 2);
		FavoriteList other = Robolectric.buildActivity(FavoriteList.class).setup().get();
		assertEquals(0, list(other, R.id.device_manager).getAdapter().getCount());
	}

	@Test
	public void favouriteRemovedInTheTreeLeavesTheListAfterBack() throws Exception {
		FavoriteList favorites = Robolectric.buildActivity(FavoriteList.class).setup().get();
		ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
		FavoriteTree tree = editTree(favorites, request, 1);
		tree.findViewById(R.id.title_right).performClick();
		shadowOf(favorites).receiveResult(request[0].intent, shadowOf(tree).getResultCode(), shadowOf(tree).getResultIntent());
		assertEquals(1, list(favorites, R.id.device_manager).getAdapter().getCount());

		// Tapping channel 1 again, though it is already a favourite, asks to remove it. Confirming
		// and then pressing back must still return a result that clears it from the database and
		// from the list.
		tree = editTree(favorites, request, 1);
		confirm();
		tree.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(favorites).receiveResult(request[0].intent, shadowOf(tree).getResultCode(), shadowOf(tree).getResultIntent());
		assertEquals(0, saved());
		assertEquals(0, list(favorites, R.id.device_manager).getAdapter().getCount());
	}
}
