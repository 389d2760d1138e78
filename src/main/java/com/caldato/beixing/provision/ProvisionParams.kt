package com.caldato.beixing.provision

/**
 * A simple data class containing the needed information to start provisioning.
 */
data class ProvisionParams(
    val ssid: String,
    val password: String,
    val userToken: String,
    val userId: String,
    val claiming: Boolean,
    // 灯的mesh id
    var meshId: Int? = null,
    // sa资料
    var ssidSA: String? = null,
    var passwordSA: String? = null,
    var random: Long? = null,
    var isBox: Boolean = false,
    var userName: String = "",
    var refreshToken: String = "",
)
