package app.automation.tasks

/** The spec of the slot pipeline: the preference keys that a caller follows, in order. */
internal class LicenseStore(internal val keys: List<String>)
