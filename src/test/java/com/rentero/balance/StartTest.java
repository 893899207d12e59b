package com.rentero.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() {
		TestSupport.reset();
	}

	@Test
	public void startShowsThreePages() {
		MainActivity activity = TestSupport.startMain().get();
		assertEquals(3, activity.mTitleAdapter.getCount());
		assertNotNull(UpdateService.context);
	}
}
