/*
 * Task list rows are either a titled header with a count or one backend task.
 */
package com.evvolia.callforge.ui

import com.evvolia.callforge.net.BackendApi

sealed class TaskRow {
    data class Header(val title: String, val count: Int) : TaskRow()
    data class Item(val task: BackendApi.TaskItem) : TaskRow()
}
