package com.evvolia.callforge.data

/**
 * Which calls the consent prompt is offered for.
 */
enum class PromptScope {
    ALL_CALLS,
    BUSINESS_ONLY,
    UNKNOWN_PLUS_BUSINESS,
}
