package io.sentry.android.okhttp

class CallEvent
