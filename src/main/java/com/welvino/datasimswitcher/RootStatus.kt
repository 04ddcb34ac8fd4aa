/*
 * Three root-check states: still checking, granted, or denied.
 */
package com.welvino.datasimswitcher

sealed interface RootStatus {
    data object Checking : RootStatus
    data object Granted : RootStatus
    data object Denied : RootStatus
}
