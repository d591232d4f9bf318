package com.evbenix.activity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ChatTest extends AppTestBase {

	@Test
	public void sendTextAndSeeReply() throws Exception {
		start();
		waitFor(() -> rows().size() >= 3);
		System.out.println(rows());
		String reply = chat("你好");
		System.out.println(rows());
		assertTrue(reply, reply.contains("你好"));
	}
}
