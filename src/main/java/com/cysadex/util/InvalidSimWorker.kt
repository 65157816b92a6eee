/*
 * Runs the periodic SIM check: reads the stored MCC/MNC list and, when InvalidSimHelper finds no
 * approved SIM, queues the logout that waits for any meeting or call to finish.
 */
package com.cysadex.util

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.cysadex.common.Constants
import com.cysadex.global.App
import com.cysadex.log.Logger

class InvalidSimWorker(context: Context, workerParams: WorkerParameters)
    : Worker(context, workerParams) {

    override fun doWork(): Result {
        val log = Logger(InvalidSimWorker::class.java)
        val engContx = App.engineContextInterface
        log.i("SimCheck timer elapsed, checking user's SIM card against approved MCC/MNC values")

        // Get plus-separated list of MCC/MNC values
        val mashupMccMncValues = Constants.getString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MccMncValues")
        if (!mashupMccMncValues.isNullOrEmpty()) {
            // For example, "31026+310410" becomes ["31026", "310410"].
            val mashupMccMncValuesList = mashupMccMncValues.split("+")

            if (!InvalidSimHelper.isSimSupported(engContx!!, mashupMccMncValuesList)) {
                InvalidSimHelper.enqueueLogoutAction(engContx)
            }
        }

        // Success is returned even when the check is skipped or fails, so the periodic schedule
        // keeps running.
        return Result.success()
    }
}
