/*
 * Drives the launcher and planner screens in Robolectric against the stub server and prints the
 * visible view tree of each. start clicks the first child of the home content view and builds the
 * planner from the intent that click started. If the search system property is set, it fills and
 * submits the search box, and it closes the database at the end. print walks the views depth first
 * and skips every hidden view together with its children.
 */
package idv.xunqun.navier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import idv.xunqun.navier.v2.HomeActivity;
import idv.xunqun.navier.v2.PlanNutiteqActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a user does: the launcher, its button, then the planner, and prints what
 * each screen shows. With -Dsearch=text it also searches for that text.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer.start();
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		print(home);
		((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0).performClick();
		// The planner is built from the intent that the click started, so the first child of
		// home's content view must be the control that opens it.
		Activity planner = Robolectric.buildActivity(PlanNutiteqActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		assertTrue(planner.findViewById(R.id.search_text).isShown());
		String search = System.getProperty("search");
		if (search != null) {
			((EditText) planner.findViewById(R.id.search_text)).setText(search);
			planner.findViewById(R.id.search_btn).performClick();
			StubServer.idle();
		}
		print(planner);
		MyDBOpenHelper.closeDb();
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView(), "");
	}

	private static void print(View view, String indent) {
		if (!view.isShown())
			return;
		String line = view.getClass().getSimpleName();
		// Android gives the app's own resources ids whose top byte is 0x7f, so only those ids are
		// looked up for an entry name. Framework ids and ids not set from resources print without
		// one.
		if (view.getId() > 0 && view.getId() >>> 24 == 0x7f)
			line += " #" + view.getResources().getResourceEntryName(view.getId());
		if (view instanceof TextView && ((TextView) view).length() > 0)
			line += " \"" + ((TextView) view).getText() + "\"";
		System.out.println(indent + line);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
