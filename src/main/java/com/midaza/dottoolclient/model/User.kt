package com.midaza.dottoolclient.model

data class User(
    val id: String,
    val tel: String,
    var userName: String,
    val state: String,
    val datetime: Long
) {

    /**
     * Only id and tel count; userName may change without changing equality or hash, so set entries
     * stay findable.
     */
    override fun equals(other: Any?): Boolean {
        return other != null && other is User && id == other.id && tel == other.tel
    }

    // Only the fields compared in equals take part, so equal users hash alike.
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + tel.hashCode()
        return result
    }
}
