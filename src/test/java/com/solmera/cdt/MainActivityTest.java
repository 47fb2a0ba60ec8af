package com.solmera.cdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

	@Test
	public void startsTheGameAndOpensTheFirstLoginDialog() {
		assertTrue(logged("AppsFlyer", "devKey=YOUR_APPSFLYER_DEV_KEY"));
		assertTrue(logged("Testin", "appKey=YOUR_TESTIN_APP_KEY channel=solmera"));
		openLogin();
		assertTrue(dialog().isShowing());
		assertEquals("遊客登入", ((Button) view("login_init_btn")).getText().toString());
	}
}
