/*
 * Checks FlowControlAction's gate on outgoing commands for both kinds of user that UserAction can
 * switch to. A guest from useLocalUser may not sync and may send only some commands, and a
 * progress query only about another user's id; after switchToNewUser with a session every command
 * passes. The last test sends a refused command through NetEngine and expects the refusal back
 * through the request's own callback as an error result.
 */
package com.melbevia.business;

import com.melbevia.model.Model;
import com.melbevia.model.User;
import com.melbevia.net.INetCallback;
import com.melbevia.net.NetEngine;
import com.melbevia.net.NetReq;
import com.melbevia.net.NetResp;
import com.melbevia.net.Resp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** What FlowControlAction lets a guest and a logged-in user send, and what a refused request gets. */
@RunWith(RobolectricTestRunner.class)
public class FlowControlRulesTest {
    @Test
    public void aGuestSendsOnlyTheOpenCommandsAndOthersProgressQueries() {
        UserAction.getInstance().useLocalUser();
        FlowControlAction fc = FlowControlAction.getInstance();
        assertFalse(fc.canSync());
        // With no body the command id alone decides: the query and login commands pass, story.cu
        // and like.like are refused.
        assertTrue(fc.canSendCmd(req("story.querypop", null)));
        assertTrue(fc.canSendCmd(req("user.login", null)));
        assertFalse(fc.canSendCmd(req("story.cu", null)));
        assertFalse(fc.canSendCmd(req("like.like", null)));
        // For progress queries the body decides: another id passes, the guest's own local id is
        // refused.
        assertTrue(fc.canSendCmd(req("story.queryprogress", progressOf(10000))));
        assertFalse(fc.canSendCmd(req("story.queryprogress", progressOf(UserAction.getInstance().getLocalUserId()))));
    }

    @Test
    public void aLoggedInUserSendsAnything() {
        Model.SessionInfo si = new Model.SessionInfo();
        si.user = new User();
        si.user.id = 100000;
        si.sk = "00112233445566778899aabbccddeeff";
        // The session's user becomes the logged-in user, with id 100000.
        UserAction.getInstance().switchToNewUser(si);
        FlowControlAction fc = FlowControlAction.getInstance();
        assertTrue(fc.canSync());
        assertTrue(fc.canSendCmd(req("story.cu", null)));
        // Once logged in, a query about one's own progress passes too.
        assertTrue(fc.canSendCmd(req("story.queryprogress", progressOf(100000))));
    }

    @Test
    public void aRefusedRequestIsAnsweredLocallyWithNoLoginUser() throws Exception {
        UserAction.getInstance().useLocalUser();
        // The callback fills a queue so the test thread can wait for the answer, up to five
        // seconds.
        final BlockingQueue<NetResp> answers = new LinkedBlockingQueue<>();
        NetReq req = req("story.cu", null);
        req.callback = new INetCallback() {
            @Override
            public void onResp(NetReq r, NetResp resp) {
                answers.add(resp);
            }
        };
        NetEngine.getInstance().sendReq(req);
        NetResp resp = answers.poll(5, TimeUnit.SECONDS);
        // The refusal comes back as a response with Error_NOLOGINUSER as its result and isSuccess
        // false.
        assertEquals(Resp.Error_NOLOGINUSER, resp.resp.Result);
        assertFalse(resp.isSuccess());
    }

    /**
     * A bare request with only the command id and body set; other fields keep their defaults.
     */
    static NetReq req(String cmd, Object proto) {
        NetReq r = new NetReq();
        r.cmdId = cmd;
        r.busiProto = proto;
        return r;
    }

    static Model.QueryStoryProgress progressOf(long scuid) {
        // Only scuid is set, the id the gate compares with the guest's own.
        Model.QueryStoryProgress q = new Model.QueryStoryProgress();
        q.scuid = scuid;
        return q;
    }
}
