/*
 * Writes random bytes to a temporary file, encrypts it in place with a 16-byte key, and checks its
 * new size and that no ".Flag" file is left. It then decrypts the file to the ".tmp" copy and
 * compares that copy with the original bytes. A last case checks that a failed encryption leaves
 * the file unchanged, leaves a ".Flag" file and shows an error toast.
 */
package com.zenvinor.encrypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenvinor.model.Model;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileEncryptTest {
	private static final byte[] KEY = "0123456789abcdef".getBytes();
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private void encryptsInPlaceAndDecryptsToACopy(int size, int encryptedSize) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		byte[] plain = new byte[size];
		// Seeding with the size makes each case's data the same on every run.
		new Random(size).nextBytes(plain);
		File file = folder.newFile();
		Files.write(file.toPath(), plain);
		String name = file.getPath();

		FileEncrypt plainFile = new FileEncrypt(name, context);
		assertFalse(plainFile.IsEncrptFile());
		assertTrue(plainFile.EncryptFile(true, KEY, 16));
		assertEquals(encryptedSize, file.length());
		assertFalse(new File(name + ".Flag").exists());

		FileEncrypt encrypted = new FileEncrypt(name, context);
		assertTrue(encrypted.IsEncrptFile());
		encrypted.EncryptFile(false, KEY, 16);
		assertArrayEquals(plain, Files.readAllBytes(new File(Model.RTRenameFile(name)).toPath()));
	}

	@Test
	public void encryptsAndDecryptsAFileOf64KMultiple() throws Exception {
		// An exact multiple of 65536 gets no padding, only the 4096-byte block.
		encryptsInPlaceAndDecryptsToACopy(65536, 65536 + 4096);
	}

	@Test
	public void padsAFileOfOver5MToTheNext64KBoundary() throws Exception {
		// The cipher length is (5300000 + 65536) with its low 16 bits cleared: 5365536 becomes
		// 5308416, which is 81 × 65536, and 4096 is added for the block.
		encryptsInPlaceAndDecryptsToACopy(5300000, 81 * 65536 + 4096);
	}

	@Test
	public void leavesTheFileAsItWasWhereAesCannotTakeTheKey() throws Exception {
		byte[] plain = "plain text".getBytes();
		File file = folder.newFile();
		Files.write(file.toPath(), plain);

		// Five bytes is not an AES key length, since AES takes only 16, 24 or 32 bytes, so
		// EncryptFile has to report failure.
		assertFalse(new FileEncrypt(file.getPath(), RuntimeEnvironment.getApplication()).EncryptFile(true, KEY, 5));
		assertArrayEquals(plain, Files.readAllBytes(file.toPath()));
		assertTrue(new File(file.getPath() + ".Flag").exists());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("加解密文件异常"));
	}
}
