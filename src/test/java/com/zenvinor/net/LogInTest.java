/*
 * Runs LogIn on its own thread against the FspServer stub on localhost, with a faked phone
 * identity, and polls the static Next_Action until it reaches a given state. The tests check that
 * a sign-in keeps the server's key and certificate and broadcasts success, and that LogIn waits
 * for a server that starts late. They also check that a certificate answer that is too long, or
 * one with an error status, leaves no key, no certificate file and no broadcast, and that LogIn
 * stays at STATE_REQUEST_CERT.
 */
package com.zenvinor.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.zenvinor.stub.FspServer;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogInTest {
	private static final byte[] KEY = "0123456789abcdef".getBytes();
	private Application app;
	private Thread thread;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setDeviceId("356938035643809");
		shadowOf(telephony).setSubscriberId("460001234567890");
		shadowOf(telephony).setLine1Number("13800138000");
		LogIn.FspServer = "localhost";
		// The key and state are static and shared by every test, so they are reset here; zeroing
		// the key lets keepsNothingFrom detect any byte written into it.
		Arrays.fill(LogIn.cipherKey, (byte) 0);
		LogIn.cipherKeyLen = 16;
		thread = new Thread(new LogIn(app, "cert.pem"));
		LogIn.Next_Action = LogIn.STATE_INIT;
	}

	@After
	public void tearDown() throws Exception {
		// Tells the login thread to return and waits up to five seconds for it.
		LogIn.Next_Action = LogIn.STATE_RETURN;
		thread.join(5000);
		LogIn.Next_Action = LogIn.STATE_START;
	}

	private static void waitFor(int state) throws InterruptedException {
		// Polls up to 100 times at 100 ms, so about ten seconds in all.
		for (int i = 0; i < 100 && LogIn.Next_Action != state; i++) {
			Thread.sleep(100);
		}
		assertEquals(state, LogIn.Next_Action);
	}

	@Test
	public void signsInAndKeepsTheKeyAndCertificate() throws Exception {
		byte[] cert = "-----BEGIN CERTIFICATE-----phone-----END CERTIFICATE-----".getBytes();
		try (FspServer server = new FspServer(cert, KEY)) {
			thread.start();
			waitFor(LogIn.STATE_CONNECTED);
		}
		// These checks run after the server is closed, so they show the values are kept.
		assertEquals(16, LogIn.cipherKeyLen);
		assertArrayEquals(KEY, Arrays.copyOf(LogIn.cipherKey, 16));
		assertArrayEquals(cert, Files.readAllBytes(app.getFileStreamPath("cert.pem").toPath()));
		assertEquals("SettingsActivity.handler.login.success",
				shadowOf(app).getBroadcastIntents().get(0).getAction());
		LogIn.Next_Action = LogIn.STATE_RETURN;
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void waitsForAServerThatIsNotUpYet() throws Exception {
		thread.start();
		Thread.sleep(1000);
		// After a second with no server, the thread has not given up.
		assertTrue(thread.isAlive());
		try (FspServer server = new FspServer("cert".getBytes(), KEY)) {
			waitFor(LogIn.STATE_CONNECTED);
		}
	}

	@Test
	public void rejectsACertificateLongerThanTheAnswer() throws Exception {
		// The stub sends 4096 as the certificate length, but only 1270 − 119 = 1151 of those bytes
		// fit, and the whole answer is itself only 4096 bytes.
		keepsNothingFrom(new FspServer(new byte[4096], KEY));
	}

	@Test
	public void rejectsAnAnswerWithAnErrorStatus() throws Exception {
		// With a null certificate the stub answers with status 1 and no certificate or key.
		keepsNothingFrom(new FspServer(null, KEY));
	}

	private void keepsNothingFrom(FspServer server) throws Exception {
		try (server) {
			thread.start();
			waitFor(LogIn.STATE_REQUEST_CERT);
			// The extra second shows that the state does not move past STATE_REQUEST_CERT.
			Thread.sleep(1000);
			assertEquals(LogIn.STATE_REQUEST_CERT, LogIn.Next_Action);
		}
		assertArrayEquals(new byte[128], LogIn.cipherKey);
		// A length of 0 covers both an empty file and a missing one.
		assertEquals(0, app.getFileStreamPath("cert.pem").length());
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
	}
}
