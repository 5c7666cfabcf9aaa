/*
 * Same fields as the pause request, plus a version name string.
 */
package com.midaza.dottoolclient.model

data class StopDotTaskDto(
    val id: String,    // 采集任务id
    val userId: String,    // 任务接收人id
    val versionName: String    // 版本号
)
