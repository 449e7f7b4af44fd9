/*
 * Looks up particle definitions by file id, first in ParticleType's shared LRU cache and otherwise
 * in file group 1 of the provider set by initialize. initialize must be called first, because
 * listParticle dereferences that provider with !!.
 */
package com.allabex.game.runetek5.config.particle

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.IntNode
import com.allabex.game.runetek5.cache.node.IterableNodeMap
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

object ParticleTypeList {

    @JvmField
    var PARTICLE_INDEX: Js5ResourceProvider? = null


    @JvmStatic
    fun initialize(particleProvider: Js5ResourceProvider) {
        this.PARTICLE_INDEX = particleProvider
    }


    @JvmStatic fun listParticle(particleFileId: Int): ParticleType {
        var particletype = ParticleType.particleCache[particleFileId.toLong()] as ParticleType?
        if (particletype == null) {



            val data = PARTICLE_INDEX!!.getFile(1, particleFileId)
            particletype = ParticleType()
            particletype.partileFileId = particleFileId
            // A missing file still gives a definition built only from defaults and the values
            // setDefaults derives.
            if (data != null) {
                particletype.decode(Packet(data))
            }
            particletype.setDefaults()
            // A definition with handling type 2 is registered once per file id: the map links the
            // file id to the current slot number, and the definition goes into that slot of
            // particleTypes before the counter advances.
            if (particletype.particleHandlingType == 2 && ParticleType.particleTypeCache[particleFileId] == null) {
                (ParticleType.particleTypeCache as IterableNodeMap<IntNode>).put(IntNode(ParticleType.particleType), particleFileId)
                ParticleType.particleTypes[ParticleType.particleType++] = particletype

            }


            // Every newly built definition is cached, including one with no file data, so the
            // provider is not read again for that id while the entry stays cached.
            ParticleType.particleCache.put(particletype, particleFileId.toLong())
        }
        return particletype!!
    }

}
