/*
 * Carries a task id and receiver id, both held as strings.
 */
package com.midaza.dottoolclient.model

data class PauseDotTaskDto(
    val id: String,    // 采集任务id
    val userId: String     // 采集任务接收人
)
