package app.async

import kotlin.random.Random

private const val CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"

/** Letters and digits only, so the result can be used as an identifier after a leading letter. */
fun String.Companion.randomString(length: Int): String =
    (1..length).map { CHARS[Random.nextInt(CHARS.length)] }.joinToString("")
