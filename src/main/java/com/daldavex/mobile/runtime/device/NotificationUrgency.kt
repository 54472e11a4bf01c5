/*
 * Urgency levels for a notification; NotificationService.post defaults to DEFAULT.
 */
package com.daldavex.mobile.runtime.device

enum class NotificationUrgency { LOW, DEFAULT, HIGH }
