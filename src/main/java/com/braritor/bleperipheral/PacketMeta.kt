/*
 * Immutable packet descriptor whose fields beyond id, type and timestamp default to zero or empty.
 */
package com.braritor.bleperipheral

data class PacketMeta(
  val id: String,
  val type: String,
  val timestamp: Long,
  val hops: Int = 0,
  val target: String = "",
  val origin: String = "",
  val receiptKind: String = "",
  val receiptType: String = "",
  val receiptRevision: Long = 0,
)
