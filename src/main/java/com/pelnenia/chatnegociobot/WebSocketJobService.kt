package com.pelnenia.chatnegociobot

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat

class WebSocketJobService : JobService() {
    override fun onStartJob(params: JobParameters?): Boolean {
        Log.d("WebSocketJobService", "Job started")
        val serviceIntent = Intent(this, WebSocketService::class.java)
        ContextCompat.startForegroundService(this, serviceIntent)
        // The service runs on its own, so the job is finished when this call returns.
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        Log.d("WebSocketJobService", "Job stopped")
        // Returning true asks the scheduler to reschedule the job after it is stopped.
        return true
    }
}
