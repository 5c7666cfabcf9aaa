package com.midaza.dottoolclient.model

/**
 * Dot任务实体对象
 */
data class DotTaskDetailsModel(
    val tableinfo: List<TableInfo>,
    val userinfo: List<User>
)
