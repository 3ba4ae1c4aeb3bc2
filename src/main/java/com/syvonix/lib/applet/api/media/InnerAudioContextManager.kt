/*
 * Keeps the audio players of one activity in a list and forwards each control call to the player
 * whose id matches. Calls naming an id with no player do nothing. Creating a context first
 * destroys and removes any player with the same id, so each id maps to at most one player.
 */
package com.syvonix.lib.applet.api.media

import com.syvonix.lib.applet.main.FinAppHomeActivity

class InnerAudioContextManager(private val activity: FinAppHomeActivity) {

    private val innerAudioContexts by lazy { mutableListOf<InnerAudioPlayer>() }

    fun createContext(id: String, src: String, startTime: Int, autoPlay: Boolean, loop: Boolean, volume: Float, playbackRate: Float) {
        // Each old player is destroyed before it is removed, so its MediaPlayer is released and
        // its progress tick cancelled instead of being left running.
        innerAudioContexts.filter { it.getId() == id }.forEach { it.destroy() }
        innerAudioContexts.removeAll { it.getId() == id }
        innerAudioContexts.add(InnerAudioPlayer(activity, id, src, startTime, autoPlay, loop, volume, playbackRate))
    }

    fun updateContext(id: String, src: String, startTime: Int, autoPlay: Boolean, loop: Boolean, volume: Float, playbackRate: Float) {
        innerAudioContexts.find { it.getId() == id }?.play(src, startTime, autoPlay, loop, volume, playbackRate)
    }

    fun pauseAll() {
        innerAudioContexts.forEach {
            it.pause()
        }
    }

    fun stopContext(id: String) {
        innerAudioContexts.find { it.getId() == id }?.stop()
    }

    fun pauseContext(id: String) {
        innerAudioContexts.find { it.getId() == id }?.pause()
    }

    fun seekContext(id: String, position: Int) {
        innerAudioContexts.find { it.getId() == id }?.seek(position)
    }

    fun destroyContext(id: String) {
        // The entry leaves the list only after destroy has released it.
        innerAudioContexts.find { it.getId() == id }?.let {
            it.destroy()
            innerAudioContexts.remove(it)
        }
    }
}
