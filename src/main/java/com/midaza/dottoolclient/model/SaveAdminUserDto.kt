/*
 * Pairs a task id with a receiver user id, both strings.
 */
package com.midaza.dottoolclient.model

data class SaveAdminUserDto(
    val id: String,    // 采集任务id
    val userId: String     // 任务接收人id
)
