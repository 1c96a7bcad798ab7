/*
 * Immutable record of one room entry: node numbers, note, status, DNS address and whether a secret
 * exists.
 */
package com.telsavio.pocptt.net

data class AslRoom(
    val id: Int,
    val roomName: String,
    val nodeNumber: String,
    val targetNode: String,
    val note: String,
    val status: String,
    val dnsIp: String,
    val hasSecret: Boolean,
)
