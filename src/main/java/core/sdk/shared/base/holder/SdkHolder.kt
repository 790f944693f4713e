package core.sdk.shared.base.holder

/**
 * Holds what the SDK installs for its screens; null while no SDK has installed anything.
 */
object SdkHolder {
    @Volatile
    var appContextHolder: Any? = null
}
