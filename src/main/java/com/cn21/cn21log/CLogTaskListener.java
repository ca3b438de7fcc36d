package com.cn21.cn21log;

/**
 * Type of the objects that own a CLogAsyncTask (see AbstractCLogTask).
 */
interface CLogTaskListener {
}
