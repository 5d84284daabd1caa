/*
 * Fetches from a TypedProvider using a type argument instead of a Class.
 */
package unnamed

/**
 * Reified T supplies its Class object at each inlined call site.
 */
inline fun <reified T> resolve(provider: TypedProvider) =
    provider.get(T::class.java)
