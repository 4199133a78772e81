/*
 * Unit tests of CalloutTable's send decision, needing no Android host: a stored event allows
 * exactly one send, and an open action holds it back until the action ends, the timeout runs out
 * or purge clears it.
 */
package com.elnetec.apm.uem.mobile.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CalloutTableTest {

	@Test
	public void sendsOnceAfterStoredRowButNotWhileActionOpen() {
		CalloutTable table = new CalloutTable(54);
		assertFalse(table.isItTimeToSend());
		table.addOtherEvent();
		assertTrue(table.isItTimeToSend());
		// The first true cleared the stored flag, so nothing is left to send.
		assertFalse(table.isItTimeToSend());

		table.addActionEvent("pay");
		table.addOtherEvent();
		assertFalse(table.isItTimeToSend());
		table.removeActionSendEvent("pay");
		assertTrue(table.isItTimeToSend());
	}

	@Test
	public void openActionHoldsSendForAtMostTheTimeout() {
		CalloutTable table = new CalloutTable(54);
		// With a timeout of 3 the first two ticks raise the wait count to 1 and 2, both below 3,
		// and the third reaches 3 and sends.
		table.changeSendEventTimeout(3);
		table.addActionEvent("pay");
		table.addOtherEvent();
		assertFalse(table.isItTimeToSend());
		assertFalse(table.isItTimeToSend());
		assertTrue(table.isItTimeToSend());
	}

	@Test
	public void purgeLetsWaitingSendGo() {
		CalloutTable table = new CalloutTable(54);
		table.addActionEvent("pay");
		table.addOtherEvent();
		assertFalse(table.isItTimeToSend());
		table.purge();
		// purge clears the open actions but keeps the stored flag, so the next tick sends.
		assertTrue(table.isItTimeToSend());
	}
}
