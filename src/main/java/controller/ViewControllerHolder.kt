package controller

import core.sdk.shared.base.tracking.AdProgressHandler

/**
 * What the SDK installs in SdkHolder: the controller of the ad being shown.
 */
interface ViewControllerHolder {
    val viewController: ViewController?
}

interface ViewController {
    fun adProgressHandler(): AdProgressHandler?
}
