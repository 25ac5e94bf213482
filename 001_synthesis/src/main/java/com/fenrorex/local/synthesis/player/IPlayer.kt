package com.fenrorex.local.synthesis.player

import com.fenrorex.universal.player.IPlayerCallback

/**
 * Description: 播放器接口
 */
interface IPlayer {

    /**
     * 开始播放
     */
    fun startPlay()

    /**
     * 申请播放音频
     */
    fun writeAudio(data: AudioData)

    /**
     * 停止播放
     */
    fun stopPlay()

    /**
     * 清除所有内容。
     */
    fun cleanPlay()

    /**
     * 停止所有播放, 并且释放资源
     */
    fun destroy()

    /**
     * 播放监听。
     */
    fun callback(callback: IPlayerCallback)
}
