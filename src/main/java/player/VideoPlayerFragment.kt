package player

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.fragment.app.Fragment

/**
 * Plays the video at the URL full size. Built by VideoPlayerParams.
 */
class VideoPlayerFragment(val url: String) : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        VideoView(inflater.context).apply {
            setVideoURI(Uri.parse(url))
            start()
        }
}
