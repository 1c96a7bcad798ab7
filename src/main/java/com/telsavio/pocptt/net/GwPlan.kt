package com.telsavio.pocptt.net

/** A gateway plan: connection details and channel configuration. */
data class GwPlan(
    val slug: String,
    val name: String,
    val region: String?,
    val kind: String,
    val pttUrl: String?,
    val token: String?,
    val rooms: List<String>,
    val federated: List<String>,
    val roomIds: Map<String, Int> = emptyMap(),
    val roomGroups: Map<String, String> = emptyMap(),
    val roomOrgs: Map<String, String> = emptyMap(),
    val roomOrgCats: Map<String, String> = emptyMap(),  // room -> org category
    val orderGroups: List<String> = emptyList(),
    val hamRooms: List<String> = emptyList(),
    val watch: List<String> = emptyList(),
    val watchOn: Boolean = false,
    val hasSubs: Boolean = false,
    val off: Boolean = false,
    val user: String? = null,
    val pass: String? = null,
)
