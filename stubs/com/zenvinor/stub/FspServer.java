/*
 * A stand-in for the binding and certificate server that LogIn signs in to, which can't be had
 * here. Written from LogIn's side of the protocol alone: it binds any phone, hands each connection
 * a random key to confirm, and answers every certificate request with one certificate file and
 * one file key, or with an error status where it has no certificate (null). Each answer goes out
 * in two segments, the head first, as a network may deliver it. It listens on 127.0.0.1 port 23457.
 *
 * Start: java stubs/com/zenvinor/stub/FspServer.java CERT_FILE [KEY_HEX]
 */
package com.zenvinor.stub;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

public class FspServer implements Closeable {
	private static final int PORT = 23457;
	private static final int PACKET_HEAD_LEN = 111;
	private static final int CMD_OFFSET = 32;
	private static final int STATUS_OFFSET = 107;
	private static final int REQUEST_BINDED_INFO = 0x10000;
	private static final int REQUEST_CERT_FILE = 0x10002;
	private static final int REQUEST_BIND_CONFIRM = 0x10004;
	private static final int CERT_ANSWER_LEN = 4096;
	private static final int CERT_LEN_OFFSET = 44;
	private static final int CERT_OFFSET = 119;
	private static final int KEY_OFFSET = 1270;
	private static final int KEY_LEN_OFFSET = 1398;
	private static final SecureRandom random = new SecureRandom();

	private final byte[] cert;
	private final byte[] key;
	private final ServerSocket server;

	public FspServer(byte[] cert, byte[] key) throws IOException {
		this.cert = cert;
		this.key = key;
		server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::accept);
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				Thread connection = new Thread(() -> serve(socket));
				connection.setDaemon(true);
				connection.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	/** One connection: ".DAT", the packet's length, the packet; an answer to each. */
	private void serve(Socket socket) {
		byte[] bindKey = new byte[16];
		try (socket) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			byte[] transport = new byte[8];
			while (true) {
				in.readFully(transport);
				if (!Arrays.equals(transport, 0, 4, ".DAT".getBytes(), 0, 4)) {
					return;
				}
				byte[] packet = new byte[le(transport).getInt(4)];
				in.readFully(packet);
				byte[] answer;
				switch (le(packet).getInt(CMD_OFFSET)) {
				case REQUEST_BINDED_INFO:
					random.nextBytes(bindKey);
					answer = answer(packet, REQUEST_BINDED_INFO + 1, 0, PACKET_HEAD_LEN + bindKey.length);
					System.arraycopy(bindKey, 0, answer, PACKET_HEAD_LEN, bindKey.length);
					break;
				case REQUEST_BIND_CONFIRM:
					boolean same = Arrays.equals(packet, PACKET_HEAD_LEN + 20, PACKET_HEAD_LEN + 36, bindKey, 0, 16);
					answer = answer(packet, REQUEST_BIND_CONFIRM + 1, same ? 0 : 1, PACKET_HEAD_LEN);
					break;
				case REQUEST_CERT_FILE:
					answer = answer(packet, REQUEST_CERT_FILE + 1, cert == null ? 1 : 0, CERT_ANSWER_LEN);
					if (cert == null) {
						break;
					}
					ByteBuffer b = le(answer);
					b.putInt(CERT_LEN_OFFSET, cert.length);
					System.arraycopy(cert, 0, answer, CERT_OFFSET, Math.min(cert.length, KEY_OFFSET - CERT_OFFSET));
					System.arraycopy(key, 0, answer, KEY_OFFSET, key.length);
					b.putShort(KEY_LEN_OFFSET, (short) key.length);
					break;
				default:
					return;
				}
				out.write(answer, 0, PACKET_HEAD_LEN);
				out.flush();
				Thread.sleep(50);
				out.write(answer, PACKET_HEAD_LEN, answer.length - PACKET_HEAD_LEN);
			}
		} catch (IOException | InterruptedException e) {
			// the phone hung up
		}
	}

	/** An answer of len bytes: the request's head with the answer's command and a status. */
	private static byte[] answer(byte[] request, int command, int status, int len) {
		byte[] answer = new byte[len];
		System.arraycopy(request, 0, answer, 0, PACKET_HEAD_LEN);
		le(answer).putInt(CMD_OFFSET, command).putInt(STATUS_OFFSET, status);
		return answer;
	}

	private static ByteBuffer le(byte[] bytes) {
		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: java stubs/com/zenvinor/stub/FspServer.java CERT_FILE [KEY_HEX]");
			System.exit(2);
		}
		byte[] key = new byte[16];
		if (args.length > 1) {
			key = HexFormat.of().parseHex(args[1]);
		} else {
			random.nextBytes(key);
		}
		new FspServer(Files.readAllBytes(Path.of(args[0])), key);
		System.out.println("FspServer on 127.0.0.1:" + PORT + ", key " + HexFormat.of().formatHex(key));
		Thread.currentThread().join();
	}
}
