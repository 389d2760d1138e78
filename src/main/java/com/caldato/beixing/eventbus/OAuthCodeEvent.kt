package com.caldato.beixing.eventbus

/**
 * The authorization code that the third-party login redirect carried.
 */
class OAuthCodeEvent(val code: String)
