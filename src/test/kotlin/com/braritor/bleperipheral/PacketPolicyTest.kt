/*
 * Pins PacketPolicy's rules with fixed numbers: which queued packets a new one makes obsolete,
 * when the queue has room and which packet it drops first, and when one packet version replaces
 * another. It also covers serving order and ranks, how long a packet stays on air, the scan start
 * delay and the reader's round bookkeeping. Each test calls the policy's functions directly on
 * PacketMeta and PacketVersion values. staleAfter lists the queued ids that an added packet
 * retires, while isStale says whether a packet is retired by the queue.
 */
package com.braritor.bleperipheral

import com.braritor.bleperipheral.PacketPolicy.NOTHING_NEW
import com.braritor.bleperipheral.PacketPolicy.canReplace
import com.braritor.bleperipheral.PacketPolicy.evictionCandidate
import com.braritor.bleperipheral.PacketPolicy.hasCapacity
import com.braritor.bleperipheral.PacketPolicy.isStale
import com.braritor.bleperipheral.PacketPolicy.mayStartRound
import com.braritor.bleperipheral.PacketPolicy.nextForReader
import com.braritor.bleperipheral.PacketPolicy.onAirUntil
import com.braritor.bleperipheral.PacketPolicy.priority
import com.braritor.bleperipheral.PacketPolicy.scanStartDelay
import com.braritor.bleperipheral.PacketPolicy.serveOrder
import com.braritor.bleperipheral.PacketPolicy.shouldPreempt
import com.braritor.bleperipheral.PacketPolicy.staleAfter
import com.braritor.bleperipheral.PacketPolicy.transferIsLive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PacketPolicyTest {
  /**
   * Builds a seen-receipt from origin n1. obsoletePackets shows that a receipt from another origin
   * does not compete with these.
   */
  private fun ack(id: String, ts: Long, rev: Long = 0, receiptType: String = "SOS_ALERT", target: String = "a1") =
    PacketMeta(id, "SOS_ACK", ts, target = target, origin = "n1", receiptKind = "seen",
      receiptType = receiptType, receiptRevision = rev)

  @Test
  fun obsoletePackets() {
    val old = ack("r1", 100)
    val newer = ack("r2", 200)
    // r2 is newer by timestamp, so r2 retires r1 but r1 retires nothing.
    assertEquals(listOf("r1"), staleAfter(newer, listOf(old, newer)))
    assertEquals(listOf<String>(), staleAfter(old, listOf(newer)))
    assertTrue(isStale(old, listOf(newer)))
    assertFalse(isStale(newer, listOf(old)))
    // On a tie the added receipt is kept and the queued one goes.
    assertEquals(listOf("r1"), staleAfter(ack("r3", 100), listOf(old)))
    assertFalse(isStale(ack("r3", 100), listOf(old)))
    // A cancel's receipt outranks a newer one; a higher revision outranks a newer timestamp.
    val cancelReceipt = ack("r4", 50, receiptType = "SOS_CANCEL")
    // receiptType ranks first, so a cancel's receipt stamped 50 beats an alert receipt stamped
    // 200. Revision comes next, so revision 2 beats revision 1 even though 10 is older than 300.
    assertTrue(isStale(newer, listOf(cancelReceipt)))
    assertTrue(isStale(ack("r5", 300, rev = 1), listOf(ack("r6", 10, rev = 2))))
    assertEquals(listOf<String>(), staleAfter(newer, listOf(old.copy(origin = "n2"))))
    // A cancel retires the receipts of its alert, not its own receipts nor other alerts'.
    val cancel = PacketMeta("a1", "SOS_CANCEL", 400)
    // Of r1, r4 and r7, only r1 goes, since it targets a1 and answers the alert. r4 answers the
    // cancel and r7 targets a2.
    assertEquals(listOf("r1"), staleAfter(cancel, listOf(old, cancelReceipt, ack("r7", 1, target = "a2"))))
    assertTrue(isStale(old, listOf(cancel)))
    assertFalse(isStale(cancelReceipt, listOf(cancel)))
  }

  @Test
  fun roomAndEviction() {
    // With the flag false, 131 fits with 3 but 132 does not fit with 0, and with 4 the cut falls
    // between 99 and 100. With the flag true, even 500 fits.
    assertTrue(hasCapacity(131, false, 3))
    assertFalse(hasCapacity(132, false, 0))
    assertTrue(hasCapacity(99, false, 4))
    assertFalse(hasCapacity(100, false, 4))
    assertTrue(hasCapacity(500, true, 4))
    val own = PacketMeta("own", "SOS_ALERT", 1)
    val relayedOld = PacketMeta("rel1", "SOS_ALERT", 5, hops = 2)
    val relayedNew = PacketMeta("rel2", "SOS_HELPER", 9, hops = 1)
    // Own packets are never chosen. Among the relayed ones rel1 goes, which is both older (5) and
    // further in hops (2) than rel2.
    assertEquals("rel1", evictionCandidate(listOf(own, relayedNew, relayedOld)))
    // A receipt is chosen before a relayed alert, and of two receipts the older one goes: r2 at 7.
    assertEquals("r2", evictionCandidate(listOf(relayedOld, ack("r1", 8), ack("r2", 7))))
    // The result is null when only own packets are queued.
    assertNull(evictionCandidate(listOf(own)))
  }

  @Test
  fun versionReplacement() {
    val v = PacketVersion("o1", "SOS_ALERT", revision = 2, timestamp = 100, hops = 1)
    // canReplace takes the current version first. An empty slot takes anything, while another
    // owner is refused whatever its revision.
    assertTrue(canReplace(null, v))
    assertFalse(canReplace(v, v.copy(owner = "o2", revision = 9)))
    val cancelled = v.copy(type = "SOS_CANCEL")
    // A cancel is final, and not even revision 9 replaces it, yet a cancel replaces an alert at
    // revision 0. A withdrawn helper likewise stays withdrawn.
    assertFalse(canReplace(cancelled, v.copy(revision = 9)))
    assertTrue(canReplace(v, cancelled.copy(revision = 0)))
    val withdrawn = v.copy(type = "SOS_HELPER", helperState = "withdrawn")
    assertFalse(canReplace(withdrawn, withdrawn.copy(helperState = "coming", revision = 9)))
    // After the type rules, revision decides regardless of timestamp, then timestamp decides
    // regardless of hops. On equal revision and timestamp, only equal or fewer hops replace: 1
    // against 1 passes, and 2 does not.
    assertTrue(canReplace(v, v.copy(revision = 3, timestamp = 0)))
    assertFalse(canReplace(v, v.copy(revision = 1, timestamp = 999)))
    assertTrue(canReplace(v, v.copy(timestamp = 101, hops = 5)))
    assertFalse(canReplace(v, v.copy(timestamp = 99)))
    assertTrue(canReplace(v, v.copy(hops = 1)))
    assertFalse(canReplace(v, v.copy(hops = 2)))
  }

  @Test
  fun serving() {
    val queue = listOf(ack("r1", 300), PacketMeta("a", "SOS_ALERT", 100), PacketMeta("b", "SOS_HELPER", 200), ack("r2", 400))
    // The expected service order is helper b, then alert a, then receipts newest first (r2 at 400
    // before r1 at 300).
    assertEquals(listOf("b", "a", "r2", "r1"), queue.sortedWith(serveOrder).map { it.id })
    // Ranks run from 0 to 4: a cancel is 0, a withdrawn helper 1 and a receipt 2. The third
    // argument moves an alert from 4 to 3, the rank of a plain helper.
    assertEquals(listOf(0, 1, 2, 3, 3, 4), listOf(priority("SOS_CANCEL", "withdrawn", true),
      priority("SOS_HELPER", "withdrawn", false), priority("SOS_ACK", "", true), priority("SOS_ALERT", "", true),
      priority("SOS_HELPER", "", false), priority("SOS_ALERT", "", false)))
    // With nothing current, only a change preempts. The same id preempts on change regardless of
    // ranks. A different id needs the fourth argument strictly below the third, 2 against 3.
    assertFalse(shouldPreempt(null, "a", 4, 0, changed = false))
    assertTrue(shouldPreempt(null, "a", 4, 4, true))
    assertTrue(shouldPreempt("a", "a", 0, 4, true))
    assertTrue(shouldPreempt("a", "b", 3, 2, true))
    assertFalse(shouldPreempt("a", "b", 2, 2, true))
    // A receipt at time 0 stays on air until 900_000, while a cancel at 500_000 and an alert at 0
    // both run to the last argument.
    assertEquals(900_000L, onAirUntil("SOS_ACK", 0, 3_600_000))
    assertEquals(1_000_000L, onAirUntil("SOS_CANCEL", 500_000, 1_000_000))
    assertEquals(3_600_000L, onAirUntil("SOS_ALERT", 0, 3_600_000))
  }

  @Test
  fun scanThrottle() {
    // Input order does not matter: 1_000, 5_000, 9_000 and 12_000 at 20_000 give 11_500. Three
    // stamps give 0, as does a set whose oldest is -10_000, and a fifth stamp raises the delay to
    // 15_500.
    assertEquals(11_500L, scanStartDelay(listOf(12_000, 1_000, 9_000, 5_000), 20_000))
    assertEquals(0L, scanStartDelay(listOf(1_000, 5_000, 9_000), 20_000))
    assertEquals(0L, scanStartDelay(listOf(-10_000, 5_000, 9_000, 12_000), 20_000))
    assertEquals(15_500L, scanStartDelay(listOf(1_000, 5_000, 9_000, 12_000, 15_000), 20_000))
  }

  @Test
  fun readerRounds() {
    val seen = mutableSetOf(7, 99)
    // An empty list gives -1. Otherwise, seen ids no longer in the list are dropped (99 goes), and
    // the index of the first unseen id is returned.
    assertEquals(-1, nextForReader(listOf(), seen))
    assertEquals(1, nextForReader(listOf(7, 8), seen))
    assertEquals(setOf(7), seen)
    seen += 8
    // With every id seen and newRound false, the result is NOTHING_NEW and seen is kept. With the
    // default newRound, the set is cleared and index 0 restarts the round.
    assertEquals(NOTHING_NEW, nextForReader(listOf(7, 8), seen, newRound = false))
    assertEquals(setOf(7, 8), seen)
    assertEquals(0, nextForReader(listOf(7, 8), seen))
    assertTrue(seen.isEmpty())
    // A transfer counts as live up to 2_000 after its start, inclusive, and never without a start.
    assertTrue(transferIsLive(1_000, 3_000))
    assertFalse(transferIsLive(1_000, 3_001))
    assertFalse(transferIsLive(null, 0))
    // With neither earlier value, a round may start, and a second value of 9_000 at 10_000 blocks
    // it. A first value of 0 blocks until 60_000, where the call passes even with 1_000 as the
    // second value.
    assertTrue(mayStartRound(null, null, 0))
    assertFalse(mayStartRound(null, 9_000, 10_000))
    assertFalse(mayStartRound(0, null, 59_999))
    assertTrue(mayStartRound(0, 1_000, 60_000))
  }
}
