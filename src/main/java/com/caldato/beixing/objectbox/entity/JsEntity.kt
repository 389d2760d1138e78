package com.caldato.beixing.objectbox.entity

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.annotation.Index
import io.objectbox.annotation.Unique

/**
 * A value the page stored under a key. MyObjectBox, JsEntity_ and JsEntityCursor describe it; the
 * store builds it with the no-arg constructor that the defaults give.
 */
@Entity
data class JsEntity(
    @Id var id: Long = 0,
    @Index @Unique var key: String? = null,
    var value: String? = null
)
