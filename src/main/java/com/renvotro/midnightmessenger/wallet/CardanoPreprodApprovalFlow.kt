/*
 * Runs a one-way payment sequence through its stages and hands each step's work to a Port. Callers
 * must call prepare, then authorize with the exact value prepare returned, then send, and begin
 * rejects any call made out of that order. Any failure closes the flow, and so does every send,
 * and closing also closes the port. The current check passed to the port lets long port calls
 * notice a close or a withdrawn permission.
 */
package com.renvotro.midnightmessenger.wallet

import java.util.concurrent.atomic.AtomicBoolean

internal class CardanoPreprodApprovalFlow<A : Any, R>(
    private val port: Port<A, R>,
    private val allowed: () -> Boolean
) : AutoCloseable {

    interface Port<A : Any, R> : AutoCloseable {
        fun prepare(current: () -> Boolean): A
        fun authorize(approval: A, current: () -> Boolean): R
        fun submit(current: () -> Boolean): R
    }

    enum class Stage {
        REVIEW,
        PREPARING,
        APPROVAL,
        AUTHORIZING,
        READY,
        SUBMITTING,
        CLOSED
    }

    private val closed = AtomicBoolean(false)
    private var stage = Stage.REVIEW
    private var approval: A? = null

    @Synchronized
    fun stage(): Stage = if (closed.get()) Stage.CLOSED else stage

    /**
     * Reads closed both before and after allowed, so a close that races with that callback still
     * yields false.
     */
    private fun current(): Boolean = !closed.get() && allowed() && !closed.get()

    fun prepare(): A {
        begin(Stage.REVIEW, Stage.PREPARING)
        try {
            check(current())
            val prepared = port.prepare(::current)
            synchronized(this) {
                check(current())
                approval = prepared
                stage = Stage.APPROVAL
            }
            return prepared
        } catch (error: Throwable) {
            close()
            throw error
        }
    }

    fun authorize(value: A): R {
        begin(Stage.APPROVAL, Stage.AUTHORIZING)
        try {
            synchronized(this) {
                // Only the very instance that prepare returned is accepted, and it is cleared
                // before the port runs.
                check(approval === value)
                approval = null
            }
            check(current())
            val result = port.authorize(value, ::current)
            synchronized(this) {
                check(current())
                stage = Stage.READY
            }
            return result
        } catch (error: Throwable) {
            close()
            throw error
        }
    }

    fun send(): R {
        begin(Stage.READY, Stage.SUBMITTING)
        try {
            check(current())
            return port.submit(::current)
        } finally {
            // send is single-shot: whether it succeeds or fails, the flow closes afterwards.
            close()
        }
    }

    @Synchronized
    private fun begin(expected: Stage, next: Stage) {
        check(!closed.get() && stage == expected) { "Payment action unavailable" }
        stage = next
    }

    override fun close() {
        // compareAndSet makes close idempotent, so port.close runs at most once even when failure
        // paths call close again.
        if (!closed.compareAndSet(false, true)) return
        try {
            port.close()
        } finally {
            synchronized(this) {
                approval = null
                stage = Stage.CLOSED
            }
        }
    }

    override fun toString(): String = "CardanoPreprodApprovalFlow(redacted)"
}
