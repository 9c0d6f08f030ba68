package guru.ads.fusion.utils

/**
 * Thrown when an IronSource adapter of another mediation is present beside the IronSource
 * aggregator.
 */
class IronSourceAdapterConflictException : IllegalStateException("IronSource adapter conflicts with the IronSource aggregator")
