package com.renvotro.midnightmessenger.signal

/**
 * The directory search state as a small state machine: what is typed, what is picked, and how far
 * down the results the reader has paged.
 *
 * [generation] keeps late answers from landing on newer terms: every term change bumps it, and a
 * delivery stamped with an older generation is dropped.
 */
data class DirectorySearch(
    val query: String = "",
    val category: String? = null,
    val generation: Int = 0,
    val results: List<DirectoryCommunity> = emptyList(),
    val nextPage: Int = 0,
    val more: Boolean = false,
    val loading: Boolean = false,
    /** The directory is not offered by the host. */
    val unavailable: Boolean = false,
    val error: String? = null,
) {
    val active: Boolean get() = query.isNotBlank() || category != null

    /** A term changed (typed or picked). Always a fresh search: new generation, first page. */
    fun withTerms(newQuery: String, newCategory: String?): DirectorySearch {
        // Example: "  @night  " becomes "night"; only one leading @ is dropped, and the result is
        // capped at 64 characters.
        val q = newQuery.trim().removePrefix("@").take(64)
        // Compared after normalizing, so typing "@night" over "night" keeps the generation and an
        // answer in flight still lands.
        if (q == this.query && newCategory == this.category) return this
        // Built from defaults, not copied: results, paging, errors and unavailable all reset.
        // Clearing both terms leaves it idle, not loading.
        return DirectorySearch(
            query = q,
            category = newCategory,
            generation = generation + 1,
            loading = q.isNotBlank() || newCategory != null,
        )
    }

    /** The next page — only when there is one and nothing is loading. */
    fun requestMore(): DirectorySearch? =
        if (more && !loading && active) copy(loading = true, error = null) else null

    /** An answer landed. Dropped if it belongs to an older generation. */
    fun accept(forGeneration: Int, page: DirectoryPage): DirectorySearch {
        if (forGeneration != generation) return this
        val seen = results.mapTo(HashSet()) { it.id }
        // An empty page ends paging even when it reports more; seen.add also drops repeats inside
        // one page.
        return copy(
            results = results + page.results.filter { seen.add(it.id) },
            nextPage = page.page + 1,
            more = page.more && page.results.isNotEmpty(),
            loading = false,
            unavailable = false,
            error = null,
        )
    }

    /** The directory is not offered here. */
    fun notOffered(forGeneration: Int): DirectorySearch =
        if (forGeneration != generation) this else copy(loading = false, unavailable = true, more = false)

    /** Any other failure. */
    fun failed(forGeneration: Int, message: String): DirectorySearch =
        if (forGeneration != generation) this else copy(loading = false, error = message)
}
