package com.midaza.dottoolclient.model

/**
 * tState and uRole are mutable yet part of equals and hashCode, so changing them breaks lookups in
 * hashed collections.
 */
data class DotTaskModel(
    val id: Int,                 // 标线采集任务id
    val userId: String,          // 任务接收人id
    val mapId: String,           // 地图id
    val bdId: String,            // 楼id
    val name: String,            // 任务名
    var tState: Int,             // 任务状态
    val createTime: String,      // 创建时间
    var uRole: Int,              // 请求用户参与者角色0-普通用户1-管理者
    val uState: Int              // 参与者状态1、初始化 2、等待加入中 3-被管理员拒绝 4-被管理员拉出任务 5、加入任务
)
