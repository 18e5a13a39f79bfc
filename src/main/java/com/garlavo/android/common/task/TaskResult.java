/*
 * Holds a result with a null error, or a null result with an error. The result constructor chooses
 * which by checking the result for null.
 */
package com.garlavo.android.common.task;

/**
 * The outcome of a task: its result, or the error that stopped it.
 */
public class TaskResult<T> {

    public final T result;
    public final TaskError error;

    /**
     * @param result the result; null means that no data was found.
     */
    public TaskResult(T result) {
        this.result = result;
        // A null result therefore never comes with a null error.
        this.error = result == null ? TaskError.DATA_NOT_FOUND : null;
    }

    public TaskResult(TaskError error) {
        this.result = null;
        this.error = error;
    }
}
