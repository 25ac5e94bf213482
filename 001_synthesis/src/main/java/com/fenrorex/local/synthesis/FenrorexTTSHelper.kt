/*
 * Keeps one LocalSynthesis per langId, built from the configs passed to init, and hands them to
 * the synthesis facade. An atomic flag marks a build in progress. A concurrent init is dropped,
 * and both lookups return null until the build ends.
 */
package com.fenrorex.local.synthesis

import android.content.Context
import android.os.Build

import androidx.annotation.RequiresApi

import java.util.concurrent.atomic.AtomicBoolean

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
object FenrorexTTSHelper {
    private var mSynthesis = mutableMapOf<Int, LocalSynthesis>()
    private var mConfigs : List<TTSConfig>? = null
    private val isInitializing = AtomicBoolean(false)

    fun init(context: Context, configs: List<TTSConfig>){
        mConfigs = configs
        initSynthesis(context, configs)
    }

    internal fun getConfigs() = mConfigs

    private fun initSynthesis(context: Context, configs: List<TTSConfig>){
        // The map is never cleared, so engines for langIds missing from a later config list stay
        // in it.
        if (isInitializing.compareAndSet(false, true)) {
            if(configs.isNotEmpty()){
                for(config in configs){
                    val synthesis = LocalSynthesis(context, config)
                    // A repeated langId replaces the earlier engine, which is destroyed.
                    mSynthesis.put(config.langId,synthesis)?.destroy()
                }
            }
            isInitializing.set(false)
        }
    }

    internal fun getSynthesis(): Map<Int, LocalSynthesis>?{
        return if(isInitializing.get()) null else mSynthesis
    }

    internal fun getSynthesis(langId: Int): LocalSynthesis?{
        return if(isInitializing.get()) null else mSynthesis[langId]
    }

    fun destroy(){
        // Unlike the lookups, this ignores the initializing flag and leaves the destroyed engines
        // in the map.
        for(entry in mSynthesis){
            entry.value.destroy()
        }
    }
}
