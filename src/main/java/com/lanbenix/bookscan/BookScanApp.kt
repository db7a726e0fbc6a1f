/*
 * Keeps app-wide objects: a lazily opened database and a language pack manager that runs its work
 * on one shared coroutine scope, plus a static handle set in onCreate.
 */
package com.lanbenix.bookscan

import android.app.Application
import com.lanbenix.bookscan.data.db.AppDatabase
import com.lanbenix.bookscan.util.LanguagePackManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

class BookScanApp : Application() {

    val database: AppDatabase by lazy { AppDatabase.getInstance(this) }
    /**
     * SupervisorJob lets one child coroutine fail without cancelling the scope's other children.
     */
    val appScope = CoroutineScope(SupervisorJob())
    val langPackManager: LanguagePackManager by lazy { LanguagePackManager(this, appScope) }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        private lateinit var instance: BookScanApp
        /**
         * Throws if called before onCreate has stored the instance.
         */
        fun getInstance(): BookScanApp = instance
    }
}
