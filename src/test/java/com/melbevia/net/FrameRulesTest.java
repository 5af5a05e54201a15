/*
 * Runs the real DUTransfer and NetEngine against sockets on the loopback address. Before each test
 * a DUTransfer is created toward a fresh ServerSocket, and the connection it opens is accepted as
 * peer. The test reads the client's frames from peer and writes server frames back through it.
 * Everything the transfer hands its callback, responses and errors alike, goes into one blocking
 * queue that the tests poll for up to five seconds. The session key is read from the local user
 * before the transfer exists, so the test can encrypt and decrypt bodies itself.
 */
package com.melbevia.net;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melbevia.AppTest;
import com.melbevia.business.UserAction;
import com.melbevia.util.Aes;
import com.melbevia.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The frame DUTransfer writes and reads: version byte 0, a 4-byte length, a 4-byte head length,
 * the JSON head, then the gzipped body, AES-encrypted with the session key when SecurityAction
 * says so. A peer on a local socket plays the server. NetEngine's timeouts are met with a server
 * that never answers.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {
    /**
     * Holds Resp and Throwable alike; a test casts to the kind it expects, so a wrong kind fails
     * with ClassCastException, and nothing within five seconds gives null.
     */
    final BlockingQueue<Object> got = new LinkedBlockingQueue<>();
    final IDUCallback cb = new IDUCallback() {
        public void onWriteDuFin() {
        }

        public void onError(Throwable e) {
            got.add(e);
        }

        public void onRecvDu(Resp resp) {
            got.add(resp);
        }
    };
    ServerSocket server;
    DUTransfer transfer;
    Socket peer;
    byte[] sk;

    @Before
    public void connect() throws IOException {
        UserAction.getInstance().useLocalUser(); // gives a session key
        // The same key decrypts what the client sends below and encrypts the replies it must read.
        sk = UserAction.getInstance().getSk();
        // Port 0 takes any free port, which the transfer is told next; a backlog of 1 is enough
        // for its single connection.
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        transfer = new DUTransfer("127.0.0.1", server.getLocalPort(), cb);
        // accept blocks until the transfer has connected, so the transfer must open its socket
        // when it is constructed, before any send.
        peer = server.accept();
    }

    @After
    public void close() throws IOException {
        peer.close();
        server.close();
    }

    @Test
    public void writesHeadAndGzipBodyEncryptedOnlyForASession() throws Exception {
        byte[][] story = send(cmd("story.cu", 100000, "{\"name\":\"s\"}"));
        // The head is UTF-8 JSON carrying the command's fields; Data is absent because the
        // command's data travels only in the body.
        JsonObject head = JsonParser.parseString(new String(story[0], "utf-8")).getAsJsonObject();
        assertEquals("story.cu", head.get("CmdId").getAsString());
        assertEquals(100000, head.get("UserId").getAsLong());
        assertFalse(head.has("Data"));
        // Decrypting from offset 0 and then ungzipping reverses the client's gzip-then-encrypt for
        // a story command from a real user.
        byte[] plain = Aes.decrypt(story[1], 0, sk);
        assertEquals("{\"name\":\"s\"}", new String(Util.ungzip(plain, 0, plain.length), "utf-8"));

        // A login command, and a command from user id 1, are sent gzipped but not encrypted, even
        // though a session key exists.
        for (Cmd clear : new Cmd[]{cmd("user.login", 100000, "{}"), cmd("story.querypop", 1, "[]")}) {
            byte[] body = send(clear)[1];
            assertEquals(clear.Data, new String(Util.ungzip(body, 0, body.length), "utf-8"));
        }
    }

    @Test
    public void readsARespAndDecryptsItsBodyWithTheSession() throws Exception {
        // The reply body is gzipped, then encrypted with sk; the transfer must undo both before it
        // fills Resp.Data.
        reply("{\"CmdId\":\"story.cu\",\"Seq\":7,\"UserId\":100000,\"Result\":0}", Aes.encrypt(Util.gzip("{\"sid\":3}".getBytes()), sk));
        Resp r = (Resp) got.poll(5, TimeUnit.SECONDS);
        assertEquals(7, r.Seq);
        assertEquals("{\"sid\":3}", r.Data);
        // A failed login: the body is only gzipped, and Data is still filled although Result is 4.
        reply("{\"CmdId\":\"user.login\",\"Seq\":8,\"UserId\":100000,\"Result\":4,\"Err\":\"bad\"}", Util.gzip("\"x\"".getBytes()));
        r = (Resp) got.poll(5, TimeUnit.SECONDS);
        assertEquals(4, r.Result);
        assertEquals("\"x\"", r.Data);
    }

    @Test
    public void aLengthSplitOverReadsIsJoined() throws Exception {
        byte[] f = frame("{\"CmdId\":\"user.login\",\"Seq\":9,\"UserId\":100000,\"Result\":0}", Util.gzip("\"y\"".getBytes()));
        // Each pair is an offset and a length: byte 0, bytes 1 and 2, then all from byte 3, with
        // 200 ms between, so the length field arrives split across two reads.
        for (int[] part : new int[][]{{0, 1}, {1, 2}, {3, f.length - 3}}) { // the version, half the length, the rest
            peer.getOutputStream().write(f, part[0], part[1]);
            Thread.sleep(200);
        }
        Resp r = (Resp) got.poll(5, TimeUnit.SECONDS);
        assertEquals(9, r.Seq);
        assertEquals("\"y\"", r.Data);
    }

    @Test
    public void everyUnansweredRequestTimesOut() throws Exception {
        // The silent socket never calls accept, so connections wait in its backlog of 5 and no
        // request gets a reply.
        try (ServerSocket silent = new ServerSocket(6666, 5, InetAddress.getByName("127.0.0.1"))) {
            NetEngine engine = new NetEngine();
            // Synchronized because the callbacks may run on another thread than the one checking
            // the list.
            List<NetReq> timedOut = Collections.synchronizedList(new ArrayList<NetReq>());
            NetReq a = req(timedOut), b = req(timedOut);
            engine.sendReq(a);
            // With a 300 ms timeout, a falls due 300 ms in; b, sent at 400 ms, falls due near 700
            // ms, so a later check has to catch it.
            Thread.sleep(400);                         // a is due when its check runs, b is not
            engine.sendReq(b);
            AppTest.await(() -> timedOut.size() == 2);

            NetReq c = req(timedOut), d = req(timedOut);
            engine.sendReq(c);
            engine.clearAllPending();                  // c goes, with the check set for it
            engine.sendReq(d);
            // d must still time out although the check pending when it was sent belonged to the
            // cleared c, and c must report no timeout at all.
            AppTest.await(() -> timedOut.contains(d));
            assertFalse(timedOut.contains(c));
        }
    }

    /** A request allowed without a login that gives up after 300 ms; a timeout adds it to timedOut. */
    static NetReq req(final List<NetReq> timedOut) {
        NetReq r = new NetReq();
        r.cmdId = "story.querypop";
        r.busiProto = new int[0];
        r.timeOut = 300;
        // Only Result 1000 records the request; any other answer is ignored.
        r.callback = (q, resp) -> {
            if (resp.resp.Result == 1000) timedOut.add(q);
        };
        return r;
    }

    @Test
    public void aBadVersionIsAnError() throws Exception {
        byte[] f = frame("{}", new byte[0]);
        // Any version byte but 0 must end in onError with an IOException saying bad version.
        f[0] = 1;
        peer.getOutputStream().write(f);
        assertEquals("bad version", ((IOException) got.poll(5, TimeUnit.SECONDS)).getMessage());
    }

    @Test
    public void aFrameCutShortIsAnError() throws Exception {
        // The head claims a 100-byte body, and only its first half is sent.
        byte[] f = frame("{\"CmdId\":\"story.cu\"}", new byte[100]);
        peer.getOutputStream().write(f, 0, f.length - 50);
        // shutdownOutput ends the stream, so the client's read returns -1 instead of waiting for
        // the rest.
        peer.shutdownOutput();
        assertEquals("read -1", ((IOException) got.poll(5, TimeUnit.SECONDS)).getMessage());
    }

    static Cmd cmd(String id, long uid, String data) {
        Cmd c = new Cmd();
        c.CmdId = id;
        c.UserId = uid;
        c.Seq = 7;
        c.Data = data;
        return c;
    }

    /** Sends the command and reads its frame as the server does: {head, body}. */
    byte[][] send(Cmd c) throws Exception {
        while (!transfer.send(c)) Thread.sleep(5); // the previous frame is still being written
        DataInputStream in = new DataInputStream(peer.getInputStream());
        assertEquals(0, in.read());
        byte[] du = new byte[in.readInt()];
        in.readFully(du);
        // du starts with the head length; a 50-byte head and 30-byte body give a du of 84 bytes,
        // with the head at 4..54 and the body at 54..84.
        int hl = ByteBuffer.wrap(du).getInt();
        return new byte[][]{Arrays.copyOfRange(du, 4, 4 + hl), Arrays.copyOfRange(du, 4 + hl, du.length)};
    }

    void reply(String head, byte[] body) throws IOException {
        peer.getOutputStream().write(frame(head, body));
    }

    static byte[] frame(String head, byte[] body) throws IOException {
        byte[] h = head.getBytes("utf-8");
        // 9 covers the version, length and head-length fields; the length counts the head-length
        // field, head and body but not itself or the version, so head {} with no body gives 11
        // bytes and a length of 6.
        return ByteBuffer.allocate(9 + h.length + body.length).put((byte) 0).putInt(4 + h.length + body.length)
                .putInt(h.length).put(h).put(body).array();
    }
}
