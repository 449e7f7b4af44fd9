/*
 * Exposes Resource.helvetica14Font as a static read-write property whose getter and setter go
 * straight through, so both names share one font.
 */
package unnamed

import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.graphics.font.HelveticaFont
import kotlin.jvm.JvmStatic

/** The world map's 14 pt Helvetica; it is [Resource.helvetica14Font]. */
public object WorldMapHelvetica14 {
    @JvmStatic
    public var helvetica14Font: HelveticaFont?
        get() = Resource.helvetica14Font
        set(value) {
            Resource.helvetica14Font = value
        }
}
