/*
 * Lists five installation states: initializing, installing, failed, successful and unknown.
 */
package com.vallezo.informer.installer

enum class InstallationStatus {
    INITIALIZING,
    FAILED,
    INSTALLING,
    SUCCESSFUL,
    UNKNOWN,
}
