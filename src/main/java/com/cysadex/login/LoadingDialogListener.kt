package com.cysadex.login

/**
 * handleForgotPasswordUI calls showLoadingDialog after it sends the self-prov request.
 */
interface LoadingDialogListener {
    /**
     * Show the loading dialog.
     */
    fun showLoadingDialog()

    /**
     * Hide the loading dialog
     */
    fun hideLoadingDialog()
}
