/*
 * Runs one non-blocking TCP connection on a "nettcp" thread that the constructor starts. send
 * frames a command and wakes the selector; the loop then alternates between reading incoming
 * frames and flushing the pending write, and it reports results through IDUCallback on that
 * thread. Only one outgoing frame can be in flight at a time. Each frame is a version byte, a
 * 4-byte big-endian length, a 4-byte head length, a JSON head and an optional gzip payload that
 * may be AES-encrypted. Any error closes the socket and selector and ends the loop.
 */
package com.melbevia.net;

import com.google.gson.Gson;
import com.melbevia.act.App;
import com.melbevia.business.SecurityAction;
import com.melbevia.business.UserAction;
import com.melbevia.util.Aes;
import com.melbevia.util.SLog;
import com.melbevia.util.Util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

public class DUTransfer {
	public static final String Tag = "DUTransfer";
	private String hostAddress;
	private int port;
	private volatile Selector selector;
	private SocketChannel socket;
	/**
	 * Non-null while a frame is being sent. It is set by caller threads and cleared on the loop
	 * thread, which is why it is volatile.
	 */
	private volatile ByteBuffer writeBuffer;
	private ByteBuffer readBuffer = null;
	/**
	 * -1 while the version and length prefix are still being read; otherwise it holds the body
	 * length of the incoming frame.
	 */
	private int duLen = -1;
	private ByteBuffer lengthBuffer = ByteBuffer.allocate(4);
	private ByteBuffer versionBuffer = ByteBuffer.allocate(1);
	IDUCallback callback;// notice: every callback in non main thread
	volatile boolean monitorWrite = false;
	static final byte CurVersion = 0;

	public boolean send(Cmd cmd) {
		if (writeBuffer != null) {
			// Returns false while the previous frame is still unsent, so callers must wait for
			// onWriteDuFin.
			return false;
		}
		byte data[] = null;
		if (cmd.Data != null) {
			data = Util.gzip(cmd.Data.getBytes());
			if (data == null) {
				// A gzip failure queues nothing.
				return false;
			}
		}
		Cmd copy = new Cmd(cmd);
		// Data is nulled in the copy so the payload is not duplicated inside the JSON head.
		copy.Data = null;
		byte[] head = gson.toJson(copy).getBytes();
		// Payload is encrypted only when there is payload and SecurityAction asks for it, using
		// the user session key.
		if (data != null && SecurityAction.getInstance().shouldEncrypt(copy)) {
			byte key[] = UserAction.getInstance().getSk();
			try {
				data = Aes.encrypt(data, key);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		// The body length counts the 4-byte head length, the head and the payload. With a 30-byte
		// head and a 100-byte payload, dulen is 134 and the buffer is 139 bytes including the
		// version byte and length.
		int dulen = 4 + head.length + (data != null ? data.length : 0);
		writeBuffer = ByteBuffer.allocate(1 + 4 + dulen);
		writeBuffer.order(ByteOrder.BIG_ENDIAN);
		writeBuffer.put(CurVersion);
		writeBuffer.putInt(dulen);
		writeBuffer.putInt(head.length);
		writeBuffer.put(head);
		if (data != null) {
			writeBuffer.put(data);
		}
		((Buffer) writeBuffer).position(0);
		// monitorWrite is set only after the buffer is complete, and wakeup makes a blocked select
		// return so the interest ops are recomputed with OP_WRITE.
		monitorWrite = true;
		if (selector != null) {
			selector.wakeup();
		}
		return true;
	}

	int getMonitorEvent() {
		// Reads are always watched; writes are watched only while a frame is pending.
		int ev = SelectionKey.OP_READ;
		if (monitorWrite) {
			ev |= SelectionKey.OP_WRITE;
		}
		return ev;
	}

	void init() throws Exception {
		selector = Selector.open();
		socket = SocketChannel.open();
		socket.configureBlocking(false);
		socket.connect(new InetSocketAddress(hostAddress, port));
		// Register the socket with the selector
		socket.register(selector, getMonitorEvent());
	}

	public DUTransfer(String addr, int port, IDUCallback cb) {
		this.callback = cb;
		this.hostAddress = addr;
		this.port = port;
		Runnable r = new Runnable() {
			@Override
			public void run() {
				runLoop();
			}
		};
		Thread t = new Thread(r, "nettcp");
		t.start();
	}

	void runLoop() {
		SelectionKey selkey;
		try {
			init();
			for (;;) {
				// On a non-blocking channel, finishConnect returns false until the connection
				// completes, so this loop polls it.
				if (socket.finishConnect()) {
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			onError(e);
			return;
		}
		try {
			while (true) {
				selkey = socket.keyFor(selector);
				// Interest ops are refreshed on every pass because send may have changed
				// monitorWrite from another thread.
				selkey.interestOps(getMonitorEvent());

				selector.select();

				Iterator keys = selector.selectedKeys().iterator();

				while (keys.hasNext()) {
					SelectionKey key = (SelectionKey) keys.next();
					// The key is removed so the same ready event is not handled again after the
					// next select.
					keys.remove();
					if (!key.isValid()) {
						continue;
					}
					// Each pass handles one event per key, with a read taking priority; a pending
					// write is handled on a later pass.
					if (key.isReadable()) {
						onRead(selkey);
					} else if (key.isWritable()) {
						onWrite(selkey);
					}
				}
			}
		} catch (Exception e) {
			onError(e);
		}
	}

	/**
	 * Reads a frame in steps that may span many calls: first the version byte and length prefix,
	 * then the body into readBuffer, and then onDuReady once the body is full.
	 */
	private void onRead(SelectionKey key) throws Exception {
		SLog.logd(Tag, "onRead duLen " + duLen);
		SocketChannel socketChannel = (SocketChannel) key.channel();

		if (duLen == -1) {
			// The version byte is read once a frame (nothing remains in versionBuffer until
			// onDuReady); the length may come over several reads.
			if (versionBuffer.hasRemaining()) {
				((Buffer) versionBuffer).position(0);
				int readLen = socketChannel.read(versionBuffer);
				if (readLen != 1) {
					throw new IOException("read version fail");
				}
				((Buffer) versionBuffer).position(0);
				int version = versionBuffer.get();
				if (version != CurVersion) {
					throw new IOException("bad version");
				}
			}
			// A partial length read stays in lengthBuffer and is completed on a later call.
			int readLen = socketChannel.read(lengthBuffer);
			if (readLen == -1) {
				throw new IOException("read length -1");
			}
			if (!lengthBuffer.hasRemaining()) {
				((Buffer) lengthBuffer).position(0);
				int len = lengthBuffer.order(ByteOrder.BIG_ENDIAN).getInt();
				// Lengths below 4 are rejected because the body must at least hold the head
				// length.
				if (len < 4) {
					throw new IOException("bad length " + len);
				}
				try {
					readBuffer = ByteBuffer.allocate(len);
				} catch (OutOfMemoryError oom) {
					throw new IOException("length too large " + len);
				}
				duLen = len;
			}
		}
		if (duLen != -1) {
			int readLen = socketChannel.read(readBuffer);
			// -1 means the peer closed the stream.
			if (readLen == -1) {
				throw new IOException("read -1");
			}
			if (!readBuffer.hasRemaining()) {
				onDuReady();
			}
		}

	}

	private void onWrite(SelectionKey key) throws IOException {
		SLog.logd(Tag, "onWrite");
		SocketChannel socketChannel = (SocketChannel) key.channel();

		// The write may be partial; the remaining bytes go out on later OP_WRITE events.
		socketChannel.write(writeBuffer);
		if (!writeBuffer.hasRemaining()) {
			onWriteFin();
		}
	}

	/**
	 * Closes both channels and then notifies the callback; the loop that called it returns right
	 * after.
	 */
	void onError(Throwable e) {
		SLog.logd(Tag, "onError:" + e.toString());
		if (socket != null) {
			try {
				socket.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		if (selector != null) {
			try {
				selector.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		if (callback != null) {
			callback.onError(e);
		}
	}

	/**
	 * Resets the prefix buffers and duLen before the callback runs, so the next frame starts
	 * parsing from a clean state.
	 */
	void onDuReady() throws Exception {
		SLog.logd(Tag, "onDuReady:" + duLen);
		((Buffer) lengthBuffer).position(0);
		((Buffer) versionBuffer).position(0);
		ByteBuffer allbuffer = readBuffer;
		duLen = -1;
		readBuffer = null;
		if (callback != null) {
			byte[] all = allbuffer.array();
			ByteBuffer lb = ByteBuffer.wrap(all, 0, 4);
			int hl = lb.order(ByteOrder.BIG_ENDIAN).getInt();
			// The head must fit after its own 4-byte length; for example, a 50-byte body allows hl
			// up to 46.
			if (hl < 0 || hl > all.length - 4) {
				throw new IOException("bad head length " + hl);
			}
			try {
				String json = new String(all, 4, hl, "utf-8");
				Resp resp = gson.fromJson(json, Resp.class);
				// Bytes after the head form the payload: decrypted and then gunzipped, or only
				// gunzipped. A frame with no payload gets Data set to "".
				if (all.length > 4 + hl) {
					byte[] gzdata;
					if (SecurityAction.getInstance().shouldDecrypt(resp)) {
						byte key[] = UserAction.getInstance().getSk();
						byte[] encd = Aes.decrypt(all, 4 + hl, key);
						gzdata = Util.ungzip(encd, 0, encd.length);
					} else {
						gzdata = Util.ungzip(all, 4 + hl, all.length - 4 - hl);
					}
					if (gzdata == null) {
						throw new Exception("unzip fail");
					}
					resp.Data = new String(gzdata, "utf-8");
				} else {
					resp.Data = "";
				}
				SLog.logd(Tag, "seq " + resp.Seq + " recv fin. " + json
						+ resp.Data.replace("\\", ""));
				callback.onRecvDu(resp);
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	void onWriteFin() {
		SLog.logd(Tag, "onWriteFin len " + writeBuffer.position());
		// Clearing these lets the next send be accepted and stops OP_WRITE from being watched.
		monitorWrite = false;
		writeBuffer = null;
		if (callback != null) {
			callback.onWriteDuFin();
		}
	}

	Gson gson = App.sGson;
}
