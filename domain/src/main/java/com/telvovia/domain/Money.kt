package com.telvovia.domain

/** An amount in cents. */
data class Money(val value: Long)
