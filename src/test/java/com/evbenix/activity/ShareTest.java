/*
 * Robolectric tests for the two share paths, each starting the activity through start() first. The
 * WeChat test drives ShareToWX against the WXAPIFactory stub, whose static lastReq holds the last
 * request sent. The Qzone test drives ShareToQzone through log-in, log-out and an image post, and
 * judges each step only by the toasts ShadowToast has collected.
 */
package com.evbenix.activity;

import android.graphics.Bitmap;
import android.os.Environment;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ShareTest extends AppTestBase {

	private static final String TITLE = "无节操外星陪聊女仆萌萌";// the share's title

	@Test
	public void screenshotToWeChatTimeline() throws Exception {
		start();
		ShareToWX wx = new ShareToWX(activity);
		wx.regToWX();
		// lastReq is static and outlives each test, so it is cleared here; otherwise the
		// assertNull below could pass or fail depending on a request left over from another test.
		WXAPIFactory.lastReq = null;
		wx.shareImage();// no screenshot yet: says where it looked and sends nothing
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("/screenshot.png"));
		assertNull(WXAPIFactory.lastReq);

		File f = new File(Environment.getExternalStorageDirectory(), "screenshot.png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			// Any PNG will do: after this, the check is only that the request targets the timeline
			// scene and names this exact file path.
			Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		wx.shareImage();
		SendMessageToWX.Req req = WXAPIFactory.lastReq;
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertEquals(f.getPath(), req.message.mediaObject.imagePath);
	}

	@Test
	public void loginThenShareToQzone() throws Exception {
		start();
		Tencent t = Tencent.createInstance("app", activity);
		ShareToQzone q = new ShareToQzone(t, activity, activity);
		q.doLogin();
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertTrue(ShadowToast.getTextOfLatestToast().contains(TITLE));

		q.doLogin();// logged in: logs out
		q.doPostImage();// no session: asks for the log-in first
		assertEquals("go to get openid", ShadowToast.getTextOfLatestToast());
		assertTrue(t.isSessionValid());
		// Three toasts by now: the first log-in's reply, the "go to get openid" prompt, then a
		// reply carrying TITLE once the session is valid again.
		waitFor(() -> ShadowToast.shownToastCount() == 3);
		assertTrue(ShadowToast.getTextOfLatestToast().contains(TITLE));
	}
}
