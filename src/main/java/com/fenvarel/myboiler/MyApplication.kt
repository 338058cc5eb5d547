/*
 * Stores the application object in a companion field during onCreate so getInstance can return it
 * from anywhere; calling getInstance before onCreate throws, because the lateinit field is unset.
 */
package com.fenvarel.myboiler

import android.app.Application

class MyApplication : Application() {
    // region Fields, Properties
    companion object {
        private lateinit var instance: MyApplication

        private fun setInstance(application: MyApplication) {
            instance = application
        }

        fun getInstance(): MyApplication {
            return instance
        }
    }
    // endregion

    // region Override methods
    override fun onCreate() {
        super.onCreate()
        setInstance(this)
    }
    // endregion
}
