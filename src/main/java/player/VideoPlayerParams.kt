package player

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory

/**
 * Builds the video player fragment with the URL of the video to play, also when the fragment
 * manager recreates it.
 */
class VideoPlayerParams(private val url: String) : FragmentFactory() {

    override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
        if (className == VideoPlayerFragment::class.java.name) VideoPlayerFragment(url)
        else super.instantiate(classLoader, className)
}
