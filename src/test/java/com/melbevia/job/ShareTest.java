/*
 * Checks what the share menu action hands to the WeChat SDK. The test reflects into WXShare's
 * private mApi field and swaps the SDK object for a java.lang.reflect.Proxy. The proxy forwards
 * every call to the SDK and records sendReq's request and result as a pair. It then uses the story
 * menus on the main screen: the private story must leave that list empty, and the public one must
 * add a valid timeline web-page request.
 */
package com.melbevia.job;

import android.app.Activity;
import android.view.View;

import com.melbevia.AppTest;
import com.melbevia.act.App;
import com.melbevia.business.StoryAction;
import com.melbevia.demo.R;
import com.melbevia.itermaster.wxapi.WXShare;
import com.melbevia.model.Story;
import com.melbevia.model.SyncableObj;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static com.melbevia.job.FollowLikeCommentTest.menu;
import static com.melbevia.job.OtherStoriesTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 13: "share" in a synced public story's menu hands the WeChat SDK a web page message for the
 * timeline (the story's link, its text as the title). WeChat itself is not on this machine, so the
 * SDK refuses to pass it on; the request the SDK was handed is checked. A private story is refused.
 */
public class ShareTest extends AppTest {
    @Test
    public void shareHandsTheSdkTheStoryPage() throws Exception {
        register("13900000021", "Sam");
        Story pub = StorySteps.syncedStory("my public story");
        Story pri = new Story();
        pri.cuid = pub.cuid;
        pri.perm = "pri";
        pri.getImageText().text = "my private story";
        StoryAction.getInstance().createOrUpdateStory(pri);
        // syncedStory already waits for the public story; this waits until the private one has a
        // server id too.
        await(() -> StoryAction.getInstance().queryByKey(pri.getKey()).sid > 0);

        // Every request handed to the SDK's API object, and what the SDK answered.
        WXShare share = WXShare.getInstance(App.getApp());
        Field api = WXShare.class.getDeclaredField("mApi");
        api.setAccessible(true);
        IWXAPI sdk = (IWXAPI) api.get(share);
        List<Object> handed = new ArrayList<>();
        // handed is filled in pairs, with handed[0] the request and handed[1] the SDK's return
        // value, and every other call passes through unrecorded.
        api.set(share, Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class[]{IWXAPI.class}, (p, m, a) -> {
            Object r = m.invoke(sdk, a);
            if (m.getName().equals("sendReq")) {
                handed.add(a[0]);
                handed.add(r);
            }
            return r;
        }));

        Activity main = launch();
        View content = main.findViewById(R.id.content_frame);
        await(() -> shown(content).contains("my public story") && shown(content).contains("my private story"));
        menu(content, "my private story", R.id.action_share);
        assertEquals("私密创作不能分享", toast());
        // The private story is refused before anything reaches the SDK.
        assertTrue(handed.isEmpty());

        menu(content, "my public story", R.id.action_share);
        SendMessageToWX.Req req = (SendMessageToWX.Req) handed.get(0);
        assertTrue(req.checkArgs());
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("my public story", req.message.title);
        String url = ((WXWebpageObject) req.message.mediaObject).webpageUrl;
        String page = "http://storyapp.example/story/";
        assertTrue(url.startsWith(page));
        // After the page prefix, the URL's tail must decode through parseAddr to the public
        // story's key.
        assertEquals(pub.getKey().toString(), SyncableObj.parseAddr(url.substring(page.length())));
        assertEquals(false, handed.get(1)); // no WeChat app here to take it
    }
}
