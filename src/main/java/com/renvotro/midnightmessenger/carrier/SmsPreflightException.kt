package com.renvotro.midnightmessenger.carrier

/** Carries an in-app preflight [problem] as an exception. */
class SmsPreflightException(val problem: SmsSendProblem) : IllegalStateException(problem.name)
