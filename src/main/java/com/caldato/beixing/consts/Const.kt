/*
 * Gathers compile-time string keys, integer status codes and name strings in one singleton object,
 * so that code reading or writing keyed data can share one spelling for each name. Every member is
 * a const val, so uses are inlined at compile time, and changing a value means rebuilding every
 * module that refers to it. Key values do not always follow the constant names: some are
 * snake_case or all lowercase, so check the value itself rather than guessing it from the name.
 */
package com.caldato.beixing.consts

/**
 * Collections of keys, values and flags for common usage.
 */
object Const {
    const val KeyToken = "token"
    const val KeyCallback = "callback"
    const val KeyUserToken = "userToken"
    const val KeyPop = "pop"
    const val KeyUdpAddress = "udpAddress"
    const val KeyUrl = "url"
    const val KeyCustomerId = "customerId"
    /**
     * These values are lowercase with no separator and match the fields read by UserLoginResult
     * and UserExtendSessionResult, while UserOAuthTokenResult reads id_token, access_token and
     * refresh_token instead.
     */
    const val KeyIdToken = "idtoken"
    const val KeyAccessToken = "accesstoken"
    const val KeyRefreshToken = "refreshtoken"
    const val KeyProperties = "properties"
    const val KeyCountry = "country"
    const val KeyOauthTokenUrl = "oauthTokenUrl"
    const val KeyOauthClientID = "oauthClientID"
    const val KeyOauthRedirectUrl = "oauthRedirectUrl"
    const val KeyAppVersionCode = "appVersionCode"
    const val KeyAppVersionName = "appVersionName"
    const val KeyName = "name"
    const val KeyKey = "key"

    const val KeyUserId = "userId"
    const val KeyPasswordSA = "passwordSA"
    const val KeySsidSA = "ssidSA"
    const val KeyPassword = "password"
    const val KeyHeaders = "headers"
    const val KeyValues = "values"
    const val KeyMethod = "method"
    const val KeyData = "data"
    const val KeyKeys = "keys"
    const val KeyResults = "results"
    const val KeyStopped = "stopped"
    const val KeyStatus = "status"
    const val KeyMessage = "message"
    const val KeyBaseUrl = "baseUrl"
    const val KeyParentNode = "parentNode"
    const val KeyChildNode = "childNode"
    const val KeyResult = "result"
    const val KeyNodeId = "nodeId"
    const val KeyPropertyCount = "propertyCount"
    const val KeyIdentifier = "identifier"
    const val KeyValue = "value"
    /**
     * Unlike its camelCase neighbours, this value is user_name, the same field name that
     * UserFetchesDetailsResult reads.
     */
    const val KeyUserName = "user_name"
    const val KeyLitemesh = "litemesh"
    const val KeyType = "type"
    const val KeyBody = "body"
    const val KeyIsBox = "isBox"
    const val KeyRSSI = "rssi"
    const val KeyRandom = "random"
    const val KeyAddress = "address"
    const val KeyIP = "ip"
    const val KeyPort = "port"
    const val KeySSID = "ssid"
    const val KeyBSSID = "bssid"
    const val KeySecurityType = "securityType"
    const val KeyRequest = "request"
    const val KeyGateway = "gateway"
    const val KeyNewToken = "newToken"
    const val KeyIsOAuthLogin = "isOAuthLogin"
    const val KeyClaiming = "claiming"

    /**
     * From here, flag values carry an "is" prefix even where the constant name lacks it; for
     * example, KeyWifiEnabled holds isWifiEnabled.
     */
    const val KeyWifiEnabled = "isWifiEnabled"
    const val KeyLocationEnabled = "isLocationEnabled"
    const val KeyBluetoothEnabled = "isBluetoothEnabled"
    const val KeyNotificationEnable = "isNotificationEnabled"
    const val KeyGoogleServicesAvailable = "isGoogleServicesAvailable"
    const val KeyDeviceVersion = "deviceVersion"
    const val KeyDeviceType = "deviceType"
    const val KeyDeviceCode = "deviceCode"
    const val KeyDeviceExtraCode = "deviceExtraCode"
    const val KeyIs5G = "is5G"
    const val KeyMeshId = "meshId"
    const val KeyIsOpen = "isOpen"
    const val KeyPlatform = "platform"
    const val KeyOS = "os"
    const val KeyOSVersion = "osVersion"
    const val KeyLanguage = "language"
    const val KeyDeviceName = "deviceName"
    const val KeyDeviceReserve0 = "deviceReserve0"
    const val KeyDeviceReserve1 = "deviceReserve1"
    const val KeyHRange = "hRange"
    const val KeySRange = "sRange"
    const val KeyBRange = "bRange"
    const val KeyEnabled = "enabled"
    const val KeyCode = "code"
    const val KeyZeroConfig = "zeroConfig"

    /**
     * Most failure codes from 1000 to 1300 have a counterpart exactly 1000 higher:
     * StatusMeshSentFailed 1010 pairs with StatusMeshSent 2010, and StatusBindFailed 1300 pairs
     * with StatusBound 2300. Codes 1200, 1201 and 1205 to 1207 have none.
     */
    const val StatusOK = 200
    const val StatusFailed = 600
    const val StatusClaimingFailed = 1000
    const val StatusMeshSentFailed = 1010
    const val StatusBoxSentFailed = 1020
    const val StatusGetNodeIdFailed = 1100
    const val StatusProvisioningFailed = 1200
    const val StatusCreateSessionFailed = 1201
    const val StatusWifiConfigFailed = 1202
    const val StatusWifiConfigApplyFailed = 1203
    const val StatusProvisioningAuthFailed = 1204
    const val StatusProvisioningNetworkNotFound = 1205
    const val StatusProvisioningDeviceDisconnected = 1206
    const val StatusProvisioningUnknown = 1207
    const val StatusBindFailed = 1300
    const val StatusClaimingStart = 2000
    const val StatusClaimingSuccess = 2005
    const val StatusMeshSent = 2010
    const val StatusBoxSent = 2020
    const val StatusGotNodeId = 2100
    const val StatusWifiConfigSent = 2202
    const val StatusWifiConfigApplied = 2203
    const val StatusDeviceProvisioningSuccess = 2204
    const val StatusBound = 2300

    /**
     * The separators differ: rmaker_claim uses an underscore and rainmaker-litemesh a hyphen, so
     * these values must be copied exactly.
     */
    const val HandlerRmClaim = "rmaker_claim"
    const val HandlerRmLitemesh = "rainmaker-litemesh"
    const val HandlerRmUserMapping = "cloud_user_assoc"

    const val WebApi = "RainMaker"
    const val HandlerUserToken = "user_token"

    /**
     * These values are lowercase provider names, while RmConstants writes identity_provider=GitHub
     * and Google capitalised in its authorize URLs.
     */
    const val OAuthGitHubType = "github"
    const val OAuthGoogleType = "google"
    const val SettingsWifi = "wifi"
    const val SettingsLocation = "location"
    const val SettingsBluetooth = "bluetooth"
    const val SettingsNotification = "notification"
}
