/*
 * Version fields that canReplace compares when a packet copy arrives.
 */
package com.braritor.bleperipheral

data class PacketVersion(
    val owner: String,
    val type: String,
    val revision: Long,
    val timestamp: Long,
    val helperState: String = "",
    val hops: Int = 0,
)
