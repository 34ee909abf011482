/*
 * Helpers shared by the tab, list and settings screen tests, on top of AppTest. open builds a
 * screen through its lifecycle from a given Intent and drops the starts it queued on the way;
 * names and text read what rows and views show; nextDialog and press wait for and answer alert
 * dialogs. The dialog helpers use AppTest's waitFor, so they are instance methods while the rest
 * are static.
 */
package com.tortelix.douyue.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tortelix.douyue.AppTest;
import com.tortelix.douyue.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** What the tests of the tabs, lists and settings screens share: opening a screen, reading rows, answering dialogs. */
public abstract class ScreensBase extends AppTest {

	/** Opens a screen as its starter would, the location permission request of a visit's first screen put aside. */
	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		// With the queued starts cleared, a later getNextStartedActivity sees only what the test's
		// own taps start.
		shadowOf(activity).clearNextStartedActivities();
		return activity;
	}

	/** The nicknames shown in a user list's rows, headers and footers left out. */
	static List<String> names(ListView list) {
		List<String> out = new ArrayList<>();
		// Only adapter positions between header and footer views are user rows; each row view is
		// built fresh and its tv_nickname read. One header and one user give one name.
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++)
			out.add(text(list.getAdapter().getView(i, null, list), R.id.tv_nickname));
		return out;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Waits for a shown alert other than the one given (progress dialogs aside) and returns it. */
	AlertDialog nextDialog(Dialog previous) throws Exception {
		// Compares by identity with the previous dialog, so null accepts any showing alert;
		// progress dialogs are skipped even when they are the latest.
		waitFor(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing()
				&& !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Taps a dialog button; the dialog acts on the next turn of the main loop. */
	void press(AlertDialog dialog, int button) throws Exception {
		dialog.getButton(button).performClick();
		// An always-true wait gives the queued main-loop work a turn before the caller checks the
		// outcome.
		waitFor(() -> true);
	}
}
