/*
 * Runs refreshPage for each emitted page, and collectLatest cancels the previous page's work when
 * the page changes.
 */
package de.renbebex.app

import kotlinx.coroutines.flow.collectLatest

suspend fun MainActivity.collectCurrentPage() {
    currentPage.collectLatest { refreshPage(it) }
}
