/*
 * Declares an empty user type with no state or behaviour.
 */
package com.espressif.rainmaker.lib.model.user

class User
