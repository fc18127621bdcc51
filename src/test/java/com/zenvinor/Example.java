package com.zenvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.zenvinor.encrypt.FileEncrypt;
import com.zenvinor.model.Model;
import com.zenvinor.net.LogIn;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The library's example: signs in to the server, then encrypts -Dfile in place, or decrypts it to
 * a plain copy where it is encrypted already. Robolectric stands in for the phone.
 *
 * mvn -q test -Dtest=Example -Dfile=PATH [-Dserver=HOST]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void signInAndEncryptOrDecrypt() throws Exception {
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		// The phone's part: its identity and the permission to read it.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setDeviceId("356938035643809");
		shadowOf(telephony).setSubscriberId("460001234567890");
		shadowOf(telephony).setLine1Number("13800138000");

		LogIn.FspServer = System.getProperty("server", "localhost");
		Thread login = new Thread(new LogIn(app, "cert.pem"));
		LogIn.Next_Action = LogIn.STATE_INIT;
		login.start();
		for (int i = 0; i < 100 && LogIn.Next_Action != LogIn.STATE_CONNECTED; i++) {
			Thread.sleep(100);
		}
		try {
			assertEquals("not signed in", LogIn.STATE_CONNECTED, LogIn.Next_Action);
			System.out.println("Signed in: file key of " + LogIn.cipherKeyLen + " bytes, certificate:");
			System.out.println(new String(Files.readAllBytes(app.getFileStreamPath("cert.pem").toPath())));

			String file = System.getProperty("file");
			FileEncrypt encrypt = new FileEncrypt(file, app);
			if (!encrypt.IsEncrptFile()) {
				assertTrue("not encrypted", encrypt.EncryptFile(true, LogIn.cipherKey, LogIn.cipherKeyLen));
				System.out.println("Encrypted in place: " + file);
			} else {
				assertTrue("not decrypted", encrypt.EncryptFile(false, LogIn.cipherKey, LogIn.cipherKeyLen));
				System.out.println("Decrypted to: " + Model.RTRenameFile(file));
			}
		} finally {
			LogIn.Next_Action = LogIn.STATE_RETURN;
			login.join();
		}
	}
}
