// Stand-in for the maker's player interface.
package com.fenrorex.universal.player

interface IPlayer {

    fun startPlay()

    fun writeAudio(data: AudioData)

    fun stopPlay()

    fun destroy()

    fun callback(callback: IPlayerCallback)
}
