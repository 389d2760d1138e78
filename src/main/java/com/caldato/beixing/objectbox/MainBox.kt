/*
 * Keeps one process-wide ObjectBox store, created by init from an Android context.
 */
package com.caldato.beixing.objectbox

import android.content.Context
import com.caldato.beixing.objectbox.entity.MyObjectBox
import io.objectbox.BoxStore

object MainBox {
    /**
     * Reading before init throws UninitializedPropertyAccessException.
     */
    lateinit var boxStore: BoxStore
        private set

    fun init(context: Context) {
        boxStore = MyObjectBox.builder()
            .androidContext(context)
            .build()
    }
}
