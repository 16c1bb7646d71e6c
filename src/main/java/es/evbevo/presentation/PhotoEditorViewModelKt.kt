package es.evbevo.presentation

import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * get() blocks, so it runs on IO instead of the caller's thread.
 */
suspend fun <T> ListenableFuture<T>.awaitResult(): T = withContext(Dispatchers.IO) { get() }
