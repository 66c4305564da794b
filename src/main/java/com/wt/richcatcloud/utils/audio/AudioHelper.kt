/*
 * Wraps a WlMedia instance as an audio-only player and forwards its playback events to one
 * optional IAudioPlayerListener. The player is created and configured in init, which is why every
 * other method can force-unwrap wlMedia. Playback goes through setMusicUrl and then onStartMusic,
 * which prepares the source. The onPrepared callback records the duration and starts playback
 * itself. Time callbacks keep mCurtPosition current, and removeMusicListener detaches the listener
 * so that later events are dropped.
 */
package com.wt.richcatcloud.utils.audio

import com.ywl5320.wlmedia.WlMedia
import com.ywl5320.wlmedia.enums.WlComplete
import com.ywl5320.wlmedia.enums.WlPlayModel
import com.ywl5320.wlmedia.listener.WlOnMediaInfoListener

class AudioHelper : WlOnMediaInfoListener{
    var wlMedia: WlMedia? = null
    var mCurtDuration : Long = 0
    var mMusicUrl : String = ""
    var mCurtPosition : Long = 0
    var mPlayerListener : IAudioPlayerListener? = null

    init {
        initMusicPlayer()
    }

    fun initMusicPlayer(){
        wlMedia = WlMedia()
        wlMedia!!.setPlayModel(WlPlayModel.PLAYMODEL_ONLY_AUDIO)
        wlMedia!!.setUseSoundTouch(true)
        // Registering this object as the listener routes every media callback through the
        // overrides below.
        wlMedia!!.setOnMediaInfoListener(this)
    }

    fun setMusicPlayerListener (listener : IAudioPlayerListener ) {
        this.mPlayerListener = listener
    }

    fun setMusicUrl(musicUrl: String){
        mMusicUrl = musicUrl
        wlMedia!!.setSource(musicUrl)
    }

    fun getDuration() : Int{
        return wlMedia!!.getDuration().toInt()
    }

    fun isPlaying():Boolean {
        return wlMedia!!.isPlaying()
    }

    fun isPause():Boolean {
        return wlMedia!!.isPause()
    }

    //===========================操作定制===========================
    public fun onStartMusic() {
        // This call only prepares the source; playback begins when the onPrepared callback calls
        // start.
        wlMedia!!.prepared()
    }

    public fun onNextMusic(){
        wlMedia!!.next()
    }
    public fun onResumeMusic() {
        wlMedia!!.resume()
    }

    public fun onPauseMusic() {
        wlMedia!!.pause()
    }

    public fun onStopMusic() {
        wlMedia!!.stop()
    }

    public fun onRelease() {
        wlMedia!!.release()
    }
    //===========================操作定制===========================

    fun seekTo(seekTime : Double) {
        wlMedia!!.seek(seekTime)
    }

    fun getSpeed() : Double {
        return wlMedia!!.getSpeed()
    }

    // 设置音视频变速
    fun setSpeed(speed: Double){
        wlMedia!!.setSpeed( speed )
    }

    //=====================================播放监听====================================
    override fun onPrepared() {

        // getDuration truncates the player's duration to an Int before scaling. For example, 125.7
        // becomes 125 and then 125000.
        mCurtDuration = (getDuration() * 1000).toLong()
        wlMedia!!.start()
        mPlayerListener?.onPrepared()
    }

    override fun onError(code: Int, msg: String?) {
        mPlayerListener?.onError(code, msg)
    }

    override fun onComplete(type: WlComplete?, msg: String?) {
        mPlayerListener?.onComplete(type, msg)
    }

    override fun onTimeInfo(currentTime: Double, bufferTime: Double) {
        // Truncates toward zero, so a reported 42.9 is stored as 42.
        mCurtPosition = currentTime.toLong()
        mPlayerListener?.onTimeInfo(currentTime, bufferTime)
    }

    override fun onSeekFinish() {
        mPlayerListener?.onSeekFinish()
    }

    override fun onLoopPlay(loopCount: Int) {
        mPlayerListener?.onLoopPlay(loopCount)
    }

    override fun onLoad(load: Boolean) {
        mPlayerListener?.onLoad(load)
    }

    override fun onPause(pause: Boolean) {
        mPlayerListener?.onPause(pause)
    }
    //=====================================播放监听====================================
    fun removeMusicListener(){
        // Later events still reach the overrides but are dropped by their null-safe listener
        // calls.
        mPlayerListener = null
    }

    //=======================其他方法=================================
    override fun decryptBuffer(encryptBuffer: ByteArray?): ByteArray {
        return ByteArray(0)
    }

    override fun readBuffer(readSize: Int): ByteArray {
        return ByteArray(0)
    }
    //=======================其他方法=================================



}
