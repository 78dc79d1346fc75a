package com.taldeno.venues.jobs

import com.birbit.android.jobqueue.Job
import com.birbit.android.jobqueue.JobManager
import com.birbit.android.jobqueue.Params
import com.birbit.android.jobqueue.RetryConstraint
import com.taldeno.venues.rest.PEService
import javax.inject.Inject

/**
 * The JobManager injects peService and jobManager before a job runs. A job that throws is
 * cancelled, not retried.
 */
abstract class BaseJob(params: Params) : Job(params) {

    object JobPriority {
        const val HIGH = 1000
        const val MEDIUM = 500
    }

    @Inject
    lateinit var peService: PEService

    @Inject
    lateinit var jobManager: JobManager

    override fun shouldReRunOnThrowable(throwable: Throwable, runCount: Int, maxRunCount: Int): RetryConstraint =
        RetryConstraint.CANCEL
}
