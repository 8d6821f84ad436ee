/*
 * Pure rules for a BLE peripheral's packet queue. They decide which queued packets a new one makes
 * obsolete, what to evict when full, whether one version replaces another, and the serving order
 * and priority. They also throttle scan starts and reader rounds. Only nextForReader has side
 * effects: it prunes or clears the caller's seen set. The time is always passed in as now.
 */
package com.braritor.bleperipheral

object PacketPolicy {
    /**
     * A transfer counts as live while the last read is at most this many ms old.
     */
    const val TRANSFER_GAP_MS = 2_000L

    const val PACKETS_PER_LINK = 40

    /**
     * Cancels and receipts stay on air at most 15 minutes past their own timestamp.
     */
    const val DONE_ON_AIR_MS = 15L * 60_000
    const val HANDLED_FOR_MS = 5L * 60_000

    // At most SCAN_START_LIMIT scan starts within SCAN_START_WINDOW_MS.
    const val SCAN_START_WINDOW_MS = 30_000L
    const val SCAN_START_LIMIT = 4

    /**
     * Minimum gap between full rounds, checked by mayStartRound.
     */
    const val FULL_ROUND_EVERY_MS = 60_000L

    /**
     * Kept apart from -1, which nextForReader returns for an empty list.
     */
    const val NOTHING_NEW = -2

    // Non-ACK packets are served before ACKs; newest first within each group.
    val serveOrder = compareBy<PacketMeta> { if (it.type == "SOS_ACK") 1 else 0 }
        .thenByDescending { it.timestamp }

    /**
     * For example, an SOS_ACK stamped 0 with ttlExpiry 3,600,000 stays on air until 900,000.
     */
    fun onAirUntil(type: String, timestamp: Long, ttlExpiry: Long): Long =
        if (type == "SOS_CANCEL" || type == "SOS_ACK") {
            minOf(ttlExpiry, timestamp + DONE_ON_AIR_MS)
        } else {
            ttlExpiry
        }

    /**
     * Receipts with the same target, kind and origin share one slot, and only the highest-ranked
     * one is worth keeping.
     */
    private fun sameReceiptSlot(a: PacketMeta, b: PacketMeta): Boolean =
        a.type == "SOS_ACK" && b.type == "SOS_ACK" &&
            a.target == b.target && a.receiptKind == b.receiptKind && a.origin == b.origin

    /**
     * A receipt for a cancel ranks highest, then a higher receiptRevision, then a newer timestamp.
     */
    private fun receiptCompare(a: PacketMeta, b: PacketMeta): Int = compareValuesBy(
        a, b, { if (it.receiptType == "SOS_CANCEL") 1 else 0 }, { it.receiptRevision }, { it.timestamp })

    // Ids of queued packets made obsolete by the added one: older receipts in the
    // same slot, and alert receipts for an alert that was just cancelled.
    fun staleAfter(added: PacketMeta, queued: Collection<PacketMeta>): List<String> =
        queued.filter { q ->
            q.id != added.id &&
                ((sameReceiptSlot(added, q) && receiptCompare(added, q) >= 0) ||
                    (added.type == "SOS_CANCEL" && q.type == "SOS_ACK" &&
                        q.target == added.id && q.receiptType == "SOS_ALERT"))
        }.map { it.id }

    /**
     * Mirrors staleAfter from the incoming side. Here a queued receipt must rank strictly higher,
     * so on a tie the added one is kept and the queued one is removed.
     */
    fun isStale(added: PacketMeta, queued: Collection<PacketMeta>): Boolean =
        added.type == "SOS_ACK" && queued.any { q ->
            q.id != added.id &&
                (sameReceiptSlot(added, q) && receiptCompare(q, added) > 0 ||
                    added.receiptType == "SOS_ALERT" && q.type == "SOS_CANCEL" &&
                    q.id == added.target)
        }

    // Oldest receipt first; otherwise the oldest relayed (hops > 0) packet.
    fun evictionCandidate(queued: Collection<PacketMeta>): String? =
        queued.filter { it.type == "SOS_ACK" }.minByOrNull { it.timestamp }?.id
            ?: queued.filter { it.hops > 0 }.minByOrNull { it.timestamp }?.id

    /**
     * Packets from different owners never replace each other. A cancel is never undone, and a
     * withdrawn helper never returns to another state. Otherwise the higher revision wins, then
     * the newer timestamp, then equal or fewer hops.
     */
    fun canReplace(old: PacketVersion?, next: PacketVersion): Boolean = when {
        old == null -> true
        old.owner != next.owner -> false
        old.type == "SOS_CANCEL" && next.type != "SOS_CANCEL" -> false
        next.type == "SOS_CANCEL" && old.type != "SOS_CANCEL" -> true
        old.helperState == "withdrawn" && next.type == "SOS_HELPER" &&
            next.helperState != "withdrawn" -> false
        else -> next.revision > old.revision ||
            next.revision == old.revision &&
            (next.timestamp > old.timestamp ||
             next.timestamp == old.timestamp && next.hops <= old.hops)
    }

    /**
     * Preempts only after a change, and then only when nothing is current, the same packet is
     * current, or the next one has strictly higher priority.
     */
    fun shouldPreempt(
        currentId: String?,
        nextId: String,
        currentPriority: Int,
        nextPriority: Int,
        changed: Boolean,
    ): Boolean = changed &&
        (currentId == null || currentId == nextId ||
            nextPriority < currentPriority)

    // Lower value means higher priority.
    fun priority(type: String, helperState: String, requested: Boolean): Int = when {
        type == "SOS_CANCEL" -> 0
        helperState == "withdrawn" -> 1
        type == "SOS_ACK" -> 2
        requested || type == "SOS_HELPER" -> 3
        else -> 4
    }

    /**
     * For example, with starts at 1,000, 5,000, 9,000 and 12,000 and now at 20,000, the wait is
     * 1,000 + 30,000 − 20,000 + 500 = 11,500 ms.
     */
    fun scanStartDelay(recentStarts: List<Long>, now: Long): Long {
        val recent = recentStarts.filter { now - it < SCAN_START_WINDOW_MS }.sorted()
        if (recent.size < SCAN_START_LIMIT) return 0
        return recent[recent.size - SCAN_START_LIMIT] + SCAN_START_WINDOW_MS - now + 500
    }

    fun transferIsLive(lastRead: Long?, now: Long): Boolean =
        lastRead != null && now - lastRead <= TRANSFER_GAP_MS

    // Index of the first hash not yet seen; -1 when empty, NOTHING_NEW when all
    // are seen and no new round may start, otherwise restarts from index 0.
    fun nextForReader(hashes: List<Int>, seen: MutableSet<Int>, newRound: Boolean = true): Int {
        if (hashes.isEmpty()) return -1
        // Forget seen hashes that are no longer listed.
        seen.retainAll(hashes.toSet())

        hashes.indexOfFirst { it !in seen }.takeIf { it >= 0 }?.let { return it }
        if (!newRound) return NOTHING_NEW
        // Every hash is seen, so a fresh round starts with nothing marked seen.
        seen.clear()
        return 0
    }

    fun mayStartRound(lastRoundAt: Long?, lastFinishedAt: Long?, now: Long): Boolean =
        !transferIsLive(lastFinishedAt, now) &&
            (lastRoundAt == null || now - lastRoundAt >= FULL_ROUND_EVERY_MS)

    // Higher-priority packets may use extra slots beyond the normal limit.
    fun hasCapacity(size: Int, existing: Boolean, priority: Int): Boolean {
        // Priorities 0–3 may fill 132 slots and priority 4 only 100. An existing entry always
        // passes.
        val limit = if (priority < 4) 132 else 100
        return existing || size < limit
    }
}
