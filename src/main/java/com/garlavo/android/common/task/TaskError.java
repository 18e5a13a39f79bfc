/*
 * The three failure kinds a task can report.
 */
package com.garlavo.android.common.task;

/**
 * Why a task ended without a result.
 */
public enum TaskError {
    DATA_NOT_FOUND, CONNECTION_ERROR, DATA_PARSE_ERROR
}
