package com.fenvarel.myboiler

/**
 * Callbacks of the dialogs in DialogHelper; the context that shows them implements it.
 */
interface DialogListener {
    fun sendGSms()
    fun addPhone(phone: String)
    fun requestPermission()
}
