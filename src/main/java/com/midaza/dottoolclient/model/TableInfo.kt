package com.midaza.dottoolclient.model

/**
 * state uses the same participant codes as DotTaskModel.uState; count is a String, so parse it
 * before any arithmetic.
 */
data class TableInfo(
    val id: String,            // 标线采集任务ID
    val mapId: String,         // 地图ID
    val bdId: String,          // 楼ID
    val name: String,          // 标线采集任务名称
    val date_Time: String,     // 创建时间
    val tempdotName: String,   // top层级版本号
    val username: String,      // 用户名
    val participantId: String, // 参与者ID userId
    val state: Int,            // 参与者状态 1、初始化 2、等待加入中 3-被管理员拒绝 4-被管理员拉出任务 5、加入任务
    val count: String
)
