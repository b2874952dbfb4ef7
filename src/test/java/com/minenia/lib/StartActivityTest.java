package com.minenia.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	/** SplashActivity's intent: the start page, mode 1. */
	static Intent splashIntent() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class);
		i.putExtra("KEY_MODE", 1);
		i.putExtra("KEY_PAGE", 1);
		i.putExtra("KEY_APP_ID", "0018");
		i.putExtra("KEY_POLICY_URL", "http://doc.pictureboard.example/0018a/kiyaku.html");
		i.putExtra("KEY_DEV_FLAG", 0);
		return i;
	}

	@Test
	public void startPageShowsStartAndLogin() {
		ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class, splashIntent()).setup();
		StartActivity a = c.get();
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof StartFragment);
		Button start = (Button) a.findViewById(R.id.btnStart);
		Button login = (Button) a.findViewById(R.id.btnLogin);
		assertEquals(View.VISIBLE, start.getVisibility());
		assertEquals(View.VISIBLE, login.getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.btnCreate).getVisibility());
	}
}
