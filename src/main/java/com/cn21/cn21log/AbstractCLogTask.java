/*
 * Base for task listeners that hold a CLogAsyncTask in a protected field.
 */
package com.cn21.cn21log;

public abstract class AbstractCLogTask implements CLogTaskListener{

    protected CLogAsyncTask task;

}
